/*
 * Stand-in for org.netbeans.spi.wizard.WizardDisplayer of the standalone Swing wizard library (no
 * Maven Central artifact): lays a wizard into a container, with the instructions panel on the left,
 * the current page, the problem line and the Précédent / Suivant / Terminer / Annuler buttons.
 */
package org.netbeans.spi.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.netbeans.modules.wizard.InstructionsPanelImpl;

public final class WizardDisplayer {

  private WizardDisplayer() {
  }

  /**
   * Adds the wizard to the container under the given layout constraint. With a null instructions
   * panel a default one is made. The receiver is told of Finish (with the producer's result) and
   * of Annuler.
   */
  public static void installInContainer(Container container, Object layoutConstraint, final Wizard wizard,
          JComponent instructions, final WizardResultReceiver receiver) {
    final JPanel root = new JPanel(new BorderLayout());
    root.add(instructions != null ? instructions : new InstructionsPanelImpl(wizard), BorderLayout.WEST);

    final CardLayout cards = new CardLayout();
    final JPanel pagesPanel = new JPanel(cards);
    String[] steps = wizard.getAllSteps();
    WizardPage first = wizard.getCurrentPage();
    for (String step : steps) {
      pagesPanel.add(wizard.getPage(step), step);
    }
    pagesPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    root.add(pagesPanel, BorderLayout.CENTER);

    final JLabel problem = new JLabel(" ");
    problem.setForeground(Color.RED);
    final JButton back = new JButton("< Précédent");
    final JButton next = new JButton("Suivant >");
    final JButton finish = new JButton("Terminer");
    final JButton cancel = new JButton("Annuler");
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(back);
    buttons.add(next);
    buttons.add(finish);
    buttons.add(cancel);
    JPanel south = new JPanel(new BorderLayout());
    problem.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
    south.add(problem, BorderLayout.NORTH);
    south.add(buttons, BorderLayout.SOUTH);
    root.add(south, BorderLayout.SOUTH);

    final Runnable refresh = new Runnable() {
      public void run() {
        cards.show(pagesPanel, wizard.getCurrentStep());
        problem.setText(wizard.getProblem() == null ? " " : wizard.getProblem());
        back.setEnabled(wizard.canGoBack());
        next.setEnabled(wizard.canGoNext());
        finish.setEnabled(wizard.canFinish());
      }
    };
    wizard.addWizardObserver(new WizardObserver() {
      public void stepsChanged(Wizard w) {
        refresh.run();
      }

      public void navigabilityChanged(Wizard w) {
        refresh.run();
      }

      public void selectionChanged(Wizard w) {
        refresh.run();
      }
    });
    back.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        wizard.back();
      }
    });
    next.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        wizard.next();
      }
    });
    finish.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!wizard.canFinish()) {
          return;
        }
        try {
          receiver.finished(wizard.finish());
        } catch (WizardException ex) {
          problem.setText(ex.getMessage());
        }
      }
    });
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        receiver.cancelled(wizard.getData());
      }
    });

    first.revalidateContents(null, null);
    refresh.run();
    container.add(root, layoutConstraint);
  }
}
