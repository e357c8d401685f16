/*
 * Stand-in for org.netbeans.spi.wizard.WizardResultReceiver of the standalone Swing wizard library
 * (no Maven Central artifact): told how a wizard installed by WizardDisplayer ended.
 */
package org.netbeans.spi.wizard;

import java.util.Map;

public interface WizardResultReceiver {

  void finished(Object result);

  void cancelled(Map settings);
}
