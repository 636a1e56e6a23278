<%@ taglib prefix="s" uri="/struts-tags" %>
<form method="post" action="development.function.edit.componentEditor.componentConfig.commentEditor.control.action">
  <input type="hidden" name="conversationId" value="${cid}">
  <s:textarea name="moduleDesigner.development.function.edit.componentEditor.componentConfig.comment"/>
  <button>Apply</button>
</form>
