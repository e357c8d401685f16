/*
 * Stand-in for org.netbeans.modules.wizard.InstructionsPanelImpl of the standalone Swing wizard
 * library (no Maven Central artifact): the left panel of a wizard listing its steps, the current
 * one in bold. It observes the wizard it is built for.
 */
package org.netbeans.modules.wizard;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JPanel;

import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardObserver;

public class InstructionsPanelImpl extends JPanel implements WizardObserver {

  private static final long serialVersionUID = 1L;

  private final Wizard wizard;

  public InstructionsPanelImpl(Wizard wizard) {
    this.wizard = wizard;
    setBackground(Color.WHITE);
    setPreferredSize(new Dimension(200, 300));
    wizard.addWizardObserver(this);
  }

  public void stepsChanged(Wizard wizard) {
    repaint();
  }

  public void navigabilityChanged(Wizard wizard) {
    repaint();
  }

  public void selectionChanged(Wizard wizard) {
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    Font plain = getFont().deriveFont(Font.PLAIN);
    Font bold = getFont().deriveFont(Font.BOLD);
    FontMetrics fm = g.getFontMetrics(bold);
    int y = 12 + fm.getAscent();
    g.setColor(Color.BLACK);
    g.setFont(bold);
    g.drawString("Étapes", 12, y);
    y += fm.getHeight() * 2;
    String[] steps = wizard.getAllSteps();
    for (int i = 0; i < steps.length; i++) {
      g.setFont(steps[i].equals(wizard.getCurrentStep()) ? bold : plain);
      g.drawString((i + 1) + ". " + wizard.getStepDescription(steps[i]), 12, y);
      y += fm.getHeight() + 4;
    }
  }
}
