<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<s:include value="/WEB-INF/jsp/moduleDesigner.shell.jsp"/>
<s:include value="/WEB-INF/jsp/moduleDesigner.development.functionList.jsp"/>
<s:if test="moduleDesigner.development.anyFunctionSelected">
<h2>Function <s:property value="moduleDesigner.development.name"/></h2>
<s:iterator value="moduleDesigner.development.function.tabList.tabs">
  <a href="development.function.control.action?conversationId=${cid}&amp;moduleDesigner.development.function.tabList.activeTabId=<s:property value='id'/>"><s:text name="%{captionKey}"/></a> |
</s:iterator>
<s:include value="/WEB-INF/jsp/%{moduleDesigner.development.function.tabList.activeTab.tilesDefName}.jsp"/>
</s:if>
</body>
</html>
