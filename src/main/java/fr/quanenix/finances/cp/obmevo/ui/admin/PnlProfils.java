/*
 * Swing administration panel where the user picks which update profiles the workstation subscribes
 * to, and which components follow from them. The constructor reads the installed-components file
 * and downloads a component list and a profile list over HTTP. It then keeps only the downloaded
 * profiles that were already installed and merges their components into the selection. The table
 * model, the detail button and the advanced dialog all read and change the shared lists
 * availableProfiles, selectedProfiles and selectedComponents. saveConfiguration writes the current
 * selection back to the same file the constructor read.
 */
package fr.quanenix.finances.cp.obmevo.ui.admin;

import fr.quanenix.finances.cp.utils.PropertiesExpansion;
import fr.quanenix.finances.cp.obmevo.ui.MainWindow;
import fr.quanenix.finances.cp.obmevo.updater.installed.InstalledModel;
import fr.quanenix.finances.cp.obmevo.updater.profils.ComponentModel;
import fr.quanenix.finances.cp.obmevo.updater.profils.ProfilModel;
import fr.quanenix.finances.cp.obmevo.updater.profils.ProfilsModel;
import fr.quanenix.finances.cp.obmevo.updater.ui.DlgComposants;
import fr.quanenix.finances.cp.obmevo.updater.ui.DlgProfilDetail;
import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;
import fr.quanenix.finances.dgfip.obmevo.common.NetAccess;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.jdesktop.swingx.JXTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * JPanel de gestion des profils
 * 
 */
public class PnlProfils extends JPanel implements ParamSaver {

    private static final Logger LOGGER = LoggerFactory.getLogger(PnlProfils.class);
    private JButton selectComponentsBtn;
    private JButton detailBtn;
    private JButton saveBtn;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JXTable jxTableProfils;
    /**
     * Starts as a model over an empty list so that initComponents still has a model to install if
     * the profile download fails; the constructor replaces it on success.
     */
    private ProfilsTableModel pTableModel = new ProfilsTableModel(new ArrayList<ProfilModel>());

    /**
     * Environment key from the application properties, passed unchanged to the advanced component
     * dialog.
     */
    private final String environment;

    /**
     * Same file is read by the constructor and overwritten by saveConfiguration.
     */
    private final String componentFilePath;
    
    /**Profils disponibles**/
    private List<ProfilModel> availableProfiles;

    /**Profils sélectionnés**/
    private ArrayList<ProfilModel> selectedProfiles;

    /**Composants disponibles**/
    private List<ComponentModel> availableComponents;

    /**Composants sélectionnés**/
    private ArrayList<ComponentModel> selectedComponents;
    /**
     * Set by the table selection listener and read by the detail button handler; it stays null
     * until a row has been selected, which is why the detail button starts disabled.
     */
    private ProfilModel currentProfile;

    /** Index de la colonne des abonnements  **/
    private final transient int COL_ABONNEMENT = 0;

    /** Index de la colonne des descriptions **/
    private final transient int COL_DESCRIPTION = 1;

    /** URL de la liste des composants disponibles**/
    private final String OBMEVO_COMPONENT_LIST_URL;

