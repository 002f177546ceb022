<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Finished</title></head>
<body>
<h1>Finished</h1>
<p>Thank you, the work item is done.</p>
</body>
</html>
