<%@ taglib uri="urn:lanbevio:page" prefix="p" %>
<%@ taglib uri="http://example/tags" prefix="ex" %>
<p:body page="home" title="Home" color="blue">
  <jsp:attribute name="metadata"><meta name="description" content="home page"/></jsp:attribute>
  <jsp:body>
    <p id="message"><p:message key="greeting"/></p>
    <p id="escaped"><p:message key="markup" escapeXml="true" editable="false"/></p>
    <p id="hidden"><p:message key="greeting" hidden="true">hidden body</p:message></p>
    <p id="undefined"><p:message key="nothing">no such message</p:message></p>
    <p id="resource"><p:resource key="logo"/> <p:resource value="/guide.pdf"/> <p:resource url="/x/login?a=b"/></p>
    <p:resource key="logo" page="shop" var="shopLogo" scope="request"/>
    <p id="var">${requestScope.shopLogo}</p>
    <p id="vars">${currentPage} ${currentSection} ${page.greeting} ${resource.logo.image} ${skin.lifetime} ${currentRequest.portalName}</p>
    <p:fragment name="note" mood="happy">a note in a ${mood} mood</p:fragment>
    <p id="note"><p:invoke fragment="note"/></p>
    <p id="nofragment"><p:invoke fragment="missing">no such fragment</p:invoke></p>
    <p id="link"><ex:home target="_top">home link</ex:home><ex:home hidden="true">hidden link</ex:home></p>
    <p id="user"><ex:user>[body wins]</ex:user> <ex:user/></p>
  </jsp:body>
</p:body>
