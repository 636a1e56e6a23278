<%@ taglib prefix="s" uri="/struts-tags" %>
<s:set var="tab" value="moduleDesigner.gui.tab.languagesForm.inputGUITab"/>
<form method="post" action="gui.tab.languages.control.action">
  <input type="hidden" name="conversationId" value="${cid}">
  <s:iterator value="#tab.resourceKeys" status="k">
    <p><s:property value="key"/> (<s:property value="propertyName.name"/>)
    <s:iterator value="entries" status="l"><s:property value="key"/> <input name="moduleDesigner.gui.tab.languagesForm.inputGUITab.resourceKeys[<s:property value='#k.index'/>].entries[<s:property value='#l.index'/>].value" value="<s:property value='value'/>"> </s:iterator></p>
  </s:iterator>
  <s:iterator value="#tab.children" status="c">
    <s:iterator value="resourceKeys" status="k">
      <p><s:property value="key"/> (<s:property value="propertyName.name"/>)
      <s:iterator value="entries" status="l"><s:property value="key"/> <input name="moduleDesigner.gui.tab.languagesForm.inputGUITab.children[<s:property value='#c.index'/>].resourceKeys[<s:property value='#k.index'/>].entries[<s:property value='#l.index'/>].value" value="<s:property value='value'/>"> </s:iterator></p>
    </s:iterator>
  </s:iterator>
  <button>Apply</button>
</form>
