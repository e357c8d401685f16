/*
 * Modal dialog that asks for a code and a label under a read-only question text, optionally with a
 * combo of known Pair values that fills both fields when one is picked. The constructors build the
 * form through initialize. run then shows the dialog and returns true only when Ok passed
 * checkReponse, after which getCode and getLibelle read the fields. When the code is already
 * filled at run time, a one-second Swing timer counts down and presses Ok by itself; any key,
 * focus or combo event on the fields stops it through resetTimer. Escape and the Cancel button
 * share escapeAction, which closes the dialog with a false result.
 */
package fr.quanenix.finances.cp.utils.ui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import fr.quanenix.finances.dgfip.utils.Pair;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Timer;

public class DlgGetPair extends JDialog {

	private static final long serialVersionUID = 5506053470241303864L;

	private static final String TITLE = "Informations";
	
	private JButton pbOk;
	private JButton pbCancel;
	
	/**
	 * Value returned by run: true only after a valid Ok, and false after Escape, Cancel or a
	 * rejected Ok. It starts false, so closing the frame before any valid Ok also yields false.
	 */
	private boolean ret;

	/**
	 * Assigned in createRootPane while the JDialog constructor runs. Because the field has no
	 * initializer, that value is not reset afterwards, so initialize can hand it to the Cancel
	 * button.
	 */
	private Action escapeAction;
	private String question;
	
	private JTextField dfCode;
	private JTextField dfLibelle;
	private JComboBox cbxData;
	/**
	 * Null selects the form layout without the combo row; see initialize.
	 */
	private TreeSet<Pair> defaultValues;
	
