<%@ taglib prefix="s" uri="/struts-tags" %>
<p><s:property value="label"/> <s:property value="description" escapeHtml="false"/></p>
<table><tr><th><s:property value="keyName"/></th><th><s:property value="valueName"/></th></tr>
<s:iterator value="elements" status="element">
  <tr><td><input name="<s:property value='beanName'/>.elements[<s:property value='#element.index'/>].key" value="<s:property value='key'/>"></td>
    <td><input name="<s:property value='beanName'/>.elements[<s:property value='#element.index'/>].value" value="<s:property value='value'/>"></td>
    <td><button formaction="instanceConfig.control.action?nextAction=removeListEntry&amp;rowIndex=<s:property value='#subForm.index'/>&amp;choiceIndex=<s:property value='#element.index'/>">remove</button></td></tr>
</s:iterator></table>
<button formaction="instanceConfig.control.action?nextAction=addListEntry&amp;rowIndex=<s:property value='#subForm.index'/>">add a row</button>
