<%@ taglib prefix="s" uri="/struts-tags" %>
<h2>Functions</h2>
<ul>
<s:iterator value="moduleDesigner.development.functionList.functions">
  <li><s:if test="id == moduleDesigner.development.id">* </s:if><a href="development.control!selectFunction.action?conversationId=${cid}&amp;functionId=<s:property value='id'/>"><s:property value="name"/></a>
    <a href="development.control!removeFunction.action?conversationId=${cid}&amp;functionId=<s:property value='id'/>">delete</a></li>
</s:iterator>
</ul>
<a href="development.control!createNewFunction.action?conversationId=${cid}">New function</a>
<s:iterator value="moduleDesigner.development.functionList.globalContextMenus" var="menu">
  | <s:property value="caption"/>: <s:iterator value="entries"><a href="development.control!executeGlobalAction.action?conversationId=${cid}&amp;componentId=<s:property value='#menu.entryId'/>&amp;entryId=<s:property value='entryId'/>"><s:property value="caption"/></a> </s:iterator>
</s:iterator>