	/**
	 * Non-null only while the automatic Ok countdown started by run is active.
	 */
	private Timer timer = null;
	
	
	static {
		// Runs once when the class loads: prints the OS name and, on Windows only, makes dialogs
		// created afterwards use look-and-feel window decorations.
		System.out.println(System.getProperty("os.name"));
		if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) {
			JDialog.setDefaultLookAndFeelDecorated(true);
		}
	}
	
	
	
	public DlgGetPair(JFrame owner, String question) {
		this(owner, question, TITLE);
	}
	
	public DlgGetPair(JFrame owner, String question, String title) {
		super(owner, title, true);
		this.question = question;
		initialize();
	}
	
	public DlgGetPair(JFrame owner, String question, TreeSet<Pair> values) {
		this(owner, question, values, TITLE);
	}
	
	public DlgGetPair(JFrame owner, String question, TreeSet<Pair> values, String title) {
		super(owner, title, true);
		this.question = question;
		this.defaultValues = values;
		initialize();
	}
	
	/**
	 * Runs after initialize has already selected the first combo value, so these texts override
	 * that choice. A non-blank key locks the code field and the combo, leaving only the label
	 * editable. The label is then taken from the last entry of values equal to initialValue, or
	 * from initialValue itself when none matches. A blank key fills only the label.
	 */
	public DlgGetPair(JFrame owner, String question, TreeSet<Pair> values, String title, Pair initialValue) {
		this(owner, question, values, title);
		if (initialValue != null) {
			if ((initialValue.key != null) && (initialValue.key.trim().length() > 0)) {
				dfCode.setText(initialValue.key);
				if (cbxData != null) {
					cbxData.setEnabled(false);
				}
				dfCode.setEnabled(false);
				dfLibelle.grabFocus();
				dfLibelle.setText(initialValue.libelle);
				if (values != null) {
					Pair p = null;
					for (Pair p1 : values) {
						if (p1.equals(initialValue)) {
							p = p1;
						}
					}
					if (p != null) {
						dfLibelle.setText(p.libelle);
					}
				}
			}
			else {
				dfLibelle.setText(initialValue.libelle);
			}
		}
	}
	
	public void initialize() {
		
		// FormLayout row numbers: each content row is followed by a spacer row, hence the steps of
		// 2. Without values: sepInfo 2, lineInfo 4, sepData 6, code 8, libelle 10, buttons 12.
		// With values the combo takes row 8 and the later rows shift by 2. The optional
		// "3dlu,pref," in the row spec must stay in step with the optional +2 here.
		int line = 2;
		int sepInfo = line;
		line+=2;
		int lineInfo = line;
		line+=2;
		int sepData = line;
		line+=2;
		int existingData = line;
		if (defaultValues != null) {
			line+=2;
		}
		int codeLine = line;
		line+=2;
		int libelleLine = line;
		line+=2;
		int buttonLine = line;
		
		JTextArea area = null;
		cbxData = null;
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		// Column 2 is an indent, so separators spanning columns 2 to 5 start left of the labels in
		// column 3 and the fields in column 5.
		FormLayout fl = new FormLayout("3dlu,20dlu,pref,3dlu,pref,3dlu",// define columns
	            "7dlu,pref,3dlu,pref,7dlu,pref,"+
	            	(defaultValues != null ? "3dlu,pref," : "")+
	            "3dlu,"+
	            "pref,"+
	            "1dlu,"+
	            "pref,"+
	            "10dlu,"+
	            "pref,"+
	            "3dlu");// extra space
	    
		CellConstraints cc = new CellConstraints();

	    // Create a builder that helps us add components directly to a panel
	    final PanelBuilder pb = new PanelBuilder(fl);
	    
	    IhmFactory iF = IhmFactory.newInstance();
	    
	    pb.addSeparator(TITLE, cc.xyw(2, sepInfo, 4));
	    pb.add(area = new JTextArea(), cc.xyw(3, lineInfo, 3));
	    
	    pb.addSeparator("Données", cc.xyw(2, sepData, 4));

	    //
	    // Data
	    //
	    if (defaultValues != null) {
	    	pb.add(iF.newLabel("Valeurs possibles", "normal"), cc.xy(3, existingData));
	    	Vector<Pair> data = new Vector<Pair>();
	    	// Index 0 is an empty Pair standing for no choice; selecting it clears both fields.
	    	data.add(new Pair("", "")); //no choice
	    	data.addAll(defaultValues);
	    	pb.add(cbxData = new JComboBox(data), cc.xy(5, existingData));
	    	// Only SELECTED events copy the chosen key and label, but both selection and
	    	// deselection events stop the countdown.
	    	cbxData.addItemListener(new ItemListener() {
	    		public void itemStateChanged(ItemEvent e) {
	    			if (e.getStateChange() == ItemEvent.SELECTED) {
		    			JComboBox cbxData = (JComboBox)e.getSource();
		    			Pair p = (Pair)cbxData.getSelectedItem();
		    			dfCode.setText(p.key);
		    			dfLibelle.setText(p.libelle);
	    			}
	    			//on relance le décompte.
	    			resetTimer();
	    		}
		  	});
	    }
	    pb.add(iF.newLabel("Code", "normal"), cc.xy(3, codeLine));
	    pb.add(dfCode = new JTextField(), cc.xy(5, codeLine));
	    pb.add(iF.newLabel("Libellé", "normal"), cc.xy(3, libelleLine));
	    pb.add(dfLibelle = new JTextField(), cc.xy(5, libelleLine));
	    
	    JPanel bPane = new JPanel(new FlowLayout(FlowLayout.CENTER));
	    // escapeAction was set by createRootPane during construction, so Cancel shows "Annuler"
	    // and runs the same code as Escape.
	    pbCancel = new JButton(escapeAction);
        pbOk = new JButton("Ok");
        bPane.add(pbOk);
        bPane.add(pbCancel);
        pb.add(bPane, cc.xyw(2, buttonLine, 4));
        
        dfCode.setColumns(15);
	    
	    this.add(pb.getPanel());
	    area.setEditable(false);
	    area.setLineWrap(true);
	    area.setRows(3);
	    area.setBackground(getBackground());
	    area.setText(question);
	    
	    // pbOk, dfCode and dfLibelle must already exist here because the item listener uses them.
	    // Selecting index 1, the first real value, fires the listener and fills both fields.
	    if ((this.defaultValues != null) && (this.defaultValues.size() > 0)) {
	    	cbxData.setSelectedIndex(1);
	    }
	    
	    dfCode.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
				//on relance le décompte.
    			resetTimer();
			}

			public void keyPressed(KeyEvent e) {
				//on relance le décompte.
    			resetTimer();
			}

			public void keyReleased(KeyEvent e) {
				//on relance le décompte.
    			resetTimer();
			}
		});

	    dfLibelle.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
				//on relance le décompte.
    			resetTimer();
			}

			public void keyPressed(KeyEvent e) {
				//on relance le décompte.
    			resetTimer();
			}

			public void keyReleased(KeyEvent e) {
				//on relance le décompte.
    			resetTimer();
    			//on relance le décompte.
    			resetTimer();
			}
		});
	    
	    dfCode.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
			}

			public void focusLost(FocusEvent e) {
				//on relance le décompte.
    			resetTimer();
			}
		});

	    dfLibelle.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
				//on relance le décompte.
    			resetTimer();
			}

			public void focusLost(FocusEvent e) {
				//on relance le décompte.
    			resetTimer();
			}
		});
	    
	    pbOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				checkReponse();
			}
	    });
	    // Enter pressed in the fields triggers Ok through the default button.
	    this.getRootPane().setDefaultButton(pbOk);
	    this.pack();
	    setLocationRelativeTo(getParent());
	}
	
	/**
	 * Called by the JDialog constructor before this class's constructors resume, which is why
	 * escapeAction is created here rather than in initialize. Escape anywhere in the focused
	 * window runs it: it leaves ret false and hides the modal dialog, so run returns.
	 */
	@Override
	protected JRootPane createRootPane() {
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		JRootPane rp = new JRootPane();
		escapeAction = new AbstractAction("Annuler") {

			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent evt) {
				ret = false;
				setVisible(false);
			}
		};
		rp.registerKeyboardAction(escapeAction, "TOTOTOTO", ks, JRootPane.WHEN_IN_FOCUSED_WINDOW);

		return rp;
	}

	/**
	 * Rejects an empty code or label with a warning and keeps the dialog open; only the length is
	 * checked, so text made of spaces passes. Only on success is the dialog hidden and ret set to
	 * true.
	 */
	protected void checkReponse() {
		
		if ((dfCode.getText() == null) ||
				(dfCode.getText().length() == 0) ||
				(dfLibelle.getText() == null) ||
				(dfLibelle.getText().length() == 0)) {
			JOptionPane.showMessageDialog(this, 
					"Le code ainsi que le libelle sont obligatoires", 
					"Erreur de saisie", 
					JOptionPane.WARNING_MESSAGE);
			ret = false;
		}
		else {
			this.setVisible(false);
			ret = true;
		}
		
	}
	
	public String getCode() {
		return dfCode.getText();
	}
	
	public String getLibelle() {
		return dfLibelle.getText();
	}
	
	/**
	 * The countdown starts only when the code is already filled, for example by the combo default
	 * or by an initialValue with a key. The call then blocks in setVisible(true), since the dialog
	 * is modal, and returns ret.
	 */
	public boolean run() {
		if ((dfCode.getText() != null) && (dfCode.getText().length() > 0)) {
    		int delay = 1000; //milliseconds
    		ActionListener taskPerformer = new ActionListener() {
    			// sec-- prints before it decrements, so ticks show "Ok (30 sec.)" down to "Ok (1
    			// sec.)". The 31st tick, about 31 seconds after start, sees 0, stops the timer and
    			// clicks Ok, which still goes through checkReponse.
    			private int sec = 30;
    			
    		      public void actionPerformed(java.awt.event.ActionEvent evt) {
    		          if (sec == 0) {
    		        	  if (evt.getSource() instanceof Timer) {
    		        		  // Clearing the field lets later resetTimer calls skip the stopped
    		        		  // timer.
    		        		  timer.stop();
    		        		  timer = null;
    		        	  }
    		        	  pbOk.doClick();
    		          }
    		          else {
    		        	  String msg = "Ok ("+sec--+" sec.)";
    		        	  DlgGetPair.this.pbOk.setText(msg);
    		          }
    		      }
    		};
    		timer = new Timer(delay, taskPerformer);
    		timer.start();
    	}
		
		this.setVisible(true);
		this.toFront();
		return ret;
	}

	@Override
	public void setVisible(boolean b) {
		// Focus is requested on the code field both when showing and when hiding.
		dfCode.grabFocus();
		super.setVisible(b);
	}
	
	/**
	 * Permet de relancer le décompte automatique de OK
	 */
	private void resetTimer() {
		// Stops and drops any running countdown. With no countdown running, it only restores the
		// plain "Ok" text.
		if (timer != null) {
			timer.stop();
			timer = null;
		}
		pbOk.setText("Ok");
	}
}
