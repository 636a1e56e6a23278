<%@ taglib prefix="s" uri="/struts-tags" %>
<s:set var="editor" value="moduleDesigner.development.function.edit.componentEditor"/>
<s:set var="selection" value="#editor.componentTree.selectedComponents"/>
<s:set var="selected" value="#selection.size() == 1 ? #selection[0] : null"/>
<s:set var="add">development.function.edit.componentEditor.control!addComponent.action?conversationId=${cid}<s:if test="#selected != null">&parentComponentId=<s:property value='#selected.parent.id'/>&previousComponentId=<s:property value='#selected.id'/></s:if></s:set>
<h3>Library</h3>
<a href="development.function.edit.componentLibrary.control.action?conversationId=${cid}&amp;category=0">Libraries</a> |
<a href="development.function.edit.componentLibrary.control.action?conversationId=${cid}&amp;category=1">Modules</a>
<form onsubmit="json('development.function.edit.componentLibrary.ajaxControl!search.action?conversationId=${cid}&amp;searchTerm=' + encodeURIComponent(this.searchTerm.value), null, function (answer) { document.getElementById('found').innerHTML = answer.entries.join(''); }); return false;">
  <input name="searchTerm"> <button>Search</button>
</form>
<div id="found" onclick="var c = event.target.closest('.component'); if (c) { location.href = '<s:property value="#add" escapeHtml="false"/>&packageId=' + encodeURIComponent(c.dataset.domain) + '&componentId=' + encodeURIComponent(c.id); }"></div>
<ul>
<s:iterator value="moduleDesigner.development.function.edit.componentLibrary.packages" var="package">
  <li><a href="development.function.edit.componentLibrary.control!extendPackage.action?conversationId=${cid}&amp;packageId=<s:property value='id'/>&amp;extended=<s:property value='!extended'/>"><s:property value="label"/></a>
  <s:if test="extended"><ul><s:iterator value="components">
    <li><s:property value="name"/> <a href="<s:property value='#add'/>&amp;packageId=<s:property value='#package.id'/>&amp;componentId=<s:property value='id'/>">add</a>
    <s:if test="#selected != null && #selected.subcomponentsAllowed"><a href="development.function.edit.componentEditor.control!addComponent.action?conversationId=${cid}&amp;parentComponentId=<s:property value='#selected.id'/>&amp;pushComponent=true&amp;packageId=<s:property value='#package.id'/>&amp;componentId=<s:property value='id'/>">add into the selected one</a></s:if></li>
  </s:iterator></ul></s:if></li>
</s:iterator>
</ul>
<h3>Statements</h3>
<s:if test="#editor.componentTree.currentFunction.children.isEmpty()"><a href="development.function.edit.componentEditor.control!loadDefaultComponents.action?conversationId=${cid}">Insert the sample program</a></s:if>
<s:iterator value="#editor.componentTree.globalContextMenu.entries"><a href="development.function.edit.componentEditor.componentTree.control!executeGlobalAction.action?conversationId=${cid}&amp;entryId=<s:property value='entryId'/>"><s:property value="caption"/></a> | </s:iterator>
<s:set var="ns" value="'development.function.edit.componentEditor'" scope="request"/>
<s:push value="#editor.componentTree.currentFunction"><s:include value="/WEB-INF/jsp/moduleDesigner.tree.jsp"/></s:push>
<h3>Configuration</h3>
<a href="development.function.edit.control!switchDocumentation.action?conversationId=${cid}&amp;displayDocumentation=<s:property value='!moduleDesigner.development.function.edit.displayDocumentation'/>">documentation on/off</a>
<s:include value="/WEB-INF/jsp/%{#editor.componentConfig.tilesDefName}.jsp"/>
