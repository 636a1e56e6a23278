<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Module Manager</title></head>
<body>
<s:iterator value="instanceManager.tabList"><a href="<s:url value='%{url}'/>"><s:text name="%{captionKey}"/></a> | </s:iterator>
<a href="extendedSettings.control!initialize.action">Extended settings</a>
<s:include value="/WEB-INF/jsp/instanceList.template.jsp"/>
</body>
</html>
