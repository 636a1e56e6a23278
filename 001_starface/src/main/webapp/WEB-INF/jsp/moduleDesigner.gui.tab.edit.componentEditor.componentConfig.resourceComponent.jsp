<%@ taglib prefix="s" uri="/struts-tags" %>
<form method="post" action="gui.tab.edit.componentEditor.componentConfig.resourceComponent.control.action">
  <input type="hidden" name="conversationId" value="${cid}">
  <p>Variable <s:property value="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.variableName"/></p>
  <p>Name <s:textfield name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.componentName"/></p>
  <p>Description <s:textarea name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.componentDescription"/></p>
  <p>Help URL <s:textfield name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.componentHelpUrl"/></p>
  <p>Type <s:select name="selectedTypeName" list="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.types" listKey="name" listValue="name" value="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.selectedTypeName"/>
    <button formaction="gui.tab.edit.componentEditor.componentConfig.resourceComponent.control!selectType.action">Show its files</button></p>
  <p>Default file <s:select name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.componentDefaultValue" list="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.resources" listKey="value" listValue="key"/></p>
  <button>Apply</button>
</form>
