<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@
	page import="java.util.Collection, java.util.List, fr.quanenix.finances.dgfip.utils.Pair, fr.quanenix.finances.dgfip.obmevo.web.imports.Import, fr.quanenix.finances.dgfip.obmevo.web.imports.ImportFile" %><%!
	private static String h(Object o) {
		return o == null ? "" : org.apache.commons.lang.StringEscapeUtils.escapeHtml(o.toString());
	}
	private static String selected(String a, String b) {
		return a != null && a.equals(b) ? " selected=\"selected\"" : "";
	}
%><%
	String ctx = request.getContextPath();
	Import ip = (Import) request.getAttribute("import");
	List<Pair> fileTypes = (List<Pair>) request.getAttribute("fileTypes");
	List<Pair> collectivites = (List<Pair>) request.getAttribute("collectivites");
	Collection<Pair> budgets = (Collection<Pair>) request.getAttribute("budgets");
%><!DOCTYPE html>
<html>
<head>
<title>Import <%= h(ip.getFileName()) %></title>
<link rel="stylesheet" type="text/css" href="<%= ctx %>/css/obmevo.css"/>
<script type="text/javascript">
	// remplit une liste avec les <collectivite|budget value="code">libellé</...> de la réponse XML
	function charger(url, select, tag) {
		var req = new XMLHttpRequest();
		req.open("GET", url, true);
		req.onreadystatechange = function () {
			if (req.readyState == 4 && req.status == 200) {
				select.options.length = 0;
				select.options[0] = new Option("---", "---");
				var items = req.responseXML.getElementsByTagName(tag);
				for (var i = 0; i < items.length; i++) {
					select.options[select.options.length] = new Option(items[i].textContent, items[i].getAttribute("value"));
				}
				select.onchange();
			}
		};
		req.send(null);
	}
	function typeChange() {
		var f = document.forms.details;
		charger("<%= ctx %>/getCollectivites.do?docId=" + encodeURIComponent(f.fileType.value), f.collectiviteCode, "collectivite");
	}
	function collectiviteChange() {
		var f = document.forms.details;
		f.collectiviteLib.value = f.collectiviteCode.options[f.collectiviteCode.selectedIndex].text;
		if (f.collectiviteCode.value == "---") {
			f.budgetCode.options.length = 1;
			f.budgetCode.onchange();
		} else {
			charger("<%= ctx %>/getBudgets.do?docId=" + encodeURIComponent(f.fileType.value) + "&collectivite=" + encodeURIComponent(f.collectiviteCode.value), f.budgetCode, "budget");
		}
	}
	function budgetChange() {
		var f = document.forms.details;
		f.budgetLib.value = f.budgetCode.options[f.budgetCode.selectedIndex].text;
	}
</script>
</head>
<body>
<p><a href="<%= ctx %>/accueil.do">Accueil</a> | <a href="<%= ctx %>/imports.do">Imports</a></p>
<h1>Import <%= h(ip.getFileName()) %></h1>
<table class="bordered table-collapsed">
	<tr><td class="cell-header">D&eacute;pos&eacute; le</td><td><%= h(ip.getSubmitDate()) %></td></tr>
	<tr><td class="cell-header">Termin&eacute; le</td><td><%= h(ip.getEndDate()) %></td></tr>
	<tr><td class="cell-header">Statut</td><td><%= ip.getStrStatus() %></td></tr>
	<tr><td class="cell-header">Message</td><td><%= h(ip.getErrorMessage()) %></td></tr>
</table>

<h2>Pr&eacute;cisions</h2>
<form name="details" method="post" action="<%= ctx %>/saveImportDetails.do">
	<input type="hidden" name="importId" value="<%= h(ip.getImportId()) %>"/>
	<input type="hidden" name="collectiviteLib" value="<%= h(ip.getCollectiviteLib()) %>"/>
	<input type="hidden" name="budgetLib" value="<%= h(ip.getBudgetLib()) %>"/>
	<table>
		<tr><td><label for="fileType">Type de fichier</label></td><td><select id="fileType" name="fileType" onchange="typeChange()">
			<option value="---">---</option>
<% for (Pair p : fileTypes) { %>
			<option value="<%= h(p.key) %>"<%= selected(p.key, ip.getFileType()) %>><%= h(p.libelle) %></option>
<% } %>
		</select></td></tr>
		<tr><td><label for="collectiviteCode">Collectivit&eacute;</label></td><td><select id="collectiviteCode" name="collectiviteCode" onchange="collectiviteChange()">
			<option value="---">---</option>
<% if (collectivites != null) for (Pair p : collectivites) { %>
			<option value="<%= h(p.key) %>"<%= selected(p.key, ip.getCollectiviteId()) %>><%= h(p.libelle) %></option>
<% } %>
		</select></td></tr>
		<tr><td><label for="budgetCode">Budget</label></td><td><select id="budgetCode" name="budgetCode" onchange="budgetChange()">
			<option value="---">---</option>
<% if (budgets != null) for (Pair p : budgets) { %>
			<option value="<%= h(p.key) %>"<%= selected(p.key, ip.getBudgetId()) %>><%= h(p.libelle) %></option>
<% } %>
		</select></td></tr>
	</table>
	<p><input type="submit" value="Enregistrer"/></p>
</form>

<h2>Fichiers de l'import</h2>
<table class="bordered table-collapsed">
	<tr><th class="cell-header">Fichier</th><th class="cell-header">Type</th><th class="cell-header">Statut</th>
		<th class="cell-header">Collectivit&eacute;</th><th class="cell-header">Budget</th><th class="cell-header">Message</th></tr>
<% for (ImportFile f : ip.getImportFiles()) { %>
	<tr>
		<td><%= h(f.getFileName()) %></td>
		<td><%= h(f.getFileType()) %></td>
		<td><%= f.getStatus() %></td>
		<td><%= h(f.getCollectiviteLib()) %></td>
		<td><%= h(f.getBudgetLib()) %></td>
		<td><%= h(f.getErrorMessage()) %></td>
	</tr>
<% } %>
</table>
</body>
</html>
