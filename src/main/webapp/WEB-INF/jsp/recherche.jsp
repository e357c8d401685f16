<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%
	String ctx = request.getContextPath();
%><!DOCTYPE html>
<html>
<head>
<title>Recherche</title>
<link rel="stylesheet" type="text/css" href="<%= ctx %>/css/obmevo.css"/>
<script type="text/javascript" src="<%= ctx %>/obmevo/obmevo.nocache.js"></script>
</head>
<body>
<p><a href="<%= ctx %>/accueil.do">Accueil</a></p>
<div id="recherche"></div>
</body>
</html>
