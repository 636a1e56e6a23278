<%@ taglib prefix="s" uri="/struts-tags" %>
<p><s:property value="label"/> <s:if test="userSelection">user</s:if><s:else>group</s:else> account id
  <input name="<s:property value='beanName'/>.value" value="<s:property value='value'/>"> (<s:property value="accountName"/>)
  <s:property value="description" escapeHtml="false"/></p>
