/*
 * Shared state for the attachment generator: a lazily created singleton holding the list of PJ
 * entries, the instructions panel and the user options loaded from a properties file in the user's
 * home directory. The constructor sets up the status reporter, the file path and the empty list,
 * then loads the properties. Callers then add entries with addPJ, usually after checking
 * pjNotExist. saveProperties writes the options back to the same file, and durationToString
 * formats elapsed times in French units.
 */
package fr.quanenix.finances.cp.obmevo.plugin.generatorPesPjs;

import fr.quanenix.finances.cp.utils.PropertiesExpansion;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.netbeans.spi.wizard.Wizard;

public class ActionsPesPj {
    
    private static final String USER_HOME_KEY = "user.home";
    /**
     * This is resolved once during class initialisation. If a SecurityManager forbids reading the
     * property, it ends up null.
     */
    public static final String USER_HOME = getSystemProperty(
            USER_HOME_KEY);
    
    private Wizard wizard = null;
    
    /* ----------------------- */
    /* property : nom du fichier => utilisé pour sauvegarde options utilisateur */
    /* Ce fichier se trouve dans le dossier utilisateur (user home) */
    /* ----------------------- */
    private static final String FILENAME_PROPERTIES = "obmevo-pj-generator.properties";
    

    public static final String PROPERTY_NAME_LAST_DIR = "last.directory";
    
    private PropertiesExpansion properties = new PropertiesExpansion();
    
    /**
     * This is static but assigned in the constructor, so it is only set once getInstance has run.
     */
    private static File fileProperties = null;
    
    /**
     * Liste de PJ
     */
    private Vector<PJ> vPjs = null;
    
    /**
     * Instructions d'utilisation
     */
    private InstructionsPesPJ instructions = null;
    
    private static ActionsPesPj _instance = null;
    
    static Logger logger = Logger.getLogger(ActionsPesPj.class);
    
    private Frame parentWindow;
    protected JFileChooser fc;
    
   
    /**
     * Reports status as modal JOptionPane dialogs. info, warning and error map to the PLAIN,
     * WARNING and ERROR message types.
     */
    private class OptionsPaneStatusReporter 
    implements IStatusReporter {

        OptionsPaneStatusReporter() {
        }

        public void info(String statusMessage, String title) {
            show(statusMessage, title, JOptionPane.PLAIN_MESSAGE);
        }

        public void warning(String statusMessage, String title) {
            show(statusMessage, title, JOptionPane.WARNING_MESSAGE);
        }

        public void error(String statusMessage, String title) {
            show(statusMessage, title, JOptionPane.ERROR_MESSAGE);
        }

        private void show(String statusMessage, String title, int sever) {
            JOptionPane.showMessageDialog(parentWindow, statusMessage, title, sever);
        }
    }
    
    private OptionsPaneStatusReporter statusReporter = null;
    
    private ActionsPesPj() {
        // The constructor registers itself as the singleton, so getInstance returns this object
        // even before the constructor finishes.
        _instance = this;
        statusReporter = new OptionsPaneStatusReporter();
        fileProperties = new File(System.getProperty("user.home"), FILENAME_PROPERTIES);
        vPjs = new Vector<PJ>();
        initProperties();
    }

    private static String getSystemProperty(String property) {
        try {
            return System.getProperty(property);
        } catch (SecurityException ex) {
            // we are not allowed to look at this property
            System.err.println("Caught a SecurityException reading the system " 
                    + "property '" + property 
                    + "'; the SystemUtils property value will default to null.");
            return null;
        }
    }
    
    /**
     * Creates the single instance on the first call and returns that same object afterwards.
     */
    public static ActionsPesPj getInstance() {
        if (_instance == null) {
            _instance = new ActionsPesPj();
        }
        return _instance;
    }
    
    public PropertiesExpansion getProperties() {
        return properties;
    }
    
    private void initProperties() {
        try {
            // An empty file is created when none exists, so a first run loads no properties, and
            // later saves have a file to write to.
            if (! fileProperties.exists()) {
                fileProperties.createNewFile();
            } 
            System.out.println("Fichier de propriétés : " + fileProperties.getAbsolutePath());
            
            FileInputStream fisProperties = new FileInputStream(fileProperties);
            try {
                properties.load(fisProperties);
            } finally {
                fisProperties.close();
            }
        } catch (IOException e) {
            logger.debug("Problème lors de l'initialisation des propriétés " 
            		+ "à partir du fichier : " + fileProperties.getAbsolutePath());
        }
    }
    
