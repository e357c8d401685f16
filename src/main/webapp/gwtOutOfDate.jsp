<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><!DOCTYPE html>
<html>
<head>
<title>Application mise à jour</title>
<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/css/obmevo.css"/>
</head>
<body>
<h1>L'application a été mise à jour</h1>
<p>La page affichée n'est plus à jour : rechargez-la (touche F5) ou
<a href="<%= request.getContextPath() %>/accueil.do">revenez à l'accueil</a>.</p>
</body>
</html>
