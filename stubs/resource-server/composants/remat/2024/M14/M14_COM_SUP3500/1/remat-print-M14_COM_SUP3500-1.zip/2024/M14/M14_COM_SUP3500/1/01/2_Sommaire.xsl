<?xml version="1.0" encoding="UTF-8"?>
<!-- Sommaire. print-comp le refait au second passage avec, pour chaque état XSL, le paramètre
     p<nom du fichier XSL> = sa première page. -->
<xsl:stylesheet version="2.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:n="http://www.minefi.quanenix.fr/cp/demat/docbudgetaire"
    xmlns="http://www.w3.org/1999/xhtml"
    exclude-result-prefixes="n">

  <xsl:include href="commun.xsl"/>

  <xsl:param name="p1_PageGarde.xsl" select="0"/>
  <xsl:param name="p3_Lignes.xsl" select="0"/>
  <xsl:param name="p4_Totaux.xsl" select="0"/>

  <xsl:template match="/">
    <html>
      <xsl:call-template name="entete"><xsl:with-param name="titre" select="'Sommaire'"/></xsl:call-template>
      <body>
        <xsl:call-template name="bandeau"/>
        <h1>Sommaire</h1>
        <table class="sommaire">
          <xsl:call-template name="entree"><xsl:with-param name="libelle" select="'Page de garde'"/>
            <xsl:with-param name="page" select="$p1_PageGarde.xsl"/></xsl:call-template>
          <xsl:call-template name="entree"><xsl:with-param name="libelle" select="'Détail des lignes budgétaires'"/>
            <xsl:with-param name="page" select="$p3_Lignes.xsl"/></xsl:call-template>
          <xsl:call-template name="entree"><xsl:with-param name="libelle" select="'Totaux par chapitre et par section'"/>
            <xsl:with-param name="page" select="$p4_Totaux.xsl"/></xsl:call-template>
        </table>
      </body>
    </html>
  </xsl:template>

  <xsl:template name="entree">
    <xsl:param name="libelle"/>
    <xsl:param name="page"/>
    <tr>
      <td><xsl:value-of select="$libelle"/></td>
      <td class="num"><xsl:value-of select="if (number($page) gt 0) then $page else '-'"/></td>
    </tr>
  </xsl:template>

</xsl:stylesheet>
