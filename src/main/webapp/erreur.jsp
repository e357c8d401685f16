<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@
	page import="fr.quanenix.finances.dgfip.obmevo.web.WebAppCst" %><%
	Throwable t = (Throwable) session.getAttribute(WebAppCst.SessionAttributes.ajaxExceptionKey);
%><!DOCTYPE html>
<html>
<head>
<title>Erreur</title>
<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/css/obmevo.css"/>
</head>
<body>
<h1>Une erreur est survenue</h1>
<% if (t != null) { %>
<p class="erreur"><%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(t)) %></p>
<% } %>
<p><a href="<%= request.getContextPath() %>/accueil.do">Retour &agrave; l'accueil</a></p>
</body>
</html>
