<%@ page contentType="text/html; charset=EUC-KR" import="java.util.Enumeration" %>
<%-- the legacy application's landing page: shows what the SSO agent handed on --%>
<html><body>
<% for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) { String n = (String) e.nextElement(); %>
<p>parameter <%= n %> = <%= String.valueOf(request.getParameter(n)).replace("&", "&amp;").replace("<", "&lt;") %></p>
<% } for (Enumeration e = session.getAttributeNames(); e.hasMoreElements();) { String n = (String) e.nextElement(); %>
<p>session <%= n %> = <%= String.valueOf(session.getAttribute(n)).replace("&", "&amp;").replace("<", "&lt;") %></p>
<% } %>
</body></html>
