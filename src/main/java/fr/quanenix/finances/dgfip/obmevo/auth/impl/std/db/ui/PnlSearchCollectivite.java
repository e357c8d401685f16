/*
 * Searches collectivities by identifier nature, code and label, and shows the results in a
 * sortable table one page of PAGE_SIZE rows at a time. A search stores its criteria in the last*
 * fields, and the four paging buttons replay those stored criteria with a new page number, so the
 * text fields can change without affecting paging until Chercher is pressed again. Each query's
 * rows replace the table model's data, and the button states and the "n / m" label are rebuilt
 * from currentPage and lastPage. getSelectedData lets the owner read the rows the user selected,
 * mapped back through the table's sorting.
 */
package fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.ui;

import fr.quanenix.finances.dgfip.utils.Pair;
import fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.DataHelper;
import fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.DataHelper.CollectiviteLib;
import fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.DataHelper.CollectiviteResponse;
import fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.ui.DlgCollectivitesUtilisateur.TableCollectivitesModel;

import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.jdesktop.swingx.JXTable;

public class PnlSearchCollectivite extends JPanel {

    /**
     * Rows per page; it drives both the size of each query and the page count.
     */
    private static final int PAGE_SIZE = 100;
    
    /**
     * Criteria of the last search, replayed unchanged by every paging button.
     */
    private String                              lastNatId;
    /**
     * Code criterion of the last search, null when the field was empty.
     */
    private String                              lastCode;
    /**
     * Label criterion of the last search, null when the field was empty.
     */
    private String                              lastLibelle;
    /**
     * Zero-based page now shown; the label shows it plus one.
     */
    private int                                 currentPage;
    /**
     * Total match count reported by the most recent query.
     */
    private int                                 foundRecords = 0;
    /**
     * Zero-based index of the final page, computed when a search is run.
     */
    private int                                 lastPage;
    /**
     * Table model whose data is replaced on each query; it starts empty.
     */
    private TableCollectivitesModel             model = new TableCollectivitesModel(new ArrayList<CollectiviteLib>());
    /**
     * Rebuilt on every getSelectedData call.
     */
    private ArrayList<CollectiviteLib>          selectedCollectivites;
    /**
     * Combo entries; the "*" entry goes first so "Tous" is the default choice.
     */
    private Vector<Pair>                        natIds = new Vector<Pair>();
    
    /** Creates new form PnlSearchCollectivite */
    public PnlSearchCollectivite() {
        // natIds must be filled before initComponents, because the combo box is built on this
        // Vector.
        natIds.add(new Pair("*", "Tous"));
        // The remaining choices follow the key order of the naturesIdentifiants map.
        for ( String key : DlgCollectivitesUtilisateur.naturesIdentifiants.keySet())
            natIds.add(new Pair(key, DlgCollectivitesUtilisateur.naturesIdentifiants.get(key)));
        initComponents();
    }

