<?xml version="1.0" encoding="UTF-8"?>
<!--
  Page de garde des anomalies : print-comp la met en tête du PDF quand le budget porte un rapport
  de contrôle (d:DocumentRapport, ajouté par DSC) avec au moins une d:Anomalie. Sortie XHTML ;
  print-comp échappe ensuite tous les '&' de la sortie, elle n'en contient donc aucun.
-->
<xsl:stylesheet version="2.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:n="http://www.minefi.quanenix.fr/cp/demat/docbudgetaire"
    xmlns:d="http://projets.admisource.quanenix.fr/obmevo/namespaces#anomally"
    xmlns="http://www.w3.org/1999/xhtml"
    exclude-result-prefixes="n d">

  <xsl:output method="xml" encoding="UTF-8" indent="yes" omit-xml-declaration="no"/>

  <xsl:template match="/">
    <xsl:variable name="budget" select="/n:DocumentBudgetaire/n:Budget"/>
    <html>
      <head>
        <title>Rapport d'anomalies</title>
        <style type="text/css">
          body { font-family: Helvetica, sans-serif; font-size: 10pt; }
          h1 { font-size: 14pt; color: #a00000; }
          h2 { font-size: 12pt; }
          table { border-collapse: collapse; width: 100%; }
          th, td { border: 1px solid #808080; padding: 3px; text-align: left; }
        </style>
      </head>
      <body>
        <h1>Rapport d'anomalies</h1>
        <p>
          <xsl:value-of select="$budget/n:EnTeteBudget/n:LibelleColl/@V"/> - exercice
          <xsl:value-of select="$budget/n:BlocBudget/n:Exer/@V"/> - nomenclature
          <xsl:value-of select="$budget/n:EnTeteBudget/n:Nomenclature/@V"/>
        </p>
        <xsl:for-each select="/n:DocumentBudgetaire/d:DocumentRapport//d:DonneesRapport//d:Rapport[.//d:Anomalie]">
          <h2><xsl:value-of select="(@libelle, @code)[1]"/> : <xsl:value-of select="count(.//d:Anomalie)"/> anomalie(s)</h2>
          <table>
            <tr><th>Ligne</th><th>Contrôle</th><th>Code</th><th>Message</th></tr>
            <xsl:for-each select=".//d:Anomalie">
              <tr>
                <td><xsl:value-of select="@ligne"/></td>
                <td><xsl:value-of select="@controle"/></td>
                <td><xsl:value-of select="@valeur"/></td>
                <td><xsl:value-of select="normalize-space(.)"/></td>
              </tr>
            </xsl:for-each>
          </table>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
