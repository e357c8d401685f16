<?xml version="1.0" encoding="UTF-8"?>
<!--
  Affichage générique d'un document : chaque élément qui contient d'autres éléments devient un bloc
  titré, avec ses valeurs simples (attribut V ou texte) dans un tableau nom / valeur.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns="http://www.w3.org/1999/xhtml">

	<xsl:output method="xml" encoding="UTF-8" indent="yes"/>

	<xsl:param name="collectivite"/>
	<xsl:param name="budget"/>
	<!-- sur le web : l'adresse de la pièce par son nom (attachment.do), sans le nom -->
	<xsl:param name="attachment"/>

	<xsl:template match="/">
		<html>
			<head>
				<title><xsl:value-of select="local-name(*)"/></title>
				<style type="text/css">
					body { font-family: sans-serif; font-size: 10pt; }
					div.bloc { margin: 4px 0 4px 12px; }
					h2 { font-size: 11pt; margin: 6px 0 2px 0; }
					table { border-collapse: collapse; }
					td { border: 1px solid #999999; padding: 1px 4px; }
					td.nom { background-color: #E0E0E0; }
				</style>
			</head>
			<body>
				<h1><xsl:value-of select="local-name(*)"/></h1>
				<p>Collectivité : <xsl:value-of select="$collectivite"/><xsl:if test="string($budget)"> - Budget : <xsl:value-of select="$budget"/></xsl:if></p>
				<xsl:apply-templates select="*"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="*[*]">
		<div class="bloc">
			<h2><xsl:value-of select="local-name()"/></h2>
			<xsl:if test="*[not(*)]">
				<table>
					<xsl:for-each select="*[not(*)]">
						<tr>
							<td class="nom"><xsl:value-of select="local-name()"/></td>
							<td><xsl:call-template name="valeur"/></td>
						</tr>
					</xsl:for-each>
				</table>
			</xsl:if>
			<xsl:apply-templates select="*[*]"/>
		</div>
	</xsl:template>

	<xsl:template match="*">
		<p><xsl:value-of select="local-name()"/> : <xsl:call-template name="valeur"/></p>
	</xsl:template>

	<!-- une pièce justificative référencée (PJRef) : lien vers la pièce, que le visualiseur ou le web ouvre -->
	<xsl:template match="*[local-name()='PJRef']" priority="1">
		<p>PJRef : <a href="obmevo:/attachment?collectivite={$collectivite}&amp;pjId={*[local-name()='IdUnique']/@V}">
			<xsl:if test="string($attachment)">
				<xsl:attribute name="href"><xsl:value-of select="concat($attachment, *[local-name()='NomPJ']/@V)"/></xsl:attribute>
			</xsl:if>
			<xsl:value-of select="concat(*[local-name()='NomPJ']/@V, ' (', *[local-name()='IdUnique']/@V, ')')"/></a></p>
	</xsl:template>

	<xsl:template name="valeur">
		<xsl:choose>
			<xsl:when test="@V"><xsl:value-of select="@V"/></xsl:when>
			<xsl:otherwise><xsl:value-of select="normalize-space(.)"/></xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
