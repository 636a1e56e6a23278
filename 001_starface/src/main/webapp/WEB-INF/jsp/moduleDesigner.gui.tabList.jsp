<%@ taglib prefix="s" uri="/struts-tags" %>
<h2>Tabs</h2>
<ul>
<s:iterator value="moduleDesigner.gui.tabList.tabs" status="t">
  <li><s:if test="id == moduleDesigner.gui.id">* </s:if><a href="gui.control!selectTab.action?conversationId=${cid}&amp;tabId=<s:property value='id'/>"><s:property value="name"/></a>
    <a href="gui.control!removeTab.action?conversationId=${cid}&amp;tabId=<s:property value='id'/>">delete</a>
    <s:if test="#t.index > 0"><a href="gui.control!moveTab.action?conversationId=${cid}&amp;tabId=<s:property value='id'/>&amp;previousTabId=<s:if test="#t.index > 1"><s:property value='moduleDesigner.gui.tabList.tabs[#t.index - 2].id'/></s:if>">up</a></s:if>
    <s:if test="!#t.last"><a href="gui.control!moveTab.action?conversationId=${cid}&amp;tabId=<s:property value='id'/>&amp;previousTabId=<s:property value='moduleDesigner.gui.tabList.tabs[#t.index + 1].id'/>">down</a></s:if></li>
</s:iterator>
</ul>
<a href="gui.control!createNewTab.action?conversationId=${cid}">New tab</a>
<s:iterator value="moduleDesigner.gui.tabList.globalContextMenus" var="menu">
  | <s:property value="caption"/>: <s:iterator value="entries"><a href="gui.control!executeGlobalAction.action?conversationId=${cid}&amp;componentId=<s:property value='#menu.entryId'/>&amp;entryId=<s:property value='entryId'/>"><s:property value="caption"/></a> </s:iterator>
</s:iterator>
