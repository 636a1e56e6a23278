<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Module Manager</title></head>
<body>
<s:iterator value="moduleManager.tabList"><a href="<s:url value='%{url}'/>"><s:text name="%{captionKey}"/></a> | </s:iterator>
<a href="moduleList.importModule.control.action">Import a module</a> |
<a href="extendedSettings.control!initialize.action">Extended settings</a> |
<a href="../designer/control!createNewModule.action">New module</a>
<s:include value="/WEB-INF/jsp/moduleList.template.jsp"/>
</body>
</html>
