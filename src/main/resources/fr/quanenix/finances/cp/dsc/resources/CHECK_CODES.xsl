<?xml version="1.0" encoding="UTF-8"?>
<!--
  Contrôle des codes des lignes budgétaires saisies (celles sans @calculated) par rapport au plan de
  comptes $nomenclature (libellePlanCompte.xml : Nature/Chapitres/Chapitre, Nature/Comptes/Compte
  @Code @DR @RR, Fonction/RefFonc @Code). Une anomalie par code en défaut :
   - NATURE_INCONNUE : le compte nature n'est pas dans le plan ;
   - NATURE_SENS     : le compte n'a pas de chapitre pour le sens (DR en dépense, RR en recette) ;
   - FONCTION_INCONNUE : la fonction n'est pas dans le plan.
  Le résultat est le rapport de contrôle, ajouté au budget calculé et écrit dans le fichier
  de l'option target-ctrl-file.
-->
<xsl:stylesheet version="2.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:n="http://www.minefi.quanenix.fr/cp/demat/docbudgetaire"
    xmlns:d="http://projets.admisource.quanenix.fr/obmevo/namespaces#anomally"
    exclude-result-prefixes="n">

  <xsl:param name="nomenclature"/>

  <xsl:key name="compte" match="Compte" use="@Code"/>
  <xsl:key name="fonction" match="RefFonc" use="@Code"/>

  <xsl:template match="/">
    <xsl:variable name="lignes" select="/n:DocumentBudgetaire/n:Budget/n:LigneBudget[not(@calculated)]"/>
    <xsl:variable name="anomalies" as="element(d:Anomalie)*">
      <xsl:for-each select="$lignes">
        <xsl:variable name="num" select="position()"/>
        <xsl:variable name="sens" select="string(n:CodRD/@V)"/>
        <xsl:variable name="nature" select="string(n:Nature/@V)"/>
        <xsl:variable name="compte" select="key('compte', $nature, $nomenclature)[1]"/>
        <xsl:choose>
          <xsl:when test="empty($compte)">
            <d:Anomalie ligne="{$num}" controle="NATURE_INCONNUE" valeur="{$nature}">Ligne <xsl:value-of select="$num"/> (<xsl:value-of select="$sens"/>) : le compte nature <xsl:value-of select="$nature"/> n'existe pas dans la nomenclature.</d:Anomalie>
          </xsl:when>
          <xsl:when test="($sens = 'D' and not(string($compte/@DR))) or ($sens = 'R' and not(string($compte/@RR)))">
            <d:Anomalie ligne="{$num}" controle="NATURE_SENS" valeur="{$nature}">Ligne <xsl:value-of select="$num"/> (<xsl:value-of select="$sens"/>) : le compte nature <xsl:value-of select="$nature"/> n'a pas de chapitre pour ce sens.</d:Anomalie>
          </xsl:when>
        </xsl:choose>
        <xsl:if test="n:Fonction and empty(key('fonction', string(n:Fonction/@V), $nomenclature))">
          <d:Anomalie ligne="{$num}" controle="FONCTION_INCONNUE" valeur="{n:Fonction/@V}">Ligne <xsl:value-of select="$num"/> (<xsl:value-of select="$sens"/>) : la fonction <xsl:value-of select="n:Fonction/@V"/> n'existe pas dans la nomenclature.</d:Anomalie>
        </xsl:if>
      </xsl:for-each>
    </xsl:variable>
    <d:DocumentRapport>
      <d:EnTeteRapport>
        <d:Controle V="CHECK_CODES"/>
        <d:Nomenclature V="{/n:DocumentBudgetaire/n:Budget/n:EnTeteBudget/n:Nomenclature/@V}"/>
        <d:NbLignes V="{count($lignes)}"/>
        <d:NbAnomalies V="{count($anomalies)}"/>
      </d:EnTeteRapport>
      <d:DonneesRapport>
        <d:Rapport code="CHECK_CODES" libelle="Contrôle des codes nature et fonction">
          <xsl:sequence select="$anomalies"/>
        </d:Rapport>
      </d:DonneesRapport>
    </d:DocumentRapport>
  </xsl:template>

</xsl:stylesheet>
