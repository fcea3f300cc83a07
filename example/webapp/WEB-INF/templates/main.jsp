<%@ taglib uri="urn:lanbevio:page" prefix="p" %><p:template><html>
<head><title><p:title>Untitled</p:title></title><p:invoke fragment="metadata"/></head>
<body class="${color}">
<p:header level="1"/>
<p:include resource="banner"/>
<div id="navbar"><p:navbar>no navbar in this skin</p:navbar></div>
<div id="body"><p:doBody/></div>
<p:footer>no footer in this skin</p:footer>
</body></html></p:template>
