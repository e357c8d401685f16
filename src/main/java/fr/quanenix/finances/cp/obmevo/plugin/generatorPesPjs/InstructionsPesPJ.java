/*
 * A wizard instructions panel that repaints itself when the wizard's steps change or when
 * setCurrentStep records a new step name. It ignores navigability changes.
 */
package fr.quanenix.finances.cp.obmevo.plugin.generatorPesPjs;

import java.awt.image.BufferedImage;

import org.netbeans.modules.wizard.InstructionsPanelImpl;
import org.netbeans.spi.wizard.Wizard;

public class InstructionsPesPJ extends InstructionsPanelImpl {

  private final static long serialVersionUID = 1;
  private final BufferedImage img = null;
  private String previousStep = "";
  private String currentStep = "";

  public InstructionsPesPJ(Wizard wiz) {
    super(wiz);
  }

  @Override
  public void stepsChanged(Wizard wizard) {
    System.out.println("stepsChanged !");
    repaint();
  }

  @Override
  public void navigabilityChanged(Wizard wizard) {
  }

  public void setCurrentStep(String s) {
    currentStep = s;
    repaint();
  }

}
