<%@ taglib prefix="s" uri="/struts-tags" %>
<p><s:property value="label"/> (<s:property value="type"/>)
<s:iterator value="values" status="w">
  <s:if test="reference">
    <s:set var="selName" value="#prefix + '.values[' + #w.index + '].value'"/><s:set var="selList" value="availableReferences"/><s:set var="selValue" value="value"/>
    <s:include value="/WEB-INF/jsp/moduleDesigner.varSelect.jsp"/>
  </s:if>
  <s:else><input name="<s:property value='#prefix'/>.values[<s:property value='#w.index'/>].value" value="<s:property value='value'/>"></s:else>
  <s:if test="referenceAllowed && valueAllowed">
    <select name="<s:property value='#prefix'/>.values[<s:property value='#w.index'/>].reference">
      <option value="false">value</option><option value="true" <s:if test="reference">selected</s:if>>variable</option>
    </select>
  </s:if>
  <s:if test="varArg"><button formaction="<s:property value='#cfgAction'/>!removeVarArgValue.action?id=<s:property value='id'/>&amp;index=<s:property value='#w.index'/>">remove</button></s:if>
</s:iterator>
<s:if test="varArg"><button formaction="<s:property value='#cfgAction'/>!addVarArgValue.action?id=<s:property value='id'/>">add a value</button></s:if>
</p>
