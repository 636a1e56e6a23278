<%@ taglib prefix="s" uri="/struts-tags" %>
<p><s:property value="label"/> first run: <s:include value="/WEB-INF/jsp/moduleManager.config.dateFields.jsp"/>
  every <input name="<s:property value='beanName'/>.bean.multiplier" value="<s:property value='bean.multiplier'/>" size="3">
  <select name="<s:property value='beanName'/>.bean.type"><s:iterator value="bean.availableTypes">
    <option value="<s:property value='name'/>" <s:if test="name == bean.type.name">selected</s:if>><s:text name="%{resourceKey}"/></option>
  </s:iterator></select> <s:property value="description" escapeHtml="false"/></p>
