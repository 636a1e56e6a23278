<%@ taglib prefix="s" uri="/struts-tags" %>
<form method="post" action="timer.timerList.control!saveTimer.action">
  <input type="hidden" name="conversationId" value="${cid}">
  <p>Name <s:textfield name="moduleDesigner.timer.timer.edit.name"/></p>
  <p><s:radio name="moduleDesigner.timer.timer.edit.timerType" list="#{'module':'fixed times', 'gui':'times set in the instance configuration'}"/></p>
  <p>Function <s:select name="moduleDesigner.timer.timer.edit.functionName" list="moduleDesigner.timer.functionNames" headerKey="" headerValue="---"/></p>
  <p>Times of the variable <s:select name="moduleDesigner.timer.timer.edit.variableName" list="moduleDesigner.timer.variableNames" headerKey="" headerValue="---"/></p>
  <p>First run: day <input name="moduleDesigner.timer.timer.edit.bean.day" value="<s:property value='moduleDesigner.timer.timer.edit.bean.day'/>" size="2">
    month (0-11) <input name="moduleDesigner.timer.timer.edit.bean.month" value="<s:property value='moduleDesigner.timer.timer.edit.bean.month'/>" size="2">
    year <input name="moduleDesigner.timer.timer.edit.bean.year" value="<s:property value='moduleDesigner.timer.timer.edit.bean.year'/>" size="4">
    hour <input name="moduleDesigner.timer.timer.edit.bean.hour" value="<s:property value='moduleDesigner.timer.timer.edit.bean.hour'/>" size="2">
    minute <input name="moduleDesigner.timer.timer.edit.bean.minute" value="<s:property value='moduleDesigner.timer.timer.edit.bean.minute'/>" size="2"></p>
  <p>every <s:textfield name="moduleDesigner.timer.timer.edit.bean.multiplier" size="3"/>
    <s:select name="moduleDesigner.timer.timer.edit.bean.type" list="moduleDesigner.timer.timer.edit.bean.availableTypes" listKey="name" listValue="getText(resourceKey)" value="moduleDesigner.timer.timer.edit.bean.type.name"/></p>
  <button>Save</button>
</form>
