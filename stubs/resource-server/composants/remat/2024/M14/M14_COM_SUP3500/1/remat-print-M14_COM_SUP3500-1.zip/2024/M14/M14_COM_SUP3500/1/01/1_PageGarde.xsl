<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="2.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:n="http://www.minefi.quanenix.fr/cp/demat/docbudgetaire"
    xmlns="http://www.w3.org/1999/xhtml"
    exclude-result-prefixes="n">

  <xsl:include href="commun.xsl"/>

  <xsl:template match="/">
    <html>
      <xsl:call-template name="entete"><xsl:with-param name="titre" select="'Page de garde'"/></xsl:call-template>
      <body>
        <div class="garde">
          <h1><xsl:value-of select="$budget/n:EnTeteBudget/n:LibelleColl/@V"/></h1>
          <h2>
            <xsl:value-of select="if ($budget/n:BlocBudget/n:NatDec/@V = '01') then 'Budget primitif'
                else concat('Décision budgétaire ', $budget/n:BlocBudget/n:NatDec/@V)"/>
            <xsl:text> - exercice </xsl:text>
            <xsl:value-of select="$budget/n:BlocBudget/n:Exer/@V"/>
          </h2>
          <table class="infos">
            <tr><th>Budget</th><td><xsl:value-of select="$budget/n:EnTeteBudget/n:CodBud/@V"/>
              <xsl:text> </xsl:text><xsl:value-of select="$budget/n:EnTeteBudget/n:LibCpltBudget/@V"/></td></tr>
            <tr><th>Nomenclature</th><td><xsl:value-of select="$budget/n:EnTeteBudget/n:Nomenclature/@V"/></td></tr>
            <tr><th>Poste comptable</th><td><xsl:value-of select="/n:DocumentBudgetaire/n:EnTeteDocBudgetaire/n:IdPost/@V"/>
              <xsl:text> </xsl:text><xsl:value-of select="/n:DocumentBudgetaire/n:EnTeteDocBudgetaire/n:LibellePoste/@V"/></td></tr>
            <tr><th>Identifiant</th><td><xsl:value-of select="/n:DocumentBudgetaire/@identifiant"/></td></tr>
            <tr><th>Outils</th><td>
              <xsl:for-each select="/n:DocumentBudgetaire/n:VersionOutil">
                <xsl:value-of select="concat(@outil, ' ', @version, if (position() != last()) then ', ' else '')"/>
              </xsl:for-each></td></tr>
            <xsl:if test="/n:DocumentBudgetaire/n:Scellement">
              <tr><th>Scellé le</th><td><xsl:value-of select="/n:DocumentBudgetaire/n:Scellement/@date"/></td></tr>
            </xsl:if>
          </table>
        </div>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
