<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Instance log</title><script src="${pageContext.request.contextPath}/manager.js"></script></head>
<body>
<s:actionerror/>
<form method="post" action="instanceConfig.log.control.action">
  Lines <input name="instanceLogForm.logSize" value="<s:property value='instanceLogForm.logSize'/>" size="5">
  Level <s:select name="instanceLogForm.logLevelName" list="instanceLogForm.availableLevel" listKey="name()" listValue="name()"/>
  <button>Refresh</button>
  <button formaction="instanceConfig.log.control!purge.action">Clear</button>
  <a href="javascript:download('instanceConfig.log.control!download.action', '${pageContext.request.contextPath}')">Download</a>
  <a href="instanceConfig.control.action">Back to the configuration</a>
</form>
<pre><s:property value="instanceLogForm.logText" escapeHtml="false"/></pre>
</body>
</html>
