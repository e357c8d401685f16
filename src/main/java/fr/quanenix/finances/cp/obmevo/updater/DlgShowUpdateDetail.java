/*
 * Shows, in a modal dialog opened from the update confirmation, two tables of components taken
 * from an UpdateUtil: those to be newly installed and those to be updated. The constructor splits
 * the components into two lists, and wraps each in a table model whose last column builds a
 * release-note URL from the component URI and the update source. MyTable draws non-String columns
 * with a hyperlink renderer and edits URL columns with a hyperlink editor. Clicking a link opens
 * it through StartUrl and records it in visitedUrls, which every link in the dialog consults to
 * show itself as visited. Escape or the Close button hides the dialog.
 */
package fr.quanenix.finances.cp.obmevo.updater;

import fr.quanenix.finances.cp.utils.StartUrl;
import fr.quanenix.finances.cp.obmevo.updater.profils.ComponentModel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.JXTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DlgShowUpdateDetail extends JDialog {

	private static final Logger LOGGER = LoggerFactory.getLogger(DlgShowUpdateDetail.class);
	public static final transient String VERSION_NOTE_LIB = "Notes de version";
	
	/**
	 * Path segment placed between each component URI and update.xml. It is joined as text, so a
	 * null value appears as the word null inside the URL.
	 */
	private final String updateSource;
	private final DownloadModel downloadModel;
	private final UpdateModel updateModel;
    /**
     * External forms of the release-note URLs opened from this dialog instance. The set is shared
     * by the renderers and editors of both tables and lasts as long as the dialog.
     */
    private final TreeSet<String> visitedUrls = new TreeSet<String>();

	public DlgShowUpdateDetail(JDialog parent, final UpdateUtil uu, final String updateSource) {
        super(parent, true);
        this.updateSource = updateSource;
        
        List<ComponentModel> downloadList = new ArrayList<ComponentModel>();
        // A component found in both getComponentsToAdd and getComponentsToBeUpdated is matched by
        // contains, and so by equals. It goes only into the update table, so no component is
        // listed in both.
        for(ComponentModel cm : uu.getComponentsToAdd()) {
        	if (!uu.getComponentsToBeUpdated().contains(cm))
        		downloadList.add(cm);
        }
        
        downloadModel = new DownloadModel(downloadList);
        List<ComponentModel> updateList = new ArrayList<ComponentModel>();
        // The update set is copied into a List so that the table model can index rows; row order
        // follows that set's iteration order.
        updateList.addAll(uu.getComponentsToBeUpdated());
        
        updateModel = new UpdateModel(updateList);
        
        initComponents();
        setLocationRelativeTo(parent);
	}
	
    private void initComponents() {

        pbClose = new JButton();
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        tblCompsToDownload = new MyTable();
        jLabel2 = new JLabel();
        jScrollPane2 = new JScrollPane();
        tblCompsToUpdate = new MyTable();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        pbClose.setText("Fermer");
        pbClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pbCloseActionPerformed(evt);
            }
        });

        jLabel1.setText("Composants à installer");

        tblCompsToDownload.setModel(downloadModel);
        jScrollPane1.setViewportView(tblCompsToDownload);

        jLabel2.setText("Composants à mettre à jour");

        tblCompsToUpdate.setModel(updateModel);
        jScrollPane2.setViewportView(tblCompsToUpdate);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel1)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 429, Short.MAX_VALUE))
                            .addComponent(jLabel2)
                            .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 576, Short.MAX_VALUE)
                            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 576, Short.MAX_VALUE))
                        .addGap(11, 11, 11))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(pbClose)
                        .addContainerGap()))));
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 102, GroupLayout.PREFERRED_SIZE)
                .addGap(3, 3, 3)
                .addComponent(jLabel2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 102, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pbClose)
                .addContainerGap())
        );

        pack();
    }

    private void pbCloseActionPerformed(ActionEvent evt) {
        setVisible(false);
    }

    // Variables declaration
    private JButton pbClose;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JXTable tblCompsToDownload;
    private JLabel jLabel2;
    private JScrollPane jScrollPane2;
    private JXTable tblCompsToUpdate;
    // End of variables declaration                   
    
    private class DownloadModel extends DefaultTableModel {

    	/**
    	 * Components shown one per row; row i is comps.get(i).
    	 */
    	private final List<ComponentModel> comps;
    	
    	public DownloadModel(final List<ComponentModel> comps) {
    		this.comps = comps;
    	}
    	
		public int getRowCount() {
			// The DefaultTableModel superclass constructor calls getRowCount before comps is
			// assigned. comps is null during that call, and the table must then report 0 rows.
			if (comps==null)
				return 0;
			return comps.size();
		}

		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int column) {
			switch(column) {
				case 0 : return "Composant";
				default: return "Informations";
			}
		}
		
		public Object getValueAt(int row, int column) {
			ComponentModel cm = comps.get(row);
			switch(column) {
			// FIXME : prendre en compte les descriptions en fonction de la langue de l'environnement local
			case 0 : return cm.getDescription();
			default: {
				try {
	    			return new URL(cm.getUri() + "/" + updateSource + "/update.xml");
				} catch (Exception ex) {
					return null;
				}
			}
			}
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch(columnIndex) {
				case 0 : return String.class;
				default: return URL.class;
			}
		}
        
        @Override
        public boolean isCellEditable(int row, int column) {
            // The URL column is reported editable so that a click on it starts the UrlCellEditor,
            // whose hyperlink opens the page; the description column stays read-only.
            return column == 1;
        }

        @Override
        public void setValueAt(Object aValue, int row, int column) {
        }
    	
    }

    /**
     * Same layout as DownloadModel with a version column inserted. AbstractTableModel's
     * constructor does not query the row count, so comps is always set before getRowCount runs.
     */
    private class UpdateModel extends AbstractTableModel {

    	private final List<ComponentModel> comps;
    	
    	public UpdateModel(final List<ComponentModel> comps) {
    		this.comps = comps;
    	}
    	
		public int getRowCount() {
			return comps.size();
		}

		public int getColumnCount() {
			return 3;
		}

		@Override
		public String getColumnName(int column) {
			switch(column) {
				case 0 : return "Composant";
				case 1 : return "Version";
				default: return "Informations";
			}
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch(columnIndex) {
				// Only column 2 is a URL, so MyTable renders columns 0 and 1 with the default
				// string renderer.
				case 2 : return URL.class;
				default: return String.class;
			}
		}		
		
		public Object getValueAt(int row, int column) {
			ComponentModel cm = comps.get(row);
			switch(column) {
			// FIXME : prendre en compte les descriptions en fonction de la langue de l'environnement local
			case 0 : return cm.getDescription();
			case 1 : return cm.getVersion();
			default: {
				try {
	    			return new URL(cm.getUri() + "/" + updateSource + "/update.xml");
				} catch (Exception ex) {
					return null;
				}
			}
			}
		}
		
        @Override
        public boolean isCellEditable(int row, int column) {
            // As in DownloadModel, only the link column accepts clicks as edits, so that the
            // editor's hyperlink can react to them.
            return column == 2;
        }

        @Override
        public void setValueAt(Object aValue, int row, int column) {
        }
		
    }
 
    @Override
    protected JRootPane createRootPane() {
    	// Called by the JDialog constructor before initComponents, so pbClose is read only when
    	// Escape is pressed, after it exists.
    	JRootPane rp = new JRootPane();
        KeyStroke ksEscape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        AbstractAction escapeAction = new AbstractAction("Fermer") {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent evt) {
                pbClose.doClick();
			}
        };
        
        // ajoute à la WHEN_IN_FOCUSED_WINDOW, ce qui est primordial pour fonctionner
        rp.registerKeyboardAction(escapeAction, "CANCEL", ksEscape, JComponent.WHEN_IN_FOCUSED_WINDOW); 
        return rp;
    }

    // une version de table se comportant correctement pour les Url
    private class MyTable extends JXTable {

    	UrlCellRenderer urlRenderer = new UrlCellRenderer();
    	UrlCellEditor urlEditor = new UrlCellEditor();

    	public MyTable() {
    		super();
            // Applies the hyperlink editor to every column whose model class is URL. This covers
            // editing only; drawing goes through getCellRenderer below.
            setDefaultEditor(URL.class, urlEditor);
    	}
    	
    	@Override
        public TableCellRenderer getCellRenderer(int row, int column) {
            TableModel tm = getModel();
            // The view column is converted to a model index so that the class, and so the
            // renderer, follows a column the user has moved.
            Class clazz = tm.getColumnClass(this.convertColumnIndexToModel(column));
            if (String.class.equals(clazz))
            	return super.getCellRenderer(row, column);
            // Any class other than String gets the one shared hyperlink renderer; in both models
            // that class is URL.
            return urlRenderer;
        }
    	
    }
    
    private class UrlCellRenderer extends DefaultTableCellRenderer {

        private final ReleaseNoteHL hl = new ReleaseNoteHL();
        
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, 
                                                       boolean isSelected, boolean hasFocus, int row, int column) {
            // One ReleaseNoteHL is reused for every URL cell, so its URL and background are reset
            // on each call. A null cell value clears externalForm, so the link shows as not
            // visited.
            hl.setURL((URL)value);
            hl.setBackground(isSelected || hasFocus ? 
                             table.getSelectionBackground() : table.getBackground());
            return hl;
        }
    	
    }
    
    // une version de HL spécialisée, mise à jour par l'éditeur ou le renderer
    private class ReleaseNoteHL extends JXHyperlink {

        private URL url;
        /**
         * Cached external form of url, used both as the key in visitedUrls and as the address
         * given to StartUrl; it is null when url is null.
         */
        private String externalForm;

        public ReleaseNoteHL() {
            super();
            setText(VERSION_NOTE_LIB);
            // Only links built with this constructor, which is the renderer's, get this listener;
            // the editor's link runs its own Action instead.
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                    	// The address is recorded before launching, so the link reads as visited
                    	// even if StartUrl throws. Any exception is logged and not rethrown.
                    	visitedUrls.add(externalForm);
                    	StartUrl.startUrl(externalForm);
                    } catch (Exception ex) {
                        LOGGER.error("starting " + url, ex);
                    }
                }
            });
        }

        public ReleaseNoteHL(Action act) {
            // The Action supplies both the link text and the click behaviour, and the listener of
            // the no-argument constructor is not added.
            super(act);
        }

        protected void setURL(URL url) {
            this.url = url;
            externalForm = url != null ? url.toExternalForm() : null;
        }

        protected boolean isAutoSetClicked() {
            return true;
        }

        /**
         * Visited state is looked up in the shared set by address rather than kept per component.
         * This lets one reused renderer link show each row's own state.
         */
        public boolean isClicked() {
            return externalForm == null ? false : visitedUrls.contains(externalForm);
        }

    }

    private class UrlCellEditor extends DefaultCellEditor {

        private final ReleaseNoteHL hl;
        
    	public UrlCellEditor() {
    		super(new JTextField());
            AbstractAction action = new AbstractAction(VERSION_NOTE_LIB) {
                public void actionPerformed(ActionEvent e) {
                    // Stopping the edit first hands the cell back to the renderer, which then
                    // reads the link's visited state from visitedUrls.
                    fireEditingStopped();
                    try {
                        visitedUrls.add(hl.externalForm);
                        // Any exception, including one from a cell whose URL is null, is caught
                        // and logged, so the table keeps working.
                        StartUrl.startUrl(hl.url.toExternalForm());
                    } catch (Exception ex) {
                        LOGGER.error("while opening " + hl.url, ex);
                    }
                }
            };
            hl = new ReleaseNoteHL(action);
    	}
    	
        @Override
        public Component getTableCellEditorComponent(JTable table, Object value,
                                                     boolean isSelected, int row, int column) {
            // Unlike the renderer, the editor picks the selection background from selection alone,
            // not from focus.
            hl.setBackground( isSelected ? table.getSelectionBackground() : table.getBackground());
            hl.setURL((URL)value);
            return hl;
        }

    }
    
}
