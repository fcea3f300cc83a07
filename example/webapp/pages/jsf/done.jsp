<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<html><body>
<f:view>
  <h1>Done</h1>
  <p>name=<h:outputText value="#{personBean.name}"/></p>
  <h:form id="done"><h:commandButton id="back" value="Back" action="back"/></h:form>
</f:view>
</body></html>
