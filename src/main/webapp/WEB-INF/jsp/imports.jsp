<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@
	page import="java.util.List, java.net.URLEncoder, fr.quanenix.finances.dgfip.utils.Pair, fr.quanenix.finances.dgfip.obmevo.web.imports.Import" %><%!
	private static String h(Object o) {
		return o == null ? "" : org.apache.commons.lang.StringEscapeUtils.escapeHtml(o.toString());
	}
%><%
	String ctx = request.getContextPath();
	List<Import> imports = (List<Import>) request.getAttribute("imports");
	List<Pair> fileTypes = (List<Pair>) request.getAttribute("fileTypes");
	String message = (String) request.getAttribute("message");
%><!DOCTYPE html>
<html>
<head>
<title>Imports</title>
<link rel="stylesheet" type="text/css" href="<%= ctx %>/css/obmevo.css"/>
</head>
<body>
<p><a href="<%= ctx %>/accueil.do">Accueil</a></p>
<h1>Imports</h1>
<% if (message != null) { %><%= message %><% } %>

<h2>Nouvel import</h2>
<form method="post" action="<%= ctx %>/newImport.do" enctype="multipart/form-data">
	<label for="fileType">Type de fichier</label>
	<select id="fileType" name="fileType">
<% for (Pair p : fileTypes) { %>
		<option value="<%= h(p.key) %>"><%= h(p.libelle) %></option>
<% } %>
	</select>
	<input type="file" id="theFile" name="theFile"/>
	<input type="submit" value="Importer"/>
</form>

<h2>Mes imports (en cours, ou termin&eacute;s depuis moins de 7 jours)</h2>
<table class="bordered table-collapsed">
	<tr><th class="cell-header">Fichier</th><th class="cell-header">Type</th><th class="cell-header">D&eacute;pos&eacute; le</th>
		<th class="cell-header">Termin&eacute; le</th><th class="cell-header">Statut</th><th class="cell-header">Collectivit&eacute;</th>
		<th class="cell-header">Budget</th><th class="cell-header">Message</th></tr>
<% for (Import ip : imports) { %>
	<tr>
		<td><a href="<%= ctx %>/importDetail.do?importId=<%= URLEncoder.encode(ip.getImportId(), "UTF-8") %>"><%= h(ip.getFileName()) %></a></td>
		<td><%= h(ip.getFileType()) %></td>
		<td><%= h(ip.getSubmitDate()) %></td>
		<td><%= h(ip.getEndDate()) %></td>
		<td><%= ip.getStrStatus() %></td>
		<td><%= h(ip.getCollectiviteLib()) %></td>
		<td><%= h(ip.getBudgetLib()) %></td>
		<td><%= h(ip.getErrorMessage()) %></td>
	</tr>
<% } %>
</table>
</body>
</html>
