<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Task no longer available</title></head>
<body>
<h1>Task no longer available</h1>
<p>${error}</p>
</body>
</html>
