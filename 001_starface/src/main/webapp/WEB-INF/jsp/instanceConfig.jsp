<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Instance configuration</title></head>
<body>
<s:actionerror/>
<form method="post" action="instanceConfig.control.action" enctype="multipart/form-data">
  <s:iterator value="instanceConfigForm.tabList.tabs">
    <button name="instanceConfigForm.tabList.activeTabId" value="<s:property value='id'/>"><s:if test="caption != null"><s:property value="caption" escapeHtml="false"/></s:if><s:else><s:text name="%{captionKey}"/></s:else></button>
  </s:iterator>
  <hr>
  <s:iterator value="instanceConfigForm.subForms" status="subForm">
    <s:include value="/WEB-INF/jsp/%{tilesTemplate}.jsp"/>
  </s:iterator>
  <hr>
  <button name="nextAction" value="applyAction">Apply</button>
  <button name="nextAction" value="saveAction">Save and close</button>
  <a href="instanceConfig.control!checkUnsaved.action">Close</a>
  <a href="instanceConfig.log.control!fetchLog.action?instanceId=<s:property value='instanceConfigForm.basicConfig.instanceId'/>">Log</a>
</form>
</body>
</html>
