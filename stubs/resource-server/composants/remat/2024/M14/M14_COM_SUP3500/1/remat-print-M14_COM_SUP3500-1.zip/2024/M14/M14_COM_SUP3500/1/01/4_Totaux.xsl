<?xml version="1.0" encoding="UTF-8"?>
<!-- Totaux calculés par DSC : par chapitre (lignes avec Chapitre) puis par section. -->
<xsl:stylesheet version="2.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:n="http://www.minefi.quanenix.fr/cp/demat/docbudgetaire"
    xmlns:f="urn:print:fonctions"
    xmlns="http://www.w3.org/1999/xhtml"
    exclude-result-prefixes="n f">

  <xsl:include href="commun.xsl"/>

  <xsl:template match="/">
    <xsl:variable name="calculees" select="$budget/n:LigneBudget[@calculated = 'true']"/>
    <html>
      <xsl:call-template name="entete"><xsl:with-param name="titre" select="'Totaux'"/></xsl:call-template>
      <body>
        <xsl:call-template name="bandeau"/>
        <h1>Totaux par chapitre</h1>
        <table class="lignes">
          <tr><th>Sens</th><th>Chapitre</th><th>Libellé</th><th class="num">Montant</th></tr>
          <xsl:for-each select="$calculees[n:Chapitre]">
            <tr>
              <td><xsl:value-of select="n:CodRD/@V"/></td>
              <td><xsl:value-of select="n:Chapitre/@V"/></td>
              <td><xsl:value-of select="n:Libelle/@V"/></td>
              <td class="num"><xsl:value-of select="f:montant(n:MtPrev/@V)"/></td>
            </tr>
          </xsl:for-each>
        </table>
        <h1>Totaux par section</h1>
        <table class="lignes">
          <tr><th>Libellé</th><th class="num">Montant</th></tr>
          <xsl:for-each select="$calculees[n:Section and not(n:Chapitre)]">
            <tr>
              <td><xsl:value-of select="n:Libelle/@V"/></td>
              <td class="num"><xsl:value-of select="f:montant(n:MtPrev/@V)"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
