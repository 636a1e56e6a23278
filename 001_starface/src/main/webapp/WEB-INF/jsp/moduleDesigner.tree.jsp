<%@ taglib prefix="s" uri="/struts-tags" %>
<ul>
<s:iterator value="children" var="node">
<li id="<s:property value='id'/>"><s:if test="selected">* </s:if><s:property value="name" escapeHtml="false"/>
  <s:if test="disabled">(disabled)</s:if><s:if test="!errors.isEmpty()"> (<s:iterator value="errors"><s:property value="text"/>; </s:iterator>)</s:if>
  <a href="${ns}.control!selectComponent.action?conversationId=${cid}&amp;componentId=<s:property value='id'/>">select</a>
  <a href="${ns}.control!multiSelectComponent.action?conversationId=${cid}&amp;componentId=<s:property value='id'/>">add to selection</a>
  <a href="${ns}.control!rangeSelectComponent.action?conversationId=${cid}&amp;componentId=<s:property value='id'/>">select up to here</a>
  <a href="${ns}.control!removeComponent.action?conversationId=${cid}&amp;componentId=<s:property value='id'/>">remove</a>
  <s:if test="#selected != null && #selected.id != id">
    <a href="${ns}.control!moveComponent.action?conversationId=${cid}&amp;componentId=<s:property value='#selected.id'/>&amp;parentComponentId=<s:property value='parent.id'/>&amp;previousComponentId=<s:property value='id'/>">move the selected one below</a>
    <s:if test="subcomponentsAllowed"><a href="${ns}.control!moveComponent.action?conversationId=${cid}&amp;componentId=<s:property value='#selected.id'/>&amp;parentComponentId=<s:property value='id'/>">move the selected one into</a></s:if>
  </s:if>
  [<s:iterator value="componentActions.entries"><s:if test="type == 'group'"><s:property value="caption"/>: <s:iterator value="entries"><a href="${ns}.componentTree.control!executeComponentAction.action?conversationId=${cid}&amp;componentId=<s:property value='#node.id'/>&amp;entryId=<s:property value='entryId'/>"><s:property value="caption"/></a> </s:iterator></s:if><s:else><a href="${ns}.componentTree.control!executeComponentAction.action?conversationId=${cid}&amp;componentId=<s:property value='#node.id'/>&amp;entryId=<s:property value='entryId'/>"><s:property value="caption"/></a> </s:else></s:iterator>]
  <a href="javascript:menu('${ns}', '<s:property value='id'/>')">menu</a> <span id="menu-<s:property value='id'/>"></span>
  <s:if test="subcomponentsAllowed && displayExtended"><s:include value="/WEB-INF/jsp/moduleDesigner.tree.jsp"/></s:if>
</li>
</s:iterator>
</ul>
