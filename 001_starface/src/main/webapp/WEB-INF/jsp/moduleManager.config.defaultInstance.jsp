<%@ taglib prefix="s" uri="/struts-tags" %>
<p>Name <input name="<s:property value='beanName'/>.name" value="<s:property value='name'/>">
  <s:if test="fieldErrors[beanName + '.name'] != null"><span id="<s:property value='beanName'/>.name.error"><s:property value="fieldErrors[beanName + '.name'][0]"/></span></s:if></p>
<p>Description <input name="<s:property value='beanName'/>.description" value="<s:property value='description'/>"></p>
