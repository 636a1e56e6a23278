<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<s:include value="/WEB-INF/jsp/moduleDesigner.shell.jsp"/>
<s:fielderror/>
<h2>Timers</h2>
<ul>
<s:iterator value="moduleDesigner.timer.timerList.timers">
  <li><s:if test="id == moduleDesigner.timer.timer.edit.id">* </s:if><a href="timer.timerList.control!selectTimer.action?conversationId=${cid}&amp;timerName=<s:property value='id'/>"><s:property value="name"/></a>
    <a href="timer.timerList.control!removeTimer.action?conversationId=${cid}&amp;timerName=<s:property value='id'/>">delete</a></li>
</s:iterator>
</ul>
<a href="timer.timerList.control!createNewTimer.action?conversationId=${cid}">New timer</a>
<s:if test="moduleDesigner.timer.contentActive"><s:include value="/WEB-INF/jsp/%{moduleDesigner.timer.timer.tabList.activeTab.tilesDefName}.jsp"/></s:if>
</body>
</html>
