<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Module Designer</title></head>
<body>
<p>The module <s:property value="moduleDesigner.module.name"/> is saved.</p>
<a href="../manager/moduleList.control.action">Module library</a>
</body>
</html>
