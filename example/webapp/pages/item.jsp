<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<h1>Item ${item}</h1>
<p>shelf=${shelf} from=${param.from} page=${param.page}</p>
<p>targetFactory=${not empty applicationScope.target}</p>
</body></html>
