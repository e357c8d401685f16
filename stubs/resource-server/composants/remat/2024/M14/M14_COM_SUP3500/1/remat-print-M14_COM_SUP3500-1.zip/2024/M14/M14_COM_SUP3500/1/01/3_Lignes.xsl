<?xml version="1.0" encoding="UTF-8"?>
<!-- Détail des lignes saisies du budget, par sens, avec le libellé du compte (plan de comptes
     $nomenclaturePasEnrichie). -->
<xsl:stylesheet version="2.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:n="http://www.minefi.quanenix.fr/cp/demat/docbudgetaire"
    xmlns:f="urn:print:fonctions"
    xmlns="http://www.w3.org/1999/xhtml"
    exclude-result-prefixes="n f">

  <xsl:include href="commun.xsl"/>

  <xsl:template match="/">
    <html>
      <xsl:call-template name="entete"><xsl:with-param name="titre" select="'Détail des lignes budgétaires'"/></xsl:call-template>
      <body>
        <xsl:call-template name="bandeau"/>
        <h1>Détail des lignes budgétaires</h1>
        <xsl:for-each select="('D', 'R')">
          <xsl:variable name="sens" select="."/>
          <h2><xsl:value-of select="if ($sens = 'D') then 'Dépenses' else 'Recettes'"/></h2>
          <table class="lignes">
            <tr><th>Compte</th><th>Libellé</th><th>Fonction</th><th class="num">Montant</th></tr>
            <xsl:for-each select="$budget/n:LigneBudget[not(@calculated)][n:CodRD/@V = $sens]">
              <xsl:sort select="n:Nature/@V"/>
              <xsl:sort select="n:Fonction/@V"/>
              <xsl:variable name="nature" select="string(n:Nature/@V)"/>
              <xsl:variable name="libelle" select="$nomenclaturePasEnrichie//Compte[@Code = $nature]/@Libelle"/>
              <tr>
                <td><xsl:value-of select="$nature"/></td>
                <td><xsl:value-of select="if ($libelle) then $libelle else '(compte inconnu)'"/></td>
                <td><xsl:value-of select="n:Fonction/@V"/></td>
                <td class="num"><xsl:value-of select="f:montant(n:MtPrev/@V)"/></td>
              </tr>
            </xsl:for-each>
          </table>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