    /**
     * Rewrites the whole file with the current properties. Any exception is swallowed after a
     * debug log, so the caller cannot tell whether the save succeeded.
     */
    public void saveProperties() {
        try {
            FileOutputStream fosProperties = new FileOutputStream(fileProperties);
            try {
                _instance.getProperties().store(fosProperties, null);
                fosProperties.flush();
            } finally {
                fosProperties.close();
            }
        } catch (Exception e) {
            logger.debug("Problème lors de la sauvegarde des propriétés");
        }
    }
    
    /**
     * Breaks a duration down greedily into years (365 days), days, hours, minutes, seconds and
     * milliseconds, skipping units that are zero. For example, 90061001 gives "1 Jour 1 Heure 1
     * Minute 1 Seconde 1 ms", 0 gives "0 ms" and null gives null.
     */
    public static String durationToString(Long ms) {
        if (ms == null) return null;

        StringBuffer sb = new StringBuffer();
        if (ms >= (365 * 24 * 60 * 60 * 1000l)) {
            long years = ms / (365 * 24 * 60 * 60 * 1000l);
            ms = ms % (365 * 24 * 60 * 60 * 1000l);
            sb.append(years);
            sb.append(" An" + ((years > 1) ? "s" : ""));
        }
        if (ms >= (24 * 60 * 60 * 1000l)) {
            long days = ms / (24 * 60 * 60 * 1000l);
            ms = ms % (24 * 60 * 60 * 1000l);
            sb.append((sb.length() > 0) ? " " : "");
            sb.append(days);
            sb.append(" Jour" + ((days > 1) ? "s" : ""));
        }
        if (ms >= (60 * 60 * 1000l)) {
            long hours = ms / (60 * 60 * 1000l);
            ms = ms % (60 * 60 * 1000l);
            sb.append((sb.length() > 0) ? " " : "");
            sb.append(hours);
            sb.append(" Heure" + ((hours > 1) ? "s" : ""));
        }
        if (ms >= (60 * 1000l)) {
            long minutes = ms / (60 * 1000l);
            ms = ms % (60 * 1000l);
            sb.append((sb.length() > 0) ? " " : "");
            sb.append(minutes);
            sb.append(" Minute" + ((minutes > 1) ? "s" : ""));
        }
        if (ms >= (1000l)) {
            long secondes = ms / 1000l;
            ms = ms % 1000l;
            sb.append((sb.length() > 0) ? " " : "");
            sb.append(secondes);
            sb.append(" Seconde" + ((secondes > 1) ? "s" : ""));
        }
        // Milliseconds are shown when some remain, or when nothing else was written, so a zero
        // duration still produces "0 ms".
        if (ms > 0 || sb.length() < 1) {
            sb.append((sb.length() > 0) ? " " : "");
            sb.append((ms + " ms"));
        }
        return sb.toString();
      }
    
    
    
    /**
     * 
     *  Ajout de PJ à la liste
     *
     */
    public void addPJ(File file, String type, String nom, String id, String description) {
        // Note the argument order: addPJ receives (file, type, nom, id, description) but PJ's
        // constructor takes (file, id, nom, type, description). Each new entry starts with an
        // empty reference vector, so addReferenceComptable works on it immediately. Duplicates are
        // not checked here.
        vPjs.add(new PJ(file, id, nom, type, description, new Vector<RefCompta>()));
    }
    
    
    /**
     * 
     *  Permet de savoir si une pièce justificative existe
     *
     */
    public boolean pjNotExist(File f, String type) {
        boolean not = true;
        for(PJ pj : vPjs) {
            if (pj.getPjFile().getAbsolutePath().equalsIgnoreCase(f.getAbsolutePath())
                    && pj.getTypePJ().equalsIgnoreCase(type)) {
                not = false;
                break;
            }
        }
        return not;
    }

    /**
     * This returns the live vector, so changes made by the caller affect the shared list.
     */
    public Vector<PJ> getvPjs() {
        return vPjs;
    }
    
    public void setInstructionsPesPj(InstructionsPesPJ ippj) {
        this.instructions = ippj;
    }

    public InstructionsPesPJ getInstructionsPesPj() {
        return instructions;
    }
}
