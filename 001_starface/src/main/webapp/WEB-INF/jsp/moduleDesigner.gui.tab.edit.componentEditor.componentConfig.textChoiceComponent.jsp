<%@ taglib prefix="s" uri="/struts-tags" %>
<form method="post" action="gui.tab.edit.componentEditor.componentConfig.selectionComponent.control.action">
  <input type="hidden" name="conversationId" value="${cid}">
  <p>Variable <s:property value="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.variableName"/></p>
  <p>Name <s:textfield name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.componentName"/></p>
  <p>Description <s:textarea name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.componentDescription"/></p>
  <p>Help URL <s:textfield name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.componentHelpUrl"/></p>
  <s:iterator value="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.variableChoices" status="r">
    <p><input type="radio" name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.selectedIndex" value="<s:property value='#r.index'/>" <s:if test="#r.index == moduleDesigner.gui.tab.edit.componentEditor.componentConfig.selectedIndex">checked</s:if>>
      <input name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.variableChoices[<s:property value='#r.index'/>]" value="<s:property value='top'/>"> <button formaction="gui.tab.edit.componentEditor.componentConfig.selectionComponent.control!removeChoice.action?choiceIndex=<s:property value='#r.index'/>">remove</button></p>
  </s:iterator>
  <button formaction="gui.tab.edit.componentEditor.componentConfig.selectionComponent.control!addChoice.action">add</button>
  <button>Apply</button>
</form>
