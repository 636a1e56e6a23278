<%@ taglib prefix="s" uri="/struts-tags" %>
<s:set var="editor" value="moduleDesigner.gui.tab.edit.componentEditor"/>
<s:set var="selection" value="#editor.componentTree.selectedComponents"/>
<s:set var="selected" value="#selection.size() == 1 ? #selection[0] : null"/>
<h3>Components</h3>
<s:iterator value="moduleDesigner.gui.tab.edit.componentLibrary.domains">
  <a href="gui.tab.edit.componentLibrary.control!selectDomain.action?conversationId=${cid}&amp;selectedDomain=<s:property value='name'/>"><s:if test="name == moduleDesigner.gui.tab.edit.componentLibrary.selectedDomain.name">[<s:property value="name"/>]</s:if><s:else><s:property value="name"/></s:else></a>
</s:iterator>
<ul>
<s:iterator value="moduleDesigner.gui.tab.edit.componentLibrary.components">
  <li><s:property value="name"/>: <s:property value="info"/>
    <a href="gui.tab.edit.componentEditor.control!addComponent.action?conversationId=${cid}&amp;componentId=<s:property value='id'/><s:if test="#selected != null">&amp;parentComponentId=<s:property value='#selected.parent.id'/>&amp;previousComponentId=<s:property value='#selected.id'/></s:if>">add</a></li>
</s:iterator>
</ul>
<h3>The tab</h3>
<s:iterator value="#editor.componentTree.globalContextMenu.entries"><a href="gui.tab.edit.componentEditor.componentTree.control!executeGlobalAction.action?conversationId=${cid}&amp;entryId=<s:property value='entryId'/>"><s:property value="caption"/></a> | </s:iterator>
<s:set var="ns" value="'gui.tab.edit.componentEditor'" scope="request"/>
<s:push value="#editor.componentTree.currentTab"><s:include value="/WEB-INF/jsp/moduleDesigner.tree.jsp"/></s:push>
<h3>Configuration</h3>
<a href="gui.tab.edit.control!switchDocumentation.action?conversationId=${cid}&amp;displayDocumentation=<s:property value='!moduleDesigner.gui.tab.edit.displayDocumentation'/>">documentation on/off</a>
<s:if test="moduleDesigner.gui.tab.edit.displayDocumentation"><p><s:property value="#editor.componentConfig.shortDescription" escapeHtml="false"/></p>
  <p><s:property value="#editor.componentConfig.longDescription" escapeHtml="false"/></p></s:if>
<s:include value="/WEB-INF/jsp/%{#editor.componentConfig.tilesDefName}.jsp"/>
