<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<h1>Welcome in the dark skin</h1>
<p id="user">user=${param.user}</p>
</body></html>
