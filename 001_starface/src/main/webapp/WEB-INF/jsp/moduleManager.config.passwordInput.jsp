<%@ taglib prefix="s" uri="/struts-tags" %>
<p><s:property value="label"/> <input type="password" name="<s:property value='beanName'/>.value" value="<s:property value='value'/>">
  <s:property value="description" escapeHtml="false"/></p>
