<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Module Designer</title></head>
<body>
<a href="control!createNewModule.action">New module</a>
<form method="post" action="control!editModule.action">
  Module id <input name="moduleId"> password <input type="password" name="modulePass"> <button>Edit</button>
</form>
<a href="../manager/moduleList.control.action">Module library</a>
</body>
</html>
