<%@ taglib prefix="s" uri="/struts-tags" %>
<p><s:property value="label"/> <s:property value="oldFileName"/>
  <input type="file" name="<s:property value='beanName'/>.uploadFile" accept="<s:property value='uploadFileContentTypes'/>">
  <s:property value="description" escapeHtml="false"/>
  <s:if test="fieldErrors[beanName + '.uploadFile'] != null"><span id="<s:property value='beanName'/>.uploadFile.error"><s:property value="fieldErrors[beanName + '.uploadFile'][0]"/></span></s:if></p>
