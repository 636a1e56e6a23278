<%@ taglib prefix="s" uri="/struts-tags" %>
<form method="post" action="gui.tab.edit.componentEditor.componentConfig.listComponent.control.action">
  <input type="hidden" name="conversationId" value="${cid}">
  <p>Variable <s:property value="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.variableName"/></p>
  <p>Name <s:textfield name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.componentName"/></p>
  <p>Description <s:textarea name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.componentDescription"/></p>
  <p>Help URL <s:textfield name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.componentHelpUrl"/></p>
  <p>Header <s:textfield name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.valueHeader"/></p>
  <s:iterator value="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.defaultElements" status="r">
    <p><input name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.defaultElements[<s:property value='#r.index'/>]" value="<s:property value='top'/>"> <button formaction="gui.tab.edit.componentEditor.componentConfig.listComponent.control!removeElement.action?elementIndex=<s:property value='#r.index'/>">remove</button></p>
  </s:iterator>
  <button formaction="gui.tab.edit.componentEditor.componentConfig.listComponent.control!addElement.action">add</button>
  <button>Apply</button>
</form>
