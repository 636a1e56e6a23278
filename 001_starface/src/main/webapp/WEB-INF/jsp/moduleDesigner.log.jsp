<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<s:include value="/WEB-INF/jsp/moduleDesigner.shell.jsp"/>
<form method="post" action="log.control!refresh.action">
  <input type="hidden" name="conversationId" value="${cid}">
  Log <s:select name="moduleDesigner.log.logId" list="moduleDesigner.log.availableLogs" listKey="key" listValue="value"/>
  lines <s:textfield name="moduleDesigner.log.logSize" size="5"/>
  <button>Refresh</button>
  <button formaction="log.control!clearLog.action">Clear</button>
</form>
<pre><s:property value="moduleDesigner.log.logText"/></pre>
</body>
</html>
