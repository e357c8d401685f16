/*
 * Stand-in for org.netbeans.spi.wizard.WizardPanelNavResult of the standalone Swing wizard library
 * (no Maven Central artifact): the answer of WizardPage.allowNext.
 */
package org.netbeans.spi.wizard;

public final class WizardPanelNavResult {

  /** The wizard moves on to the next page. */
  public static final WizardPanelNavResult PROCEED = new WizardPanelNavResult();

  private WizardPanelNavResult() {
  }
}
