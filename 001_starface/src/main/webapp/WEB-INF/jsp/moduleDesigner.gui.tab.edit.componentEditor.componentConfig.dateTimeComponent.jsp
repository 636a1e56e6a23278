<%@ taglib prefix="s" uri="/struts-tags" %>
<form method="post" action="gui.tab.edit.componentEditor.componentConfig.dateTimeComponent.control.action">
  <input type="hidden" name="conversationId" value="${cid}">
  <p>Variable <s:property value="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.variableName"/></p>
  <p>Name <s:textfield name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.componentName"/></p>
  <p>Description <s:textarea name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.componentDescription"/></p>
  <p>Help URL <s:textfield name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.componentHelpUrl"/></p>
  <p>day <input name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.inputForm.day" value="<s:property value='moduleDesigner.gui.tab.edit.componentEditor.componentConfig.inputForm.day'/>" size="2">
    month (0-11) <input name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.inputForm.month" value="<s:property value='moduleDesigner.gui.tab.edit.componentEditor.componentConfig.inputForm.month'/>" size="2">
    year <input name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.inputForm.year" value="<s:property value='moduleDesigner.gui.tab.edit.componentEditor.componentConfig.inputForm.year'/>" size="4">
    hour <input name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.inputForm.hour" value="<s:property value='moduleDesigner.gui.tab.edit.componentEditor.componentConfig.inputForm.hour'/>" size="2">
    minute <input name="moduleDesigner.gui.tab.edit.componentEditor.componentConfig.inputForm.minute" value="<s:property value='moduleDesigner.gui.tab.edit.componentEditor.componentConfig.inputForm.minute'/>" size="2"></p>
  <button>Apply</button>
</form>
