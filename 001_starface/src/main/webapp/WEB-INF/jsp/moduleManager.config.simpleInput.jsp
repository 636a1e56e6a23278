<%@ taglib prefix="s" uri="/struts-tags" %>
<p><s:property value="label"/> <input name="<s:property value='beanName'/>.value" value="<s:property value='value'/>"
  <s:if test="maxLength > 0">maxlength="<s:property value='maxLength'/>"</s:if>> <s:property value="description" escapeHtml="false"/></p>
