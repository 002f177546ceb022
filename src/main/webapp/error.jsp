<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Error</title></head>
<body>
<h1>Error</h1>
<p>The request is missing a user_id.</p>
</body>
</html>
