<?xml version="1.0" encoding="UTF-8"?>
<!-- Parties communes des états : en-tête XHTML (feuilles de style), bandeau, format des montants. -->
<xsl:stylesheet version="2.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:xs="http://www.w3.org/2001/XMLSchema"
    xmlns:n="http://www.minefi.quanenix.fr/cp/demat/docbudgetaire"
    xmlns:f="urn:print:fonctions"
    xmlns="http://www.w3.org/1999/xhtml"
    exclude-result-prefixes="xs n f">

  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

  <xsl:param name="nomenclaturePasEnrichie"/>

  <xsl:decimal-format name="fr" decimal-separator="," grouping-separator="&#160;"/>

  <xsl:variable name="budget" select="/n:DocumentBudgetaire/n:Budget"/>

  <xsl:function name="f:montant" as="xs:string">
    <xsl:param name="v"/>
    <xsl:sequence select="format-number(xs:decimal($v), '#&#160;##0,00', 'fr')"/>
  </xsl:function>

  <xsl:template name="entete">
    <xsl:param name="titre"/>
    <head>
      <title><xsl:value-of select="$titre"/></title>
      <link rel="stylesheet" type="text/css" href="docBudg.css"/>
      <link rel="stylesheet" type="text/css" href="docBudgPrint.css" media="print"/>
    </head>
  </xsl:template>

  <xsl:template name="bandeau">
    <div class="bandeau">
      <xsl:value-of select="$budget/n:EnTeteBudget/n:LibelleColl/@V"/> - budget
      <xsl:value-of select="$budget/n:EnTeteBudget/n:CodBud/@V"/> - exercice
      <xsl:value-of select="$budget/n:BlocBudget/n:Exer/@V"/>
    </div>
  </xsl:template>

</xsl:stylesheet>
