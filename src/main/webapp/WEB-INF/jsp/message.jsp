<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><!DOCTYPE html>
<html>
<head>
<title>Document</title>
<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/css/obmevo.css"/>
</head>
<body>
<p class="erreur"><%= request.getAttribute("message") %></p>
</body>
</html>
