<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@
	taglib uri="http://struts.apache.org/tags-html" prefix="html" %><!DOCTYPE html>
<html>
<head>
<title>Connexion</title>
<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/css/obmevo.css"/>
</head>
<body>
<h1>Connexion</h1>
<html:errors/>
<form method="post" action="<%= request.getContextPath() %>/login.do">
<table>
	<tr><td><label for="login">Identifiant</label></td><td><input type="text" id="login" name="login"/></td></tr>
	<tr><td><label for="password">Mot de passe</label></td><td><input type="password" id="password" name="password"/></td></tr>
</table>
<p><input type="submit" id="connexion" value="Se connecter"/></p>
</form>
</body>
</html>
