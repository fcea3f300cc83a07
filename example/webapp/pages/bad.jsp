<%@ taglib uri="urn:lanbevio:page" prefix="p" %>
<%-- Refused at translation: MessageTag.Info takes no key with a space. --%>
<p:message key="bad key"/>
