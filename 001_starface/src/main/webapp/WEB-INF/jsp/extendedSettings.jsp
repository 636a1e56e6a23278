<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Extended settings</title><script src="${pageContext.request.contextPath}/manager.js"></script></head>
<body>
<s:actionerror/>
<p>Priorities of the call stages: the instance listed first runs first.</p>
<s:iterator value="settingsForm.prioritiesOfInterest">
  <h4><s:text name="%{key.resourceKey}"/></h4>
  <ol><s:iterator value="value"><li><s:property value="instanceId"/>: <s:property value="instanceName"/> (<s:property value="localizedName"/>)</li></s:iterator></ol>
  <form onsubmit="callAndOpen('extendedSettings.control!sortPriorities.action?callStage=<s:property value='key.name()'/>&amp;values=' + encodeURIComponent(this.values.value), 'extendedSettings.control.action'); return false;">
    New order (instance ids, comma-separated) <input name="values" size="60"
      value="<s:iterator value='value' status='entry'><s:property value='instanceId'/><s:if test='!#entry.last'>,</s:if></s:iterator>">
    <button>Reorder</button>
  </form>
</s:iterator>
<form method="post" action="extendedSettings.control!savePriorities.action">
  <button>Save</button>
  <button formaction="extendedSettings.control!resetPriorities.action">Reset</button>
</form>
<a href="moduleList.control.action">Back to the module library</a>
</body>
</html>
