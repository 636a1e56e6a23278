<%@ taglib prefix="s" uri="/struts-tags" %>
<p><b><s:property value="label"/></b> <s:property value="description" escapeHtml="false"/></p>
