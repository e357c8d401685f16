<?xml version="1.0" encoding="UTF-8"?>
<!--
  Budget voté par nature avec présentation croisée par fonction (NatFonc 3) : les lignes qui portent
  une Fonction doublent les lignes par nature. DSC les retire avant la totalisation et remet ensuite
  la copie faite ici ; skipCalculated="true" les garde comme lignes saisies (ni @calculated ni
  @generator).
-->
<xsl:stylesheet version="2.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:n="http://www.minefi.quanenix.fr/cp/demat/docbudgetaire">

  <xsl:template match="/">
    <n:LignesBudget>
      <xsl:for-each select="/n:DocumentBudgetaire/n:Budget/n:LigneBudget[n:Fonction]">
        <xsl:copy>
          <xsl:copy-of select="@*"/>
          <xsl:attribute name="skipCalculated">true</xsl:attribute>
          <xsl:copy-of select="node()"/>
        </xsl:copy>
      </xsl:for-each>
    </n:LignesBudget>
  </xsl:template>

</xsl:stylesheet>
