/*
 * Describes one XSL transformation read from the attributes of a XOM element: file path, condition
 * XPath, summary code, label, order, state code and a PC flag. The constructor gives a missing
 * condition and summary code defaults and turns the order attribute into a zero-based presentation
 * index. compareTo sorts by that index alone, while equals and hashCode use every field.
 */
package fr.quanenix.finances.cp.print.utils;

import java.io.File;

import nu.xom.Element;

/**
 * XslToApply, transformation XSL à appliquer, décrite par un élément XML.
 * 
 */
public class XslToApply implements Comparable<Object> {

    /**
     * Fields are package-private and not final; the constructor sets them and the class exposes
     * only getters.
     */
    String filePath;
    String fileName;
    /**
     * Stays 0 when ordre is missing or not an integer, so such entries sort like ordre 1.
     */
    int ordrePresentation = 0;
    String testXPath = null;
    String codeSommaire = null;
    String flagPC = null;
    String libelle = null;
    String ordre = null;
    String codeEtat = null;

    /**
     * The file attribute must be present, since new File(null) throws NullPointerException. Other
     * attributes may be absent and are then null.
     */
    public XslToApply(Element el) {
        this.filePath = el.getAttributeValue("file");
        this.fileName = new File(filePath).getName();
        this.testXPath = el.getAttributeValue("run-if");
        this.flagPC = el.getAttributeValue("PC");
        this.codeSommaire = el.getAttributeValue("codeSommaire");
        this.libelle = el.getAttributeValue("libelle");
        this.ordre = el.getAttributeValue("ordre");
        this.codeEtat = el.getAttributeValue("code-etat");

        // 'true()' is an XPath expression that always evaluates to true, so a missing run-if
        // imposes no condition.
        if (this.testXPath == null) {
            this.testXPath = "true()";
        }
        // Built from ordre and libelle: '3' and 'Recettes' give '3-Recettes'. A missing one
        // appears as the text 'null'.
        if (this.codeSommaire == null) {
            this.codeSommaire = this.ordre + "-" + this.libelle;
        }
        try {
            // Reads ordre again and subtracts one, so '3' gives 2. The catch also covers a missing
            // value, because Integer.parseInt(null) throws NumberFormatException.
            this.ordrePresentation = Integer.parseInt(el.getAttributeValue("ordre")) - 1;
        } catch (NumberFormatException e) {
            // ordre absent ou non numérique : ordre de présentation par défaut
        }
    }

    public String getFilePath() {
        return this.filePath;
    }

    public String getCodeSommaire() {
        return this.codeSommaire;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getFlagPC() {
        return this.flagPC;
    }

    public int getOrdrePresentation() {
        return this.ordrePresentation;
    }

    public String getTestXPath() {
        return this.testXPath;
    }

    public String getLibelle() {
        return this.libelle;
    }

    public String getOrdre() {
        return this.ordre;
    }

    public String getCodeEtat() {
        return this.codeEtat;
    }

    @Override
    public int compareTo(Object o) {
        // The sign follows the presentation index: 2 against 5 gives -3. Any object that is not an
        // XslToApply compares as greater, giving -1.
        if (o instanceof XslToApply) {
            XslToApply ot = (XslToApply) o;
            int other = ot.ordrePresentation;
            return this.ordrePresentation - other;
        }
        return -1;
    }

    /**
     * Compares all nine fields, and a null field matches only null. Two entries with the same
     * order but different files compare as 0 yet are not equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof XslToApply)) return false;
        final XslToApply other = (XslToApply)o;
        if (!other.canEqual((Object)this)) return false;
        if (this.getOrdrePresentation() != other.getOrdrePresentation()) return false;
        final Object this$filePath = this.getFilePath();
        final Object other$filePath = other.getFilePath();
        if (this$filePath == null ? other$filePath != null : !this$filePath.equals(other$filePath)) return false;
        final Object this$fileName = this.getFileName();
        final Object other$fileName = other.getFileName();
        if (this$fileName == null ? other$fileName != null : !this$fileName.equals(other$fileName)) return false;
        final Object this$testXPath = this.getTestXPath();
        final Object other$testXPath = other.getTestXPath();
        if (this$testXPath == null ? other$testXPath != null : !this$testXPath.equals(other$testXPath)) return false;
        final Object this$codeSommaire = this.getCodeSommaire();
        final Object other$codeSommaire = other.getCodeSommaire();
        if (this$codeSommaire == null ? other$codeSommaire != null : !this$codeSommaire.equals(other$codeSommaire)) return false;
        final Object this$flagPC = this.getFlagPC();
        final Object other$flagPC = other.getFlagPC();
        if (this$flagPC == null ? other$flagPC != null : !this$flagPC.equals(other$flagPC)) return false;
        final Object this$libelle = this.getLibelle();
        final Object other$libelle = other.getLibelle();
        if (this$libelle == null ? other$libelle != null : !this$libelle.equals(other$libelle)) return false;
        final Object this$ordre = this.getOrdre();
        final Object other$ordre = other.getOrdre();
        if (this$ordre == null ? other$ordre != null : !this$ordre.equals(other$ordre)) return false;
        final Object this$codeEtat = this.getCodeEtat();
        final Object other$codeEtat = other.getCodeEtat();
        if (this$codeEtat == null ? other$codeEtat != null : !this$codeEtat.equals(other$codeEtat)) return false;
        return true;
    }
    /**
     * equals also checks this from the other side, so a subclass that overrides it can refuse
     * equality with plain XslToApply objects.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof XslToApply;
    }
    @Override
    public int hashCode() {
        // Combines the same fields as equals with multiplier 59, and a null field adds 43, so
        // equal objects always share a hash.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getOrdrePresentation();
        final Object $filePath = this.getFilePath();
        result = result * PRIME + ($filePath == null ? 43 : $filePath.hashCode());
        final Object $fileName = this.getFileName();
        result = result * PRIME + ($fileName == null ? 43 : $fileName.hashCode());
        final Object $testXPath = this.getTestXPath();
        result = result * PRIME + ($testXPath == null ? 43 : $testXPath.hashCode());
        final Object $codeSommaire = this.getCodeSommaire();
        result = result * PRIME + ($codeSommaire == null ? 43 : $codeSommaire.hashCode());
        final Object $flagPC = this.getFlagPC();
        result = result * PRIME + ($flagPC == null ? 43 : $flagPC.hashCode());
        final Object $libelle = this.getLibelle();
        result = result * PRIME + ($libelle == null ? 43 : $libelle.hashCode());
        final Object $ordre = this.getOrdre();
        result = result * PRIME + ($ordre == null ? 43 : $ordre.hashCode());
        final Object $codeEtat = this.getCodeEtat();
        result = result * PRIME + ($codeEtat == null ? 43 : $codeEtat.hashCode());
        return result;
    }
}
