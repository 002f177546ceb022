<%@ page contentType="text/html; charset=UTF-8" import="com.syrera.util.xml.ParserXML" %>
<%!
    String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // The text of the named element of the work item record; "" when there is none.
    String field(String name, String itemXML) {
        try {
            return escape(ParserXML.extractPCData(ParserXML.extractElement(name, itemXML)));
        } catch (Exception ex) {
            return "";
        }
    }
%>
<%
    String workitem = (String) request.getAttribute("workitem");
    if (workitem == null)
        workitem = request.getParameter("workitem");
    String itemXML = (String) request.getAttribute("itemXML");
    if (itemXML == null)
        itemXML = "";
%>
<html>
<head><title>Work item</title></head>
<body>
<h1>Work item</h1>
<table>
<tr><th>Work item</th><td><%= escape(workitem) %></td></tr>
<tr><th>Task</th><td><%= field("taskid", itemXML) %></td></tr>
<tr><th>Status</th><td><%= field("status", itemXML) %></td></tr>
<tr><th>Resource status</th><td><%= field("resourceStatus", itemXML) %></td></tr>
<tr><th>Data</th><td><%= field("data", itemXML) %></td></tr>
</table>
<form method="post" action="/notify/default_customform.jsp">
<input type="hidden" name="workitem" value="<%= escape(workitem) %>"/>
<input type="submit" value="Finish"/>
</form>
</body>
</html>
