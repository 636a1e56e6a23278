<%@ include file="moduleManager.uploadModule.jsp" %>
