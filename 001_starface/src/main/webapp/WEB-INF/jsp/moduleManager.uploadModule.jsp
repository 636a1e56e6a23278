<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Import a module</title></head>
<body>
<s:actionerror/>
<form method="post" action="moduleList.importModule.control!doUpload.action" enctype="multipart/form-data">
  Module file (.sfm) or licence key file <input type="file" name="uploadFile"> <button>Import</button>
</form>
<form method="post" action="moduleList.importModule.control!license.action">
  Licence key <input name="licenseKey"> <button>Install</button>
</form>
<a href="moduleList.control.action">Back to the module library</a>
</body>
</html>
