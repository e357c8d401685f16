/*
 * Stand-in for org.netbeans.spi.wizard.WizardObserver of the standalone Swing wizard library
 * (no Maven Central artifact): told when the steps, the navigability or the current step change.
 */
package org.netbeans.spi.wizard;

public interface WizardObserver {

  void stepsChanged(Wizard wizard);

  void navigabilityChanged(Wizard wizard);

  void selectionChanged(Wizard wizard);
}
