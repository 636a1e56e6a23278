<%@ taglib prefix="s" uri="/struts-tags" %>
<h3><s:property value="label"/></h3>
