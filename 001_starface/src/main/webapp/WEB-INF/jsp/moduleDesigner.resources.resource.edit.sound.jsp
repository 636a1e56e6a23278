<%@ taglib prefix="s" uri="/struts-tags" %>
<form method="post" action="resources.resource.edit.soundResource.control!convert.action"
    onsubmit="json(this.action, this, function (answer) { location.href = 'resources.control.action?conversationId=${cid}'; }); return false;">
  <input type="hidden" name="conversationId" value="${cid}">
  <s:iterator value="moduleDesigner.resources.resource.edit.soundTypes" status="t">
    <s:checkbox name="moduleDesigner.resources.resource.edit.soundTypes[%{#t.index}].converted"/> <s:property value="fileType"/>
  </s:iterator>
  <button>Convert</button>
</form>
