<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<s:include value="/WEB-INF/jsp/moduleDesigner.cid.jsp"/>
<!DOCTYPE html>
<html>
<head><title>Module Designer</title><script src="${pageContext.request.contextPath}/manager.js"></script>
<script>
// Fetches the context menu of a statement or component as it is now (with the quick fixes of its errors) and shows its entries.
function menu(ns, id) {
    json(ns + '.componentTree.control!fetchComponentActions.action?conversationId=${cid}&componentId=' + id, null, function (answer) {
        var links = [];
        (function add(entries) {
            entries.forEach(function (entry) {
                if (entry.entries) { add(entry.entries); } else if (!entry.disabled) {
                    links.push('<a href="' + ns + '.componentTree.control!executeComponentAction.action?conversationId=${cid}&componentId=' + id
                        + '&entryId=' + entry.entryId + '">' + entry.caption + '</a>');
                }
            });
        })(answer.entries);
        document.getElementById('menu-' + id).innerHTML = links.join(' ');
    });
}
</script></head>
<body>
<h1><s:property value="moduleDesigner.module.name"/></h1>
<s:iterator value="moduleDesigner.tabList.tabs">
  <a href="control!activateTab.action?conversationId=${cid}&amp;moduleDesigner.tabList.activeTabId=<s:property value='id'/>"><s:text name="%{captionKey}"/></a><s:if test="id == moduleDesigner.tabList.activeTabId"> (open)</s:if> |
</s:iterator>
<a href="control!applyModule.action?conversationId=${cid}">Apply</a> |
<a href="control!saveModule.action?conversationId=${cid}">Save and close</a> |
<a href="javascript:json('control!cancelModule.action?conversationId=${cid}', null, function (answer) { if (!answer.modified || confirm('Discard the changes?')) { location.href = '../manager/moduleList.control.action'; } })">Cancel</a>
<s:if test="moduleDesigner.modified">(modified)</s:if> state: <s:property value="moduleDesigner.errorState"/>
<ul><s:iterator value="moduleDesigner.moduleWarnings"><li><s:property value="level"/>: <s:property value="text"/></li></s:iterator></ul>
<s:actionerror/><s:actionmessage/>
<hr>
