<%@ taglib prefix="s" uri="/struts-tags" %>
<p>File type <s:property value="moduleDesigner.resources.resource.edit.resource.realFileExtension"/></p>
<s:include value="/WEB-INF/jsp/%{moduleDesigner.resources.resource.edit.tilesDefName}.jsp"/>
