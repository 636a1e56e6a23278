<%@ taglib prefix="s" uri="/struts-tags" %>
<form method="post" action="development.function.edit.componentEditor.componentConfig.expressionEditor.control.action">
  <input type="hidden" name="conversationId" value="${cid}">
  <s:iterator value="moduleDesigner.development.function.edit.componentEditor.componentConfig.expressions" status="group">
  <s:if test="#group.index > 0"><p>or</p></s:if>
  <s:iterator value="top" status="row">
    <s:set var="field" value="'moduleDesigner.development.function.edit.componentEditor.componentConfig.expressions[' + #group.index + '][' + #row.index + ']'"/>
    <p><s:if test="#row.index > 0">and </s:if>
      <s:set var="selName" value="#field + '.firstArg'"/><s:set var="selList" value="availableFirstVars"/><s:set var="selValue" value="firstArg"/>
      <s:include value="/WEB-INF/jsp/moduleDesigner.varSelect.jsp"/>
      <s:select name="%{#field}.selectedOperator" list="availableOperators" listKey="key" listValue="value" value="selectedOperator"/>
      <s:if test="binaryOperator">
        <s:select name="%{#field}.secondArgValue" list="#{'false':'variable', 'true':'value'}" value="secondArgValue"/>
        <s:set var="selName" value="#field + '.secondArg'"/><s:set var="selList" value="availableSecondVars"/><s:set var="selValue" value="secondArg"/>
        <s:include value="/WEB-INF/jsp/moduleDesigner.varSelect.jsp"/>
        <s:if test="possibleSecondValues.isEmpty()"><input name="<s:property value='#field'/>.secondArgAlt" value="<s:property value='secondArgAlt'/>"></s:if>
        <s:else><s:select name="%{#field}.secondArgAlt" list="possibleSecondValues" value="secondArgAlt"/></s:else>
      </s:if>
      <button formaction="development.function.edit.componentEditor.componentConfig.expressionEditor.control!addConjunction.action?orIndex=<s:property value='#group.index'/>&amp;andIndex=<s:property value='#row.index'/>">and</button>
      <button formaction="development.function.edit.componentEditor.componentConfig.expressionEditor.control!removeConjunction.action?orIndex=<s:property value='#group.index'/>&amp;andIndex=<s:property value='#row.index'/>">remove</button></p>
  </s:iterator>
  <button formaction="development.function.edit.componentEditor.componentConfig.expressionEditor.control!addDisjunction.action?orIndex=<s:property value='#group.index'/>">or</button>
  <button formaction="development.function.edit.componentEditor.componentConfig.expressionEditor.control!removeDisjuction.action?orIndex=<s:property value='#group.index'/>">remove this group</button>
  </s:iterator>
  <button>Apply</button>
</form>
