<%@ taglib prefix="s" uri="/struts-tags" %>
<form method="post" action="gui.tab.edit.componentEditor.componentConfig.mapComponent.control.action">
  <input type="hidden" name="conversationId" value="${cid}">
  <p>Variable <s:property value="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.variableName"/></p>
  <p>Name <s:textfield name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.componentName"/></p>
  <p>Description <s:textarea name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.componentDescription"/></p>
  <p>Help URL <s:textfield name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.componentHelpUrl"/></p>
  <p>Headers <s:textfield name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.keyHeader"/> <s:textfield name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.valueHeader"/></p>
  <s:iterator value="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.entries" status="r">
    <p><input name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.entries[<s:property value='#r.index'/>].key" value="<s:property value='key'/>">
      <input name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.entries[<s:property value='#r.index'/>].value" value="<s:property value='value'/>"> <button formaction="gui.tab.edit.componentEditor.componentConfig.mapComponent.control!removeEntry.action?entryIndex=<s:property value='#r.index'/>">remove</button></p>
  </s:iterator>
  <button formaction="gui.tab.edit.componentEditor.componentConfig.mapComponent.control!addEntry.action">add</button>
  <button>Apply</button>
</form>
