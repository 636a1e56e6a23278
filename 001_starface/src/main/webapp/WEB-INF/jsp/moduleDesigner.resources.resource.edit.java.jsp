<%@ taglib prefix="s" uri="/struts-tags" %>
<p><s:property value="moduleDesigner.resources.resource.edit.resource.name"/></p>
