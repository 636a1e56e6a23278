<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<s:include value="/WEB-INF/jsp/moduleDesigner.shell.jsp"/>
<s:include value="/WEB-INF/jsp/moduleDesigner.gui.tabList.jsp"/>
<s:if test="moduleDesigner.gui.anyTabSelected">
<h2>Tab <s:property value="moduleDesigner.gui.name"/></h2>
<s:iterator value="moduleDesigner.gui.tab.tabList.tabs">
  <a href="gui.tab.control.action?conversationId=${cid}&amp;moduleDesigner.gui.tab.tabList.activeTabId=<s:property value='id'/>"><s:text name="%{captionKey}"/></a> |
</s:iterator>
<s:include value="/WEB-INF/jsp/%{moduleDesigner.gui.tab.tabList.activeTab.tilesDefName}.jsp"/>
</s:if>
<s:if test="JSONproperty != null"><script type="application/json" id="json"><s:property value="JSONproperty" escapeHtml="false"/></script></s:if>
</body>
</html>
