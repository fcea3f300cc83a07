<%@ page contentType="text/plain; charset=UTF-8" %>
passed
notified=${applicationScope.throttleNotified}
