/*
 * Lists permission profiles in a sorted list and lets an administrator create or delete profiles
 * and switch each profile's feature codes on and off. The list model keeps its own sorted copy of
 * the profiles, so the list shows them in the profiles' natural order. Selecting a row loads that
 * profile's feature codes into the checkboxes. Clicking a checkbox changes the selected profile's
 * feature set and saves the profile through DataHelper at once. Adding and removing profiles go
 * through DataHelper first, and the list model changes only when that call returns true.
 */
package fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.ui;

import fr.quanenix.finances.dgfip.utils.Pair;
import fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.DataHelper;
import fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.DataHelper.Profil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.AbstractListModel;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class PnlProfils extends JPanel {

    /**
     * Profile list handed in by the caller; the list model copies it into its own sorted set.
     */
    private ArrayList<Profil>   profils;
    /**
     * List model behind lstProfils; it must exist before initComponents builds the JList on it.
     */
    private ProfilListModel     lm;
    /**
     * Owner used as the parent of the profile creation dialog.
     */
    private DlgAdmin            dlgAdmin;
    
    /** Creates new form PnlProfils */
    public PnlProfils(DlgAdmin dlgAdmin, ArrayList<Profil> profils) {
        this.dlgAdmin = dlgAdmin;
        this.profils = profils;
        lm = new ProfilListModel(profils);
        initComponents();
        // Registered after initComponents because lstProfils is still null before it runs.
        lstProfils.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // A selected index of -1 means nothing is selected, so every checkbox is disabled.
                boolean hasSelected = lstProfils.getSelectedIndex() >= 0;
                chkConnect.setEnabled(hasSelected);
                chkDelete.setEnabled(hasSelected);
                chkExport.setEnabled(hasSelected);
                chkImport.setEnabled(hasSelected);
                chkNavigate.setEnabled(hasSelected);
                chkSearch.setEnabled(hasSelected);
                chkAdminUser.setEnabled(hasSelected);
                // Loads each checkbox from the selected profile's feature set, using the same
                // codes the action listeners below write back.
                if ( hasSelected) {
                    Profil p = lstProfils.getSelectedValue();
                    if ( p != null) {
                        chkConnect.setSelected(p.getFonctionnalites().contains("CONNECT"));
                        chkDelete.setSelected(p.getFonctionnalites().contains("CLEAN"));
                        chkExport.setSelected(p.getFonctionnalites().contains("EXPORT"));
                        chkImport.setSelected(p.getFonctionnalites().contains("IMPORT"));
                        chkNavigate.setSelected(p.getFonctionnalites().contains("BROWSE"));
                        chkSearch.setSelected(p.getFonctionnalites().contains("SEARCH"));
                        chkAdminUser.setSelected(p.getFonctionnalites().contains("USER_ADMIN"));
                    } else {
                        // A selected index with no value behind it disables the checkboxes again,
                        // so a click cannot run against a missing profile.
                        chkConnect.setEnabled(false);
                        chkDelete.setEnabled(false);
                        chkExport.setEnabled(false);
                        chkImport.setEnabled(false);
                        chkNavigate.setEnabled(false);
                        chkSearch.setEnabled(false);
                        chkAdminUser.setEnabled(false);
                    }
                } else 
                    pbRemoveProfil.setEnabled(false);
                // The remove button follows the selection whichever branch ran above.
                pbRemoveProfil.setEnabled(hasSelected);
            }
        });
        // Each checkbox is bound to one feature code; renaming a code here also needs the matching
        // contains check in the selection listener.
        chkAdminUser.addActionListener(new ChkActionListener("USER_ADMIN"));
        chkConnect.addActionListener(new ChkActionListener("CONNECT"));
        chkDelete.addActionListener(new ChkActionListener("CLEAN"));
        chkExport.addActionListener(new ChkActionListener("EXPORT"));
        chkImport.addActionListener(new ChkActionListener("IMPORT"));
        chkNavigate.addActionListener(new ChkActionListener("BROWSE"));
        chkSearch.addActionListener(new ChkActionListener("SEARCH"));
    }

    /**
     * Backs the JList with a TreeSet, so rows follow the profiles' compareTo order and a profile
     * comparing equal to one already held is never added.
     */
    private class ProfilListModel extends AbstractListModel {
        /**
         * TreeSet needs Profil to be Comparable or a comparator; otherwise the first add throws
         * ClassCastException.
         */
        private TreeSet<Profil>     data = new TreeSet<Profil>();
        public ProfilListModel( ArrayList<Profil> data) {
            // Copies the caller's list, so later changes go to this set and not to the profils
            // field.
            this.data.addAll(data);
        }

        /**
         * A TreeSet has no index access, so the iterator is advanced index times; for index 2 it
         * skips two profiles and returns the third.
         */
        public Object getElementAt(int index) {
            Iterator<Profil> it = data.iterator();
            for( int i = 0; i < index; i++)
                it.next();
            return it.next();
        }

        public int getSize() {
            return data.size();
        }
        
        /**
         * Finds a profile's row by walking the sorted set with equals, returning -1 when no
         * element matches.
         */
        protected int getIndexOf(Profil profil) {
            Iterator<Profil> it = data.iterator();
            for ( int i = 0; i < data.size(); i++) {
                Profil p = it.next();
                if( p.equals(profil)) return i;
            }
            return -1;
        }
        
        /**
         * The contains check uses the set's ordering, so a duplicate is ignored and no event is
         * fired.
         */
        public void addProfil(Profil profil) {
            if ( !data.contains(profil)) {
                data.add(profil);
                // The row index is read after insertion because sorting can place the new profile
                // anywhere, for example at row 0.
                int pos = getIndexOf(profil);
                fireIntervalAdded(lstProfils, pos, pos);
                // Selecting the new row fires the selection listener, which enables and loads the
                // checkboxes for it.
                lstProfils.setSelectedIndex(pos);
            }
        }
        
        /**
         * The index is taken before removal because the profile can no longer be found once it is
         * gone.
         */
        public void removeProfil( Profil profil) {
            int pos = getIndexOf(profil);
            data.remove(profil);
            fireIntervalRemoved(lstProfils, pos, pos);
        }
        
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        // The JList takes its rows from lm, so lm has to be set before this call.
        lstProfils = new javax.swing.JList<Profil>(lm);
        pbAddProfil = new javax.swing.JButton();
        pbRemoveProfil = new javax.swing.JButton();
        chkConnect = new javax.swing.JCheckBox();
        chkImport = new javax.swing.JCheckBox();
        chkDelete = new javax.swing.JCheckBox();
        chkSearch = new javax.swing.JCheckBox();
        chkNavigate = new javax.swing.JCheckBox();
        chkExport = new javax.swing.JCheckBox();
        chkAdminUser = new javax.swing.JCheckBox();

        jLabel1.setText("Profils");

        // Single selection keeps getSelectedValue pointing at the one profile the checkboxes and
        // the remove button act on.
        lstProfils.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(lstProfils);

        pbAddProfil.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fr/quanenix/finances/cp/obmevo/ui/resources/add.png"))); // NOI18N
        pbAddProfil.setToolTipText("Nouveau profil...");
        pbAddProfil.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pbAddProfilActionPerformed(evt);
            }
        });

        pbRemoveProfil.setIcon(new javax.swing.ImageIcon(getClass().getResource("/fr/quanenix/finances/cp/obmevo/ui/resources/deleteRow.png"))); // NOI18N
        pbRemoveProfil.setToolTipText("Supprimer ce profil...");
        // Remove stays disabled until the selection listener finds a selected row.
        pbRemoveProfil.setEnabled(false);
        pbRemoveProfil.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pbRemoveProfilActionPerformed(evt);
            }
        });

        chkConnect.setText("Connection");
        // Checkboxes start disabled for the same reason: there is no profile to edit until one is
        // selected.
        chkConnect.setEnabled(false);
        chkConnect.setName("chkConnect"); // NOI18N

        chkImport.setText("Import");
        chkImport.setEnabled(false);
        chkImport.setName("chkImport"); // NOI18N

        chkDelete.setText("Suppression");
        chkDelete.setEnabled(false);
        chkDelete.setName("chkDelete"); // NOI18N

        chkSearch.setText("Recherche");
        chkSearch.setEnabled(false);
        chkSearch.setName("chkSearch"); // NOI18N

        chkNavigate.setText("Navigation");
        chkNavigate.setEnabled(false);
        chkNavigate.setName("chkNavigate"); // NOI18N

        chkExport.setText("Export");
        chkExport.setEnabled(false);
        chkExport.setName("chkExport"); // NOI18N

        chkAdminUser.setText("Administration utilisateurs");
        chkAdminUser.setEnabled(false);
        chkAdminUser.setName("chkAdminUser"); // NOI18N

        // Puts the list, the add and remove buttons and the checkbox column side by side, with the
        // title label above them.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 266, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING, false)
                            .add(pbRemoveProfil, 0, 0, Short.MAX_VALUE)
                            .add(pbAddProfil, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE))
                        .add(18, 18, 18)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(chkImport)
                            .add(chkConnect)
                            .add(chkDelete)
                            .add(chkSearch)
                            .add(chkNavigate)
                            .add(chkExport)
                            .add(chkAdminUser))
                        .addContainerGap())
                    .add(layout.createSequentialGroup()
                        .add(jLabel1)
                        .addContainerGap(484, Short.MAX_VALUE))))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(pbAddProfil)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(pbRemoveProfil))
                    .add(layout.createSequentialGroup()
                        .add(chkConnect)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(chkImport)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(chkDelete)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(chkSearch)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(chkNavigate)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(chkExport)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(chkAdminUser))
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 255, Short.MAX_VALUE))
                .addContainerGap())
        );
    }//GEN-END:initComponents

    /**
     * Asks for a code and label, stores the new profile through DataHelper, and adds it to the
     * list only when that call returns true.
     */
    private void pbAddProfilActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_pbAddProfilActionPerformed
        DlgCreateCodeLib dlg = new DlgCreateCodeLib(dlgAdmin, "Nouveau profil", "Profil");
        // run returns true only when the dialog ends with a value to use; otherwise nothing is
        // created.
        if ( dlg.run()) {
            Pair ret = dlg.getRet();
            // The pair's key becomes the profile code and its libelle the display label.
            Profil profil = new Profil(ret.key, ret.libelle);
            if ( DataHelper.createProfil(profil)) {
                lm.addProfil(profil);
            }
        }
    }//GEN-LAST:event_pbAddProfilActionPerformed

    /**
     * Reads the selected profile, asks for confirmation, deletes it through DataHelper and removes
     * it from the list model.
     */
    private void pbRemoveProfilActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_pbRemoveProfilActionPerformed
        Profil profil = lstProfils.getSelectedValue();
        // Only YES goes on; NO, CANCEL or closing the dialog leave the profile in place.
        if( JOptionPane.showConfirmDialog(this, "Etes-vous bien sûr de vouloir supprimer le profil " + profil.getLibelle() + " ?") == JOptionPane.YES_OPTION) {
            if ( DataHelper.removeProfil(profil)) {
                // The list row is dropped only after DataHelper reports the removal succeeded.
                lm.removeProfil(profil);
            }
        }
    }//GEN-LAST:event_pbRemoveProfilActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JCheckBox chkAdminUser;
    private javax.swing.JCheckBox chkConnect;
    private javax.swing.JCheckBox chkDelete;
    private javax.swing.JCheckBox chkExport;
    private javax.swing.JCheckBox chkImport;
    private javax.swing.JCheckBox chkNavigate;
    private javax.swing.JCheckBox chkSearch;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JList<Profil> lstProfils;
    private javax.swing.JButton pbAddProfil;
    private javax.swing.JButton pbRemoveProfil;
    // End of variables declaration//GEN-END:variables

    
    private class ChkActionListener implements ActionListener {
        /**
         * Feature code this listener adds or removes, one of the codes checked in the selection
         * listener.
         */
        private String      fonctionnalite;
        
        public ChkActionListener(String fonctionnalite) {
            this.fonctionnalite = fonctionnalite;
        }

        /**
         * Mirrors the checkbox state into the selected profile's feature set and saves that
         * profile at once.
         */
        public void actionPerformed(ActionEvent e) {
            JCheckBox chk = (JCheckBox)e.getSource();
            boolean selected = chk.isSelected();
            // The listener works on whatever profile is selected at the moment of the click.
            Profil p = lstProfils.getSelectedValue();
            if (selected)
                p.getFonctionnalites().add(fonctionnalite);
            else
                p.getFonctionnalites().remove(fonctionnalite);
            // Saves on every click, so each toggle is a separate save with no batching.
            DataHelper.saveProfil(p);
        }
     
    }
}
