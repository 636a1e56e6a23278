<%@ taglib prefix="s" uri="/struts-tags" %>
<s:include value="/WEB-INF/jsp/moduleDesigner.resources.resource.edit.java.jsp"/>
