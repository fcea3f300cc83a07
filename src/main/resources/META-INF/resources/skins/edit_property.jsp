<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The view of PropertyEditHandler: the property's value and the names it may be saved under,
     posted to the PropertyChangeHandler of the /skin/* controller. --%>
<html><head><title>Edit ${param.property}</title></head>
<body>
<h1>Edit ${param.property} in the ${requestScope['edit.skin.name']} skin</h1>
<form method="post" action="${pageContext.request.contextPath}/skin/PropertyChange">
  <p>Save as
  <select name="property">
    <% for (String key : new String[] { "edit.page.property.name", "edit.section.property.name", "edit.default.property.name" })
         if (request.getAttribute(key) != null) { %>
      <option><%= request.getAttribute(key) %></option>
    <% } %>
  </select>
  <% if (request.getAttribute("edit.inherited") != null) { %>(now inherited from the parent skin)<% } %>
  <% if (request.getAttribute("edit.new.value") != null) { %>(a new property)<% } %>
  </p>
  <p><textarea name="value" rows="3" cols="60">${requestScope['edit.property.value']}</textarea></p>
  <p><input type="submit" value="Save"/></p>
</form>
</body></html>