    /**
     * Builds a new list from the selected table rows, empty when none are selected.
     */
    public ArrayList<CollectiviteLib> getSelectedData() {
        selectedCollectivites = new ArrayList<CollectiviteLib>();
        int[] rows = tblCollectivite.getSelectedRows();
        for ( int i : rows) {
            // JXTable can sort the view, so each view row is converted to its model row; without
            // this, the list could name the wrong collectivity after sorting.
            CollectiviteLib coll = model.getElementAt(tblCollectivite.convertRowIndexToModel(i));
            selectedCollectivites.add(coll);
        }
        
        return selectedCollectivites;
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        lblNatId = new javax.swing.JLabel();
        lblId = new javax.swing.JLabel();
        lblLib = new javax.swing.JLabel();
        dfLib = new javax.swing.JTextField();
        dfId = new javax.swing.JTextField();
        // The combo box is built on natIds, which the constructor has already filled.
        cbxNatIds = new javax.swing.JComboBox<Pair>(natIds);
        pbSearch = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        tblCollectivite = new JXTable();
        jPanel2 = new javax.swing.JPanel();
        pbFirstPage = new javax.swing.JButton();
        pbPreviousPage = new javax.swing.JButton();
        lblPages = new javax.swing.JLabel();
        pbNextPage = new javax.swing.JButton();
        pbLastPage = new javax.swing.JButton();

        jPanel1.setBorder(BorderFactory.createTitledBorder("Critères"));

        lblNatId.setText("Nature Identifiant");

        lblId.setText("Identifiant");

        lblLib.setText("Libellé");

        pbSearch.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fr/quanenix/finances/cp/obmevo/ui/resources/search.png"))); // NOI18N
        pbSearch.setToolTipText("Chercher");
        pbSearch.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pbSearchActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(lblNatId)
                    .add(lblId)
                    .add(lblLib))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(cbxNatIds, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED, 90, Short.MAX_VALUE)
                        .add(pbSearch, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE))
                    .add(dfId, GroupLayout.DEFAULT_SIZE, 233, Short.MAX_VALUE)
                    .add(2, dfLib, GroupLayout.DEFAULT_SIZE, 233, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblNatId)
                    .add(cbxNatIds, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(pbSearch))
                .add(7, 7, 7)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblId)
                    .add(dfId, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblLib)
                    .add(dfLib, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
        );

        // The table takes the shared model, so setData in the handlers changes what it displays.
        tblCollectivite.setModel(model);
        tblCollectivite.setColumnControlVisible(true);
        jScrollPane1.setViewportView(tblCollectivite);

        jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 0, 0));

        pbFirstPage.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fr/quanenix/finances/cp/obmevo/ui/resources/page-first.png"))); // NOI18N
        pbFirstPage.setToolTipText("Première page");
        // All four paging buttons start disabled until a search returns more than one page.
        pbFirstPage.setEnabled(false);
        pbFirstPage.setMargin(new java.awt.Insets(2, 0, 2, 0));
        pbFirstPage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pbFirstPageActionPerformed(evt);
            }
        });
        jPanel2.add(pbFirstPage);

        pbPreviousPage.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fr/quanenix/finances/cp/obmevo/ui/resources/page-previous.png"))); // NOI18N
        pbPreviousPage.setToolTipText("Page précédente");
        pbPreviousPage.setEnabled(false);
        pbPreviousPage.setMargin(new java.awt.Insets(2, 0, 2, 0));
        pbPreviousPage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pbPreviousPageActionPerformed(evt);
            }
        });
        jPanel2.add(pbPreviousPage);

        // Shows "0 / 0" until the first search; after that updatePageDisplay writes the label.
        lblPages.setText("0 / 0");
        jPanel2.add(lblPages);

        pbNextPage.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fr/quanenix/finances/cp/obmevo/ui/resources/page-next.png"))); // NOI18N
        pbNextPage.setToolTipText("Page suivante");
        pbNextPage.setEnabled(false);
        pbNextPage.setMargin(new java.awt.Insets(2, 0, 2, 0));
        pbNextPage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pbNextPageActionPerformed(evt);
            }
        });
        jPanel2.add(pbNextPage);

        pbLastPage.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fr/quanenix/finances/cp/obmevo/ui/resources/page-last.png"))); // NOI18N
        pbLastPage.setToolTipText("Dernière page");
        pbLastPage.setEnabled(false);
        pbLastPage.setMargin(new java.awt.Insets(2, 0, 2, 0));
        pbLastPage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pbLastPageActionPerformed(evt);
            }
        });
        jPanel2.add(pbLastPage);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Stacks the criteria panel, the scrolling table and the centred paging bar from top to
        // bottom.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(GroupLayout.LEADING, jScrollPane1, GroupLayout.DEFAULT_SIZE, 389, Short.MAX_VALUE)
                            .add(GroupLayout.LEADING, jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 174, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
    }//GEN-END:initComponents

    /**
     * Stores the criteria, fetches page 0 and resets paging from the match count.
     */
    private void pbSearchActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_pbSearchActionPerformed
        // The key of the chosen Pair is sent, so "Tous" is sent as "*".
        lastNatId = ((Pair)cbxNatIds.getSelectedItem()).key;
        // An empty field is sent as null rather than as an empty string.
        lastCode = dfId.getText().length() > 0 ? dfId.getText() : null;
        lastLibelle = dfLib.getText().length() > 0 ? dfLib.getText() : null;
        
        CollectiviteResponse resp = DataHelper.searchCollectivites(lastNatId, lastCode, lastLibelle, 0, PAGE_SIZE);
        model.setData(resp.getData());
        foundRecords = resp.getFoundRecords();
        pbFirstPage.setEnabled(false);
        pbPreviousPage.setEnabled(false);
        // Next and Last open only past one page: 100 matches leave them disabled, 101 enable them.
        pbNextPage.setEnabled(resp.getFoundRecords() > PAGE_SIZE);
        pbLastPage.setEnabled(resp.getFoundRecords() > PAGE_SIZE);
        currentPage = 0;
        // Integer division gives the last page: 250 matches give 249 / 100 = 2, shown as "1 / 3";
        // 0 matches give -1 / 100 = 0 under Java's truncation, shown as "1 / 1".
        lastPage = (foundRecords - 1) / PAGE_SIZE;
        updatePageDisplay();
    }//GEN-LAST:event_pbSearchActionPerformed

    private void updatePageDisplay() {
        // Converts zero-based counters to one-based display, for example page 2 of 0..2 as "3 /
        // 3".
        lblPages.setText( (currentPage + 1)  + " / " + (lastPage + 1));
    }
    /**
     * Reloads page 0 with the stored criteria; lastPage is not recomputed, so the label keeps the
     * page count from the last search.
     */
    private void pbFirstPageActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_pbFirstPageActionPerformed
        CollectiviteResponse resp = DataHelper.searchCollectivites(lastNatId, lastCode, lastLibelle, 0, PAGE_SIZE);
        model.setData(resp.getData());
        foundRecords = resp.getFoundRecords();
        pbFirstPage.setEnabled(false);
        pbPreviousPage.setEnabled(false);
        pbNextPage.setEnabled( resp.getFoundRecords() > PAGE_SIZE);
        pbLastPage.setEnabled(resp.getFoundRecords() > PAGE_SIZE);
        currentPage = 0;
        updatePageDisplay();
    }//GEN-LAST:event_pbFirstPageActionPerformed

    private void pbPreviousPageActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_pbPreviousPageActionPerformed
        // The pre-decrement updates currentPage before the query runs, so the field and the
        // requested page stay equal.
        CollectiviteResponse resp = DataHelper.searchCollectivites(lastNatId, lastCode, lastLibelle, --currentPage, PAGE_SIZE);
        model.setData(resp.getData());
        foundRecords = resp.getFoundRecords();
        // Button states come from the new page, for example page 0 disables First and Previous.
        pbFirstPage.setEnabled(currentPage > 0);
        pbPreviousPage.setEnabled(currentPage > 0);
        pbNextPage.setEnabled( lastPage > currentPage);
        pbLastPage.setEnabled(lastPage > currentPage);
        updatePageDisplay();
    }//GEN-LAST:event_pbPreviousPageActionPerformed

    private void pbNextPageActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_pbNextPageActionPerformed
        // The pre-increment moves currentPage first, so page 1 of 0..2 asks for page 2.
        CollectiviteResponse resp = DataHelper.searchCollectivites(lastNatId, lastCode, lastLibelle, ++currentPage, PAGE_SIZE);
        model.setData(resp.getData());
        foundRecords = resp.getFoundRecords();
        pbFirstPage.setEnabled(currentPage > 0);
        pbPreviousPage.setEnabled(currentPage > 0);
        // On the final page lastPage equals currentPage, so Next and Last become disabled.
        pbNextPage.setEnabled( lastPage > currentPage);
        pbLastPage.setEnabled(lastPage > currentPage);
        updatePageDisplay();
    }//GEN-LAST:event_pbNextPageActionPerformed

    private void pbLastPageActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_pbLastPageActionPerformed
        // The assignment inside the argument sets currentPage to lastPage and passes that value as
        // the page to load.
        CollectiviteResponse resp = DataHelper.searchCollectivites(lastNatId, lastCode, lastLibelle, currentPage = lastPage, PAGE_SIZE);
        model.setData(resp.getData());
        foundRecords = resp.getFoundRecords();
        pbFirstPage.setEnabled(currentPage > 0);
        pbPreviousPage.setEnabled(currentPage > 0);
        // After this jump lastPage > currentPage is false, so Next and Last are always disabled
        // here.
        pbNextPage.setEnabled( lastPage > currentPage);
        pbLastPage.setEnabled(lastPage > currentPage);
        updatePageDisplay();
    }//GEN-LAST:event_pbLastPageActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JComboBox<Pair>     cbxNatIds;
    private javax.swing.JTextField          dfId;
    private javax.swing.JTextField          dfLib;
    private javax.swing.JPanel              jPanel1;
    private javax.swing.JPanel              jPanel2;
    private javax.swing.JScrollPane         jScrollPane1;
    private javax.swing.JLabel              lblId;
    private javax.swing.JLabel              lblLib;
    private javax.swing.JLabel              lblNatId;
    private javax.swing.JLabel              lblPages;
    private javax.swing.JButton             pbFirstPage;
    private javax.swing.JButton             pbLastPage;
    private javax.swing.JButton             pbNextPage;
    private javax.swing.JButton             pbPreviousPage;
    private javax.swing.JButton             pbSearch;
    /**
     * A JXTable rather than a plain JTable, giving sorting and the column control enabled in
     * initComponents.
     */
    private JXTable                         tblCollectivite;
    // End of variables declaration//GEN-END:variables
}
