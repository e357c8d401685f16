package fr.quanenix.finances.cp.obmevo.plugin.generatorPesPjs;

/**
 * Keys for the wizard data map. The idpost to libellecodbudg values are also keys in the user
 * properties file, so changing one makes values saved by earlier runs unreachable.
 */
public interface Constants {

    /* Constantes pour les propriétés du wizard */
    public static final String PROPERTY_NAME_ID_POST = "idpost";
    public static final String PROPERTY_NAME_ID_COLL = "idcoll";

    public static final String PROPERTY_NAME_CODE_COLL = "codcoll";
    public static final String PROPERTY_NAME_CODE_BUDG = "codbudg";
    public static final String PROPERTY_NAME_LIBELLE = "libellecodbudg";
    public static final String PROPERTY_NAME_FINESS = "finess";
    /* ----------------------- */
    public static final String PROPERTY_NAME_PJS = "pjs"; // => nom de la liste des pjs (Vector)
    public static final String PROPERTY_NAME_PJ_EN_COURS = "pjEnCours"; // => nom de l'objet PJ en cours d'édition
    /* ----------------------- */
    public static final String PROPERTY_NAME_TABLE_MODEL_PJ = "TableModelPJ"; // => Table model pour la table PJ
    public static final String PROPERTY_NAME_TABLE_MODEL_REFS = "TableModelRefs"; // => Table model pour la table RefCompta associée à la PJ en cours d'édition
    /* ----------------------- */
    /* => Constantes utilisées dans les fonctions "allowNext" lorsqu'on crée une nouvelle PJ */
    public static final String PROPERTY_NAME_MAKE_NEW_PJ = "makeNewPj";  // BOOLEAN => si une nouvelle pj est en cours de création.
    public static final String PROPERTY_NAME_MAKE_NEW_PJ_COMPONENT = "newPjComponent"; // STRING  => contient nom composantPesPj 'parent' si PjAppli
    /* ----------------------- */

    public static final String DATE_FORMAT_PJ_ID_UNIQUE = "yyyyMMddHHmmss";

    /**
     * Names identifying the three wizard panels.
     */
    public static final String PANEL_NAME_ACCUEIL = "PanelPesPJAccueil";
    public static final String PANEL_NAME_PJ = "PanelPesPJPiecesJustificatives";
    public static final String PANEL_NAME_REF_COMPTA = "PanelPesPJReferencesComptables";

    public static final String PROPERTY_NAME_PATH_FILE_TO_GENERATE = "fileToGenerate";
}