    /**
     * Création du JPanel de gestion des profils.
     * 
     * @param applicationProperties : Propriétés de l'application.
     * 
     */
    public PnlProfils(PropertiesExpansion applicationProperties) {
        // Initialisation des paramètres
        environment = applicationProperties.getProperty("obmevo.maj.config");
        componentFilePath = applicationProperties.getProperty("obmevo.installed.filename");
        try {
            URL url = new URL(applicationProperties.getProperty("obmevo.profils.source"));
            URL componentListUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(),
                    "/" + FilenameUtils.getPath(url.getPath()) + "existing-components.xml");
            OBMEVO_COMPONENT_LIST_URL = componentListUrl.toExternalForm();
        } catch (MalformedURLException e) {
            LOGGER.error(e.getMessage(), e);
            // OBMEVO_COMPONENT_LIST_URL is final, so a malformed source URL has to abort
            // construction; there is no fallback value.
            throw new RuntimeException(e);
        }
        // Lecture du fichier de composants installés
        try {
            // If this read throws, none of the nested steps run and the outer handler only shows a
            // dialog, leaving the lists unset before the widgets are built.
            InstalledModel installedComponentModel = InstalledModel.readFromFile(componentFilePath);
            // Récupération de la liste des composants disponibles
            try {
                // Récupération de la liste des composants installés
                this.selectedComponents = installedComponentModel.getComponents();
                this.availableComponents = getAvailableComponents();
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                JOptionPane.showMessageDialog(this, "Une erreur est apparue lors de la récupération des composants : " + e.getMessage(),
                        "Erreur", JOptionPane.ERROR_MESSAGE);
            }

            // Récupération de la liste des profils
            try {
                // Profiles are loaded from the source URL itself, while components come from the
                // sibling file derived above.
                this.availableProfiles = getAvailableProfiles(applicationProperties.getProperty("obmevo.profils.source"));

                // Récupération des profils installés actuellement
                ArrayList<ProfilModel> installedProfiles = installedComponentModel.getProfils();

                // S'il y a des profils actuellement liés, on récupère la version "enrichie" depuis la liste des profils disponibles.
                this.selectedProfiles = new ArrayList<>();
                // Iterating over the downloaded list, and matching through contains and equals,
                // keeps the full server-side profile objects with their components rather than the
                // stripped ones read from disk. Installed profiles the server no longer lists are
                // dropped from the selection.
                for (ProfilModel pm : this.availableProfiles) {
                    if (installedProfiles.contains(pm))
                        this.selectedProfiles.add(pm);
                }

                // Must be assigned before initComponents, which installs whatever pTableModel
                // holds at that moment; this model wraps the same list that the selection listener
                // indexes.
                this.pTableModel = new ProfilsTableModel(availableProfiles);
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                JOptionPane.showMessageDialog(this, "Une erreur est apparue lors de la récupération des profils : " + e.getMessage(), "Erreur",
                        JOptionPane.ERROR_MESSAGE);
            }

            // Calcul de la liste des composants
            computeComponentsFromProfiles();

        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Une erreur est apparue lors de la lecture des abonnements : " + e.getMessage(), "Erreur",
                    JOptionPane.ERROR_MESSAGE);
        }

        // Creates the widgets; the configuration below dereferences them and therefore has to come
        // after this call.
        initComponents();

        // Registered for String.class, and only the description column reports String from
        // getColumnClass, so only that column gets this renderer.
        this.jxTableProfils.setDefaultRenderer(String.class, new DescCellRenderer(this.pTableModel));
        // Sauvegarde masqué au passage.
        saveBtn.setVisible(false);

        jxTableProfils.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jxTableProfils.setShowGrid(true, false);
        // With sorting off and no filter, view rows equal model rows, which DescCellRenderer
        // relies on when it indexes the profile list directly with the view row.
        jxTableProfils.setSortable(false);
        TableColumnModel columnModel = jxTableProfils.getColumnModel();
        TableColumn col = columnModel.getColumn(this.COL_ABONNEMENT);
        col.setPreferredWidth(80);
        col.setMinWidth(60);
        columnModel = jxTableProfils.getColumnModel();
        col = columnModel.getColumn(this.COL_DESCRIPTION);
        col.setPreferredWidth(250);

        detailBtn.setEnabled(false);

        jxTableProfils.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                int row = jxTableProfils.getSelectedRow();
                if (row >= 0) {
                    // Converts the view row to a model row, which then indexes availableProfiles,
                    // the list backing the table model.
                    int i = jxTableProfils.convertRowIndexToModel(row);
                    currentProfile = PnlProfils.this.availableProfiles.get(i);
                    detailBtn.setEnabled(true);
                } else {
                    detailBtn.setEnabled(false);
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see fr.quanenix.finances.cp.obmevo.ui.admin.ParamSaver#saveConfiguration()
     */
    @Override
    public void saveConfiguration() {

        // Saved profiles keep only id and description; their component lists are not persisted
        // because the components are saved separately in selectedComponents.
        ArrayList<ProfilModel> profileToSave = new ArrayList<>(selectedProfiles.size());
        // Suppression des composants.
        for (ProfilModel pm : selectedProfiles) {
            profileToSave.add(new ProfilModel(pm.getId(), pm.getDescription()));
        }
        // Pairs the current component selection, including any changes made in the advanced
        // dialog, with the stripped profiles.
        InstalledModel im = new InstalledModel(selectedComponents, profileToSave);

        try {
            // Overwrites the file that the constructor read; a failure is logged and shown to the
            // user but not rethrown.
            im.saveInstalledModel(componentFilePath);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            JOptionPane.showMessageDialog(this, "Une erreur est apparue lors de l'enregistrement : " + e.getMessage(),
                    "Erreur", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Initialisation des composants (JPanel) de gestion des profils
     * 
     */
    private void initComponents() {

        jLabel1 = new JLabel();
        selectComponentsBtn = new JButton();
        saveBtn = new JButton();
        jScrollPane1 = new JScrollPane();
        jxTableProfils = new JXTable();
        detailBtn = new JButton();

        // ORing Font.BOLD into the current style keeps any existing style bits, such as italic, on
        // the label.
        jLabel1.setFont(jLabel1.getFont().deriveFont(jLabel1.getFont().getStyle() | Font.BOLD));
        jLabel1.setText("Liste des profils");

        selectComponentsBtn.setText("Avancé");
        selectComponentsBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                selectComponentsBtnActionPerformed();
            }
        });

        saveBtn.setText("Enregistrer");
        saveBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                saveConfiguration();
            }
        });

        // Binds the model assigned in the constructor; a later replacement of pTableModel would
        // not reach the table.
        jxTableProfils.setModel(pTableModel);
        jScrollPane1.setViewportView(jxTableProfils);

        detailBtn.setText("Détails");
        detailBtn.setActionCommand("Détail");
        detailBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonDetailActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally the table and label span the full width, and the button row places advanced
        // and details on the left with a stretchable gap pushing save to the right.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                GroupLayout.Alignment.TRAILING,
                layout.createSequentialGroup().addContainerGap().addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(jScrollPane1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 452, Short.MAX_VALUE)
                                .addComponent(jLabel1, GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup().addComponent(selectComponentsBtn)
                                        .addGap(18, 18, 18).addComponent(this.detailBtn)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 215, Short.MAX_VALUE)
                                        .addComponent(saveBtn)))
                        .addContainerGap()));

        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap()
                .addComponent(jLabel1).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 309, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(selectComponentsBtn)
                        .addComponent(saveBtn).addComponent(this.detailBtn))
                .addGap(26, 26, 26)));
    }

    /**
     * Récupération des profils disponibles.
     * 
     * @param urlLocation .
     * @return : List<ProfilModel> .
     * @throws Exception
     */
    private List<ProfilModel> getAvailableProfiles(String urlLocation) throws Exception {
        // The HTTP client is configured from the main window's environment properties, like the
        // one used for the component list.
        HttpClient client =
                NetAccess.getHttpClient(MainWindow.getInstance().getEnvProperties());
        ProfilsModel pModel = ProfilsModel.loadModel(urlLocation,client);
        return pModel.getProfils();
    }

    /**
     * Récupération des composants disponibles.
     * 
     * @return List<ComponentModel>
     * @throws Exception
     */
    private List<ComponentModel> getAvailableComponents() throws Exception {
        // Parses a document shaped as existing-components containing component elements, each with
        // url and description children. Every entry is built with a null version and true as its
        // last argument.
        List<ComponentModel> availableComponents = new LinkedList<>();

        HttpClient httpclient = NetAccess.getHttpClient(MainWindow.getInstance().getEnvProperties());

        HttpGet httpGet = new HttpGet(OBMEVO_COMPONENT_LIST_URL);
        HttpResponse response = httpclient.execute(httpGet);
        int httpResponseCode = response.getStatusLine().getStatusCode();
        LOGGER.debug("Response code : " + httpResponseCode);
        // Any 2xx status is treated as success; every other status, including redirects the client
        // did not follow, takes the error branch.
        if (httpResponseCode >= 200 && httpResponseCode < 300) {
            // The whole body is buffered in memory before parsing, so the stream given to the
            // parser is independent of the HTTP connection.
            byte[] byteArray = EntityUtils.toByteArray(response.getEntity());
            try (InputStream targetStream = new ByteArrayInputStream(byteArray)) {
                DocumentBuilderFactory domFactory = FactoryProvider.getDocumentBuilderFactory();
                DocumentBuilder domBuilder = domFactory.newDocumentBuilder();

                Document doc = domBuilder.parse(targetStream);

                XPath xpath = FactoryProvider.getXPathFactory().newXPath();
                NodeList nl = (NodeList) xpath.evaluate("/existing-components/component", doc, XPathConstants.NODESET);

                for (int i = 0; i < nl.getLength(); i++) {
                    Element el = (Element) nl.item(i);
                    // Takes the first matching descendant; if a component lacks url or
                    // description, item(0) returns null and the resulting NullPointerException
                    // propagates to the constructor's handler.
                    String url = el.getElementsByTagName("url").item(0).getTextContent();
                    String description = el.getElementsByTagName("description").item(0).getTextContent();
                    String version = null;
                    availableComponents.add(new ComponentModel(url, version, description, true));
                }
            }

        } else {
            // Consuming the entity releases the connection before the exception is thrown.
            EntityUtils.consume(response.getEntity());
            throw new Exception("Le serveur a renvoyé le code " + httpResponseCode + " lors de l'ouverture de l'url " + OBMEVO_COMPONENT_LIST_URL);
        }
        return availableComponents;
    }

    /**
     * Action sur le bouton selectComponentsBtn
     * 
     */
    private void selectComponentsBtnActionPerformed() {

        // The dialog is modal (true), so setVisible below blocks until the user closes it, and
        // only then is the selection read back.
        DlgComposants dlgComposants = new DlgComposants(MainWindow.getInstance(), true, environment, this.selectedComponents,
                this.availableComponents);

        dlgComposants.setVisible(true);

        List<ComponentModel> selectedComponents = dlgComposants.getSelectedComponents();
        // Copied into a new ArrayList so the panel owns its selection list, independent of the
        // list the dialog returns.
        this.selectedComponents = new ArrayList<>(selectedComponents);

    }

    /**
     * Action sur le bouton détail
     * 
     * @param evt
     */
    private void jButtonDetailActionPerformed(ActionEvent evt) {

        // currentProfile is non-null here because the button is enabled only once the selection
        // listener has stored a row.
        DlgProfilDetail nd = new DlgProfilDetail(MainWindow.getInstance(), this.currentProfile);
        nd.setTitle("Détail du profil");
        nd.setLocationRelativeTo(MainWindow.getInstance());
        nd.setVisible(true);
    }

    /**
     * Calcul de la liste des composants à installer depuis la liste des profils installés
     * 
     */
    private void computeComponentsFromProfiles() {

        // For each subscribed, non-required profile, editable components equal to one of the
        // profile's components are removed, and then every profile component not already selected
        // is appended. Example: selection [A editable, B not editable] and profile components [A2,
        // B2, C], where A2 equals A and B2 equals B. A is removed, A2 is added, B2 is skipped
        // because B remains, and C is added, giving [B, A2, C]. Required profiles are skipped
        // entirely.
        for (ProfilModel pm : selectedProfiles) {
            if (!pm.isRequired()) {
                ArrayList<ComponentModel> profilComponents = pm.getComponents();
                Iterator<ComponentModel> it = this.selectedComponents.iterator();
                while (it.hasNext()) {
                    ComponentModel cm = it.next();
                    if (profilComponents.contains(cm) && cm.isEditable())
                        it.remove();
                }

                for (ComponentModel cm : profilComponents) {
                    if (!this.selectedComponents.contains(cm)) {
                        this.selectedComponents.add(cm);
                    }
                }
            }
        }
    }

    /**
     * Modèle de tableau pour la gestion des profils
     * 
     * 
     */
    private class ProfilsTableModel extends AbstractTableModel {

        /**
         * Order must match COL_ABONNEMENT (0) and COL_DESCRIPTION (1).
         */
        private String[] COLUMN_NAMES = new String[] { "abonnement", "description" };

        private List<ProfilModel> profils;

        /**
         * Constructeur du modèle.
         * 
         */
        public ProfilsTableModel(List<ProfilModel> profilList) {
            this.profils = profilList;
        }

        public List<ProfilModel> getProfils() {
            return profils;
        }

        /**
         * Récupération du nombre de lignes.
         * 
         * @return : int
         */
        @Override
        public int getRowCount() {
            return profils.size();
        }

        /**
         * Récupération du nombre de colonnes.
         * 
         * @return : int
         */
        @Override
        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        /**
         * Récupération de la valeur dans la cellule
         * 
         * @param rowIndex : Index de ligne
         * @param columnIndex : index de colonne
         * @return : Object
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            ProfilModel profilModel = this.profils.get(rowIndex);
            // The checkbox state is not stored; it is recomputed on each call from membership in
            // selectedProfiles.
            if (columnIndex == COL_ABONNEMENT) {
                return selectedProfiles.contains(profilModel);
            } else if (columnIndex == COL_DESCRIPTION) {
                return profilModel.getDescription();
            } else {
                throw new RuntimeException("Unknow column");
            }
        }

        /**
         * Si l'on clique sur une cellule
         * 
         * @param aValue
         * @param rowIndex
         * @param columnIndex
         */
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            ProfilModel profilModel = this.profils.get(rowIndex);
            // Only the checkbox column reacts; edits to other columns are ignored.
            if (columnIndex == COL_ABONNEMENT) {
                // Unchecking removes the profile together with every equal component, editable or
                // not. The recomputation below then re-adds the components of the remaining
                // subscribed profiles, so a component shared with another selected profile comes
                // back.
                if (selectedProfiles.contains(profilModel)) {
                    selectedProfiles.remove(profilModel);
                    selectedComponents.removeAll(profilModel.getComponents());
                } else {
                    // Checking only records the profile; its components are merged into the
                    // selection by the recomputation that follows.
                    selectedProfiles.add(profilModel);
                }
                computeComponentsFromProfiles();
            }
        }

        /**
         * Champ est-il éditable ?
         * 
         * @param rowIndex
         * @param columnIndex
         * @return : boolean
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            ProfilModel profilModel = this.profils.get(rowIndex);
            // Only the checkbox column is editable, and never for required profiles, so their
            // subscription cannot be toggled from the table.
            return columnIndex == COL_ABONNEMENT && !profilModel.isRequired();
        }

        /**
         * Type de colonne.
         * 
         * @param columnIndex
         * @return : Class<?>
         */
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
            case COL_ABONNEMENT:
                return Boolean.class;
            case COL_DESCRIPTION:
                return String.class;
            }
            // Falls back to the AbstractTableModel default for any index outside the two known
            // columns.
            return super.getColumnClass(columnIndex);
        }

        /**
         * Récupération du nom de colonne
         * 
         * @param column
         * @return : String
         */
        @Override
        public String getColumnName(int column) {
            // An index outside the two names throws ArrayIndexOutOfBoundsException.
            return COLUMN_NAMES[column];
        }

    }

    /**
     * Classe permettant d'afficher en italique 
     * les profils qui ne sont pas sélectionnables (abonnements requis)
     * 
     */
    private class DescCellRenderer extends DefaultTableCellRenderer {

        /**
         * Holds the same table model the table uses, so rows map to the profile list it wraps.
         */
        private final ProfilsTableModel model;

        public DescCellRenderer(ProfilsTableModel model) {
            this.model = model;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The superclass call resets the font from the table on each call, so the font changed
            // below does not leak into other cells that reuse this renderer component.
            Component renderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (column == PnlProfils.this.COL_DESCRIPTION) {
                ProfilModel pm;
                // Uses the view row as a model index; this is valid only because sorting is
                // disabled in the constructor.
                pm = this.model.getProfils().get(row);
                if (pm.isRequired()) {
                    Font oldFont = renderer.getFont();
                    // Required profiles are shown in bold italic, not just italic.
                    Font newFont = oldFont.deriveFont(Font.BOLD | Font.ITALIC);
                    renderer.setFont(newFont);
                }
            }
            return renderer;
        }
    }

}
