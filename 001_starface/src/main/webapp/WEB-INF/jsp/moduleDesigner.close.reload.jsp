<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Module Designer</title></head>
<body>
<s:actionerror/>
<a href="../manager/moduleList.control.action">Module library</a>
</body>
</html>
