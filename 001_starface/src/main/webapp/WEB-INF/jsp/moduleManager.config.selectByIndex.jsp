<%@ taglib prefix="s" uri="/struts-tags" %>
<p><s:property value="label"/> <select name="<s:property value='beanName'/>.selectedIndex">
  <s:iterator value="choices" status="choice">
    <option value="<s:property value='#choice.index'/>" <s:if test="#choice.index == selectedIndex">selected</s:if>><s:property/></option>
  </s:iterator></select> <s:property value="description" escapeHtml="false"/></p>
