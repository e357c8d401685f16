/*
 * Stand-in for org.netbeans.spi.wizard.WizardException of the standalone Swing wizard library
 * (no Maven Central artifact): thrown by a result producer that refuses to finish; the message is
 * shown and the wizard stays open.
 */
package org.netbeans.spi.wizard;

public class WizardException extends Exception {

  private static final long serialVersionUID = 1L;

  public WizardException(String message) {
    super(message);
  }
}
