/*
 * Stand-in for org.netbeans.spi.wizard.WizardPage of the standalone Swing wizard library (no Maven
 * Central artifact): one page of a wizard. It watches its own text fields, combos, toggles and
 * tables and runs validateContents on every change; a non-null answer blocks Next and Finish. Its
 * step title comes from a static getDescription() of its class.
 */
package org.netbeans.spi.wizard;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.text.JTextComponent;

public class WizardPage extends JPanel {

  private static final long serialVersionUID = 1L;

  /** Makes the result of a wizard when the user presses Finish. */
  public interface WizardResultProducer {
    Object finish(Map wizardData) throws WizardException;
  }

  private Wizard wizard;

  public WizardPage() {
    super();
  }

  /** A wizard showing the pages in the given order. */
  public static Wizard createWizard(WizardPage[] pages, WizardResultProducer finisher) {
    return new Wizard(pages, finisher);
  }

  /** Null when the page is complete, else the message shown to the user. */
  protected String validateContents(Component component, Object event) {
    return null;
  }

  /** Called on Next; the page may store its values in the wizard data here. */
  public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {
    return WizardPanelNavResult.PROCEED;
  }

  protected void putWizardData(Object key, Object value) {
    wizard.getData().put(key, value);
  }

  protected Map getWizardDataMap() {
    return wizard.getData();
  }

  String getStepId() {
    return getClass().getSimpleName();
  }

  String getStepDescription() {
    try {
      Method m = getClass().getMethod("getDescription");
      return (String) m.invoke(null);
    } catch (Exception e) {
      return getStepId();
    }
  }

  void attach(Wizard wizard) {
    this.wizard = wizard;
    listenTo(this);
  }

  /** Runs validateContents and, for the page on show, hands its answer to the wizard. */
  void revalidateContents(Component component, Object event) {
    if (wizard != null && wizard.getCurrentPage() == this) {
      wizard.setProblem(validateContents(component, event));
    }
  }

  private void listenTo(Container container) {
    for (final Component c : container.getComponents()) {
      if (c instanceof JTextComponent) {
        ((JTextComponent) c).getDocument().addDocumentListener(new DocumentListener() {
          public void insertUpdate(DocumentEvent e) {
            revalidateContents(c, e);
          }

          public void removeUpdate(DocumentEvent e) {
            revalidateContents(c, e);
          }

          public void changedUpdate(DocumentEvent e) {
            revalidateContents(c, e);
          }
        });
      } else if (c instanceof JComboBox) {
        ((JComboBox) c).addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            revalidateContents(c, e);
          }
        });
      } else if (c instanceof JToggleButton) {
        ((JToggleButton) c).addItemListener(new ItemListener() {
          public void itemStateChanged(ItemEvent e) {
            revalidateContents(c, e);
          }
        });
      } else if (c instanceof JTable) {
        ((JTable) c).getModel().addTableModelListener(new TableModelListener() {
          public void tableChanged(TableModelEvent e) {
            revalidateContents(c, e);
          }
        });
      }
      if (c instanceof Container) {
        listenTo((Container) c);
      }
    }
  }
}
