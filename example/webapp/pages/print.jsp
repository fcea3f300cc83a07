<%@ taglib uri="urn:lanbevio:page" prefix="p" %>
<p:body page="print" format="print" template="/WEB-INF/templates/print.jsp">printed body</p:body>
