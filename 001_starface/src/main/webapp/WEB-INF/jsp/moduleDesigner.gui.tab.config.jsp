<%@ taglib prefix="s" uri="/struts-tags" %>
<form method="post" action="gui.tab.config.control!setName.action">
  <input type="hidden" name="conversationId" value="${cid}">
  Name <input name="tabName" value="<s:property value='moduleDesigner.gui.tab.config.currentTab.name'/>"> <button>Rename</button>
</form>
