<%@ taglib prefix="s" uri="/struts-tags" %>
<p><s:property value="label"/></p>
