<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Module imported</title></head>
<body>
<p><s:text name="%{moduleImportForm.message}"/> <s:property value="moduleImportForm.uploaded.name"/></p>
<a href="moduleList.control.action">Back to the module library</a>
</body>
</html>
