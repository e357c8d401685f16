<?xml version="1.0" encoding="UTF-8"?>
<!--
  menu.js du site XHTML : la liste des états de la présentation du budget (source : le fichier
  presentation_*.xml, /presentations/pres[@type]/apply[@file][@libelle]), plus le rapport
  d'anomalies quand le budget ($docBudg) en contient. La page d'un état est <numéro>.html, le
  numéro étant celui qui préfixe le nom de sa XSL (1_PageGarde.xsl donne 1.html), comme l'écrit
  print-comp.
-->
<xsl:stylesheet version="2.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:n="http://www.minefi.quanenix.fr/cp/demat/docbudgetaire"
    xmlns:d="http://projets.admisource.quanenix.fr/obmevo/namespaces#anomally">

  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:param name="docBudg"/>

  <xsl:template match="/">
    <xsl:variable name="budget" select="$docBudg/n:DocumentBudgetaire/n:Budget"/>
    <xsl:variable name="ps" select="string($budget/n:BlocBudget/n:PresentationSimplifiee/@V)"/>
    <xsl:variable name="type" select="if ($ps = ('1', 'true')) then 'SIMPLIFIE'
        else if ($budget/n:BlocBudget/n:NatFonc/@V = '2') then 'FONCTION' else 'NATURE'"/>
    <xsl:text>// Etats du document budgetaire (genere par dhtmlxMenu.xsl)&#10;</xsl:text>
    <xsl:text>var docBudgTitre = "</xsl:text>
    <xsl:value-of select="replace(concat($budget/n:EnTeteBudget/n:LibelleColl/@V, ' - exercice ',
        $budget/n:BlocBudget/n:Exer/@V), '&quot;', '\\&quot;')"/>
    <xsl:text>";&#10;var menuEtats = [&#10;</xsl:text>
    <xsl:for-each select="/presentations/pres[@type = $type]/apply[@file]">
      <xsl:sort select="number(@ordre)" data-type="number"/>
      <xsl:variable name="num" select="replace(tokenize(@file, '/')[last()], '^([0-9]+)_.*', '$1')"/>
      <xsl:text>  {id: "</xsl:text><xsl:value-of select="$num"/>
      <xsl:text>", libelle: "</xsl:text><xsl:value-of select="replace(@libelle, '&quot;', '\\&quot;')"/>
      <xsl:text>", page: "</xsl:text><xsl:value-of select="$num"/><xsl:text>.html"},&#10;</xsl:text>
    </xsl:for-each>
    <xsl:if test="$docBudg//d:Anomalie">
      <xsl:text>  {id: "rapport", libelle: "Rapport d'anomalies", page: "rapport.html"},&#10;</xsl:text>
    </xsl:if>
    <xsl:text>];&#10;</xsl:text>
  </xsl:template>

</xsl:stylesheet>
