<%@ taglib uri="urn:lanbevio:page" prefix="p" %>
<p:body page="other">other body</p:body>
