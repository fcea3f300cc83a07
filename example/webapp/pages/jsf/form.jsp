<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<html><body>
<f:view>
  <p id="hooks">loading=<h:outputText value="#{requestScope.pageLoading}"/> configured=<h:outputText value="#{pageBean.configurations}"/> rendered=<h:outputText value="#{applicationScope.pagesRendered}"/></p>
  <h:messages id="messages" showDetail="true"/>
  <h:form id="form">
    <h:inputText id="name" value="#{personBean.name}"/>
    <p id="name">name=<h:outputText value="#{personBean.name == null ? 'null' : personBean.name}"/></p>
    <p id="report"><h:outputText value="#{personBean.report}"/></p>
    <h:commandButton id="save" value="Save" action="#{personBean.save}"/>
    <h:commandButton id="done" value="Done" action="done"/>
    <h:commandButton id="away" value="Away" action="away"/>
    <h:commandButton id="param" value="Param" action="#{paramTarget.commit}"/>
    <h:commandButton id="url" value="Url" action="#{urlTarget.commit}"/>
    <h:commandButton id="outcome" value="Outcome" action="#{outcomeTarget.commit}"/>
  </h:form>
</f:view>
</body></html>
