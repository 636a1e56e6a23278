<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Unsaved changes</title></head>
<body>
<p>The configuration has unsaved changes.</p>
<a href="instanceConfig.control.action">Back to the configuration</a>
<a href="instanceList.control.action">Discard them</a>
</body>
</html>
