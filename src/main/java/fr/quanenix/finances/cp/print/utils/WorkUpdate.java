/*
 * Declares progress message texts and a callback through which progress is reported: a percentage,
 * feature counts, a level and one message.
 */
package fr.quanenix.finances.cp.print.utils;

/**
 * token de progression
 * 
 */
public interface WorkUpdate {
    public static final String INITIALISATION = "Initialisation de printcomp";
    public static final String PARSING_DOCUMENT = "Lecture du flux";
    public static final String CLEARING_XHTML_DIR = "Nettoyage du répertoire xhtml";
    public static final String COPY_XHTML_DIR = "Copie du répertoire xhtml";
    public static final String LOADING_GRAPHICS_COMPONENTS = "Chargement des composants graphiques";
    
    public static final String FIRST_STEP = "Début du premier passage";
    public static final String MENU_GENERATION = "Génération du Menu";
  
    public static final String CSS_INCLUSION = "Inclusion du css dans le pdf";
    public static final String XSL_ADD = "Ajout des transformations XSL";
    
    /**
     * Holds two %d placeholders for String.format; the values 3 and 12 give '(3/12)'.
     */
    public static final String XSL_APPLY = "Application des transformations XSL (%d/%d)";
    public static final String FIRST_STEP_END = "Finalisation du 1er passage";
    public static final String END = "Fin de la génération du PDF";

    public void updateWorkState(double percentCompleted, int totalNumberOfFeatures, int currentFeatureNumber, int level, String message);  
}
