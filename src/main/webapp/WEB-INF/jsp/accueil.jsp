<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@
	page import="java.util.List, fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel, fr.quanenix.finances.dgfip.obmevo.common.config.EtatModel, fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel, fr.quanenix.finances.dgfip.obmevo.web.AttributeHelper" %><%@
	taglib uri="http://struts.apache.org/tags-html" prefix="html" %><%
	String ctx = request.getContextPath();
	List<DocumentModel> documents = (List<DocumentModel>) request.getAttribute("documents");
%><!DOCTYPE html>
<html>
<head>
<title>Accueil</title>
<link rel="stylesheet" type="text/css" href="<%= ctx %>/css/obmevo.css"/>
<script type="text/javascript" src="<%= ctx %>/obmevo/obmevo.nocache.js"></script>
</head>
<body>
<div id="menu">
	<p>Connect&eacute; : <%= AttributeHelper.getUser(session).getDisplayName() %></p>
	<ul>
<% for (DocumentModel dm : documents) { %>
		<li><%= dm.getTitre() %> :
			<a href="javascript:_openNavigation('<%= dm.getId() %>')">Naviguer</a>
<%	for (EtatModel etat : dm.getEtats()) {
		ElementModel el = etat.getImportableElement();
		if (el.getListeResultat() != null) { %>
			| <a href="<%= ctx %>/recherche.do?documentId=<%= dm.getId() %>&amp;etatId=<%= etat.getId() %>&amp;elementId=<%= el.getId() %>">Rechercher : <%= etat.getTitre() %></a>
<%		}
	} %>
		</li>
<% } %>
	</ul>
	<p><a href="javascript:_configExport()">Configurations d'export</a> |
		<a href="<%= ctx %>/imports.do">Imports</a></p>
</div>
<html:errors/>
<div id="accueil"></div>
</body>
</html>
