<%@ taglib prefix="s" uri="/struts-tags" %>
<select name="<s:property value='#selName'/>">
  <s:if test="!#selList.{id}.contains('')"><option value="">---</option></s:if>
  <s:if test="#selValue != null && #selValue != '' && !#selList.{id}.contains(#selValue)"><option value="<s:property value='#selValue'/>" selected><s:property value="#selValue"/></option></s:if>
  <s:iterator value="#selList"><option value="<s:property value='id'/>" <s:if test="id == #selValue">selected</s:if>><s:property value="name"/></option></s:iterator>
</select>
