<%@ taglib prefix="s" uri="/struts-tags" %>
<form method="post" action="development.function.edit.componentEditor.componentConfig.registerCallEventsEditor.control.action">
  <input type="hidden" name="conversationId" value="${cid}">
  <s:if test="moduleDesigner.development.function.edit.displayDocumentation"><p><s:property value="moduleDesigner.development.function.edit.componentEditor.componentConfig.fullDescription" escapeHtml="false"/></p></s:if>
  <p>Function <s:select name="moduleDesigner.development.function.edit.componentEditor.componentConfig.targetId" list="moduleDesigner.development.function.edit.componentEditor.componentConfig.possibleTargets" listKey="id" listValue="name" headerKey="" headerValue="---"/></p>
  <s:set var="cfgAction" value="'development.function.edit.componentEditor.componentConfig.registerCallEventsEditor.control'"/>
  <s:iterator value="moduleDesigner.development.function.edit.componentEditor.componentConfig.inputVariables" status="v"><s:set var="prefix" value="'moduleDesigner.development.function.edit.componentEditor.componentConfig.inputVariables[' + #v.index + ']'"/><s:include value="/WEB-INF/jsp/moduleDesigner.variable.jsp"/></s:iterator>
  <button>Apply</button>
</form>
