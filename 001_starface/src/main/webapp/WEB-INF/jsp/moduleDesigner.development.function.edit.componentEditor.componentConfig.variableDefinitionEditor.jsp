<%@ taglib prefix="s" uri="/struts-tags" %>
<form method="post" action="development.function.edit.componentEditor.componentConfig.variableDefinitionEditor.control.action">
  <input type="hidden" name="conversationId" value="${cid}">
  <p>Name <s:textfield name="moduleDesigner.development.function.edit.componentEditor.componentConfig.varName"/>
    type <s:select name="moduleDesigner.development.function.edit.componentEditor.componentConfig.type" list="moduleDesigner.development.function.edit.componentEditor.componentConfig.possibleTypes" listKey="name" listValue="name"/>
    <s:if test="moduleDesigner.development.function.edit.componentEditor.componentConfig.valueEnabled">value <s:if test="moduleDesigner.development.function.edit.componentEditor.componentConfig.possibleValues.isEmpty()"><s:textfield name="moduleDesigner.development.function.edit.componentEditor.componentConfig.value"/></s:if>
      <s:else><s:select name="moduleDesigner.development.function.edit.componentEditor.componentConfig.value" list="moduleDesigner.development.function.edit.componentEditor.componentConfig.possibleValues"/></s:else></s:if></p>
  <button>Apply</button>
</form>
