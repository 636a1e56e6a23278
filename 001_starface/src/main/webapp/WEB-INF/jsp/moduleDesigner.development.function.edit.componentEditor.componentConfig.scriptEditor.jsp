<%@ taglib prefix="s" uri="/struts-tags" %>
<form method="post" action="development.function.edit.componentEditor.componentConfig.scriptEditor.control.action">
  <input type="hidden" name="conversationId" value="${cid}">
  <p><s:property value="moduleDesigner.development.function.edit.componentEditor.componentConfig.name"/></p>
  <s:textarea name="moduleDesigner.development.function.edit.componentEditor.componentConfig.script" rows="10" cols="80"/>
  <button>Apply</button>
</form>
