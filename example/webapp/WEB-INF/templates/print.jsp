<%@ taglib uri="urn:lanbevio:page" prefix="p" %><p:template>PRINT <p:title default="no title"/>
<p:header title="Printed page"/><p:title/>
<p:doBody/></p:template>
