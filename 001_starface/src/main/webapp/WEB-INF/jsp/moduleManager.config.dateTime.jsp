<%@ taglib prefix="s" uri="/struts-tags" %>
<p><s:property value="label"/> <s:include value="/WEB-INF/jsp/moduleManager.config.dateFields.jsp"/>
  <s:property value="description" escapeHtml="false"/></p>
