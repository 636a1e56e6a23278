<%@ taglib prefix="s" uri="/struts-tags" %>
<p><input type="hidden" name="__checkbox_<s:property value='beanName'/>.value" value="true">
  <input type="checkbox" name="<s:property value='beanName'/>.value" value="true" <s:if test="value == 'true'">checked</s:if>>
  <s:property value="label"/> <s:property value="description" escapeHtml="false"/></p>
