<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Phone numbers</title></head>
<body>
<a href="instanceConfig.control.action">Back to the configuration</a>
</body>
</html>
