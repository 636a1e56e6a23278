<%@ taglib prefix="s" uri="/struts-tags" %>
<form method="post" action="development.function.edit.componentEditor.componentConfig.executableObject.control.action">
  <input type="hidden" name="conversationId" value="${cid}">
  <p><s:property value="moduleDesigner.development.function.edit.componentEditor.componentConfig.name"/></p>
  <s:if test="moduleDesigner.development.function.edit.displayDocumentation"><p><s:property value="moduleDesigner.development.function.edit.componentEditor.componentConfig.fullDescription" escapeHtml="false"/></p></s:if>
  <s:if test="moduleDesigner.development.function.edit.componentEditor.componentConfig.helpUrl != null"><a href="<s:property value='moduleDesigner.development.function.edit.componentEditor.componentConfig.helpUrl'/>">help</a></s:if>
  <h4>Inputs</h4>
  <s:set var="cfgAction" value="'development.function.edit.componentEditor.componentConfig.executableObject.control'"/>
  <s:iterator value="moduleDesigner.development.function.edit.componentEditor.componentConfig.inputVariables" status="v"><s:set var="prefix" value="'moduleDesigner.development.function.edit.componentEditor.componentConfig.inputVariables[' + #v.index + ']'"/><s:include value="/WEB-INF/jsp/moduleDesigner.variable.jsp"/></s:iterator>
  <h4>Outputs</h4>
  <s:set var="cfgAction" value="'development.function.edit.componentEditor.componentConfig.executableObject.control'"/>
  <s:iterator value="moduleDesigner.development.function.edit.componentEditor.componentConfig.outputVariables" status="v"><s:set var="prefix" value="'moduleDesigner.development.function.edit.componentEditor.componentConfig.outputVariables[' + #v.index + ']'"/><s:include value="/WEB-INF/jsp/moduleDesigner.variable.jsp"/></s:iterator>
  <button>Apply</button>
</form>
