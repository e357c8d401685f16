<?xml version="1.0" encoding="UTF-8"?>
<!--
  Totalisation par chapitre : les lignes budgétaires saisies (sans @calculated) sont regroupées par
  sens (CodRD) et par chapitre du plan de comptes $nomenclature (Compte/@DR en dépense, Compte/@RR en
  recette) ; une LigneBudget calculée par groupe porte CodRD, Chapitre, Section (F ou I) et
  Libelle du chapitre, et MtPrev = somme des MtPrev du groupe. Les lignes dont le compte n'a pas de
  chapitre ne sont pas totalisées (CHECK_CODES les signale). DSC ajoute ces lignes au budget avant
  Annexes. $regles (special-rules.xml) est transmis par DSC ; il n'est pas utilisé ici.
-->
<xsl:stylesheet version="2.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:xs="http://www.w3.org/2001/XMLSchema"
    xmlns:n="http://www.minefi.quanenix.fr/cp/demat/docbudgetaire"
    xmlns:f="urn:dsc:fonctions"
    xmlns="http://www.minefi.quanenix.fr/cp/demat/docbudgetaire"
    exclude-result-prefixes="xs n f">

  <xsl:param name="nomenclature"/>

  <xsl:key name="compte" match="Compte" use="@Code"/>
  <xsl:key name="chapitre" match="Chapitre" use="@Code"/>

  <xsl:function name="f:chapitre" as="xs:string">
    <xsl:param name="ligne" as="element()"/>
    <xsl:variable name="compte" select="key('compte', string($ligne/n:Nature/@V), $nomenclature)[1]"/>
    <xsl:sequence select="string(if ($ligne/n:CodRD/@V = 'D') then $compte/@DR else $compte/@RR)"/>
  </xsl:function>

  <xsl:template match="/">
    <LignesBudget>
      <xsl:for-each-group select="/n:DocumentBudgetaire/n:Budget/n:LigneBudget[not(@calculated)][f:chapitre(.) != '']"
          group-by="concat(n:CodRD/@V, '|', f:chapitre(.))">
        <xsl:sort select="current-grouping-key()"/>
        <xsl:variable name="chap" select="key('chapitre', f:chapitre(.), $nomenclature)[1]"/>
        <LigneBudget>
          <CodRD V="{n:CodRD/@V}"/>
          <Chapitre V="{f:chapitre(.)}"/>
          <Section V="{$chap/@Section}"/>
          <Libelle V="{$chap/@Libelle}"/>
          <MtPrev V="{format-number(sum(current-group()/n:MtPrev/@V/xs:decimal(.)), '0.00')}"/>
        </LigneBudget>
      </xsl:for-each-group>
    </LignesBudget>
  </xsl:template>

</xsl:stylesheet>
