<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<h1>Catalog</h1>
<p>from=${param.from}</p>
</body></html>
