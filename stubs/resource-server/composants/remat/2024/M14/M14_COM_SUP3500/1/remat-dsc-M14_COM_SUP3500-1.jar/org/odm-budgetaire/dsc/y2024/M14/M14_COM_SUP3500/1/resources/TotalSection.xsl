<?xml version="1.0" encoding="UTF-8"?>
<!-- Règle post : total par sens et par section des lignes de chapitre calculées par
     EnrichissementNomenclature.xsl. -->
<xsl:stylesheet version="2.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:xs="http://www.w3.org/2001/XMLSchema"
    xmlns:n="http://www.minefi.quanenix.fr/cp/demat/docbudgetaire"
    xmlns="http://www.minefi.quanenix.fr/cp/demat/docbudgetaire"
    exclude-result-prefixes="xs n">

  <xsl:param name="libelle" select="'Total'"/>

  <xsl:template match="/">
    <LignesBudget>
      <xsl:for-each-group select="/n:DocumentBudgetaire/n:Budget/n:LigneBudget[@generator = 'EnrichissementNomenclature.xsl']"
          group-by="concat(n:CodRD/@V, '|', n:Section/@V)">
        <xsl:sort select="current-grouping-key()"/>
        <LigneBudget>
          <CodRD V="{n:CodRD/@V}"/>
          <Section V="{n:Section/@V}"/>
          <Libelle V="{$libelle} {if (n:CodRD/@V = 'D') then 'dépenses' else 'recettes'} {if (n:Section/@V = 'F') then 'de fonctionnement' else 'd''investissement'}"/>
          <MtPrev V="{format-number(sum(current-group()/n:MtPrev/@V/xs:decimal(.)), '0.00')}"/>
        </LigneBudget>
      </xsl:for-each-group>
    </LignesBudget>
  </xsl:template>

</xsl:stylesheet>
