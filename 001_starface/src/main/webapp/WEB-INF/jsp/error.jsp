<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Error</title></head>
<body>
<s:actionerror/>
<a href="javascript:history.back()">Back</a>
</body>
</html>
