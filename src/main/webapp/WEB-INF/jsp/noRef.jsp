<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><!DOCTYPE html>
<html>
<head>
<title>Nomenclature</title>
<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/css/obmevo.css"/>
</head>
<body>
<p>Aucune nomenclature n'est disponible pour ce document et cette collectivit&eacute;.</p>
</body>
</html>
