<%@ taglib prefix="s" uri="/struts-tags" %>
<p><s:property value="label"/> <s:property value="description" escapeHtml="false"/></p>
<table><tr><th><s:property value="listName"/></th></tr>
<s:iterator value="elements" status="element">
  <tr><td><input name="<s:property value='beanName'/>.elements[<s:property value='#element.index'/>]" value="<s:property/>"></td>
    <td><button formaction="instanceConfig.control.action?nextAction=removeListEntry&amp;rowIndex=<s:property value='#subForm.index'/>&amp;choiceIndex=<s:property value='#element.index'/>">remove</button></td></tr>
</s:iterator></table>
<button formaction="instanceConfig.control.action?nextAction=addListEntry&amp;rowIndex=<s:property value='#subForm.index'/>">add a row</button>
