<%@ taglib uri="urn:lanbevio:page" prefix="p" %>
<p:body page="shop.cart"><p id="logo"><p:resource key="logo"/></p><p id="section"><p:resource key="logo" page="shop"/></p></p:body>
