<%@ taglib uri="urn:lanbevio:page" prefix="p" %><p:defineObjects/><div id="header">header ${title} level=${level}</div>
