<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<h1>Own error page</h1>
<p id="message">${requestScope['javax.servlet.jsp.jspException'].message}</p>
</body></html>
