/*
 * Stand-in for org.netbeans.spi.wizard.Wizard of the standalone Swing wizard library (no Maven
 * Central artifact): an ordered list of pages sharing one data map, the current step, the problem
 * that blocks moving on, and the observers told of changes.
 */
package org.netbeans.spi.wizard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Wizard {

  private final WizardPage[] pages;
  private final WizardPage.WizardResultProducer producer;
  private final Map<Object, Object> data = new HashMap<Object, Object>();
  private final List<WizardObserver> observers = new ArrayList<WizardObserver>();
  private int current = 0;
  private String problem = null;

  Wizard(WizardPage[] pages, WizardPage.WizardResultProducer producer) {
    this.pages = pages.clone();
    this.producer = producer;
    for (WizardPage page : this.pages) {
      page.attach(this);
    }
  }

  /** Step ids, in order: the simple class names of the pages. */
  public String[] getAllSteps() {
    String[] steps = new String[pages.length];
    for (int i = 0; i < pages.length; i++) {
      steps[i] = pages[i].getStepId();
    }
    return steps;
  }

  public String getStepDescription(String step) {
    WizardPage page = getPage(step);
    return page == null ? null : page.getStepDescription();
  }

  public String getCurrentStep() {
    return pages[current].getStepId();
  }

  /** The message that blocks Next and Finish, or null. */
  public String getProblem() {
    return problem;
  }

  public boolean canGoBack() {
    return current > 0;
  }

  public boolean canGoNext() {
    return problem == null && current < pages.length - 1;
  }

  public boolean canFinish() {
    return problem == null && current == pages.length - 1;
  }

  public void addWizardObserver(WizardObserver observer) {
    observers.add(observer);
  }

  Map<Object, Object> getData() {
    return data;
  }

  WizardPage getPage(String step) {
    for (WizardPage page : pages) {
      if (page.getStepId().equals(step)) {
        return page;
      }
    }
    return null;
  }

  WizardPage getCurrentPage() {
    return pages[current];
  }

  /** Asks the current page whether it may be left, then shows the next one. */
  void next() {
    if (!canGoNext()) {
      return;
    }
    WizardPage page = pages[current];
    if (page.allowNext(page.getStepId(), data, this) == WizardPanelNavResult.PROCEED) {
      current++;
      fireSelectionChanged();
      pages[current].revalidateContents(null, null);
    }
  }

  void back() {
    if (canGoBack()) {
      current--;
      fireSelectionChanged();
      pages[current].revalidateContents(null, null);
    }
  }

  /** Returns the producer's result; a WizardException keeps the wizard open with its message. */
  Object finish() throws WizardException {
    return producer.finish(data);
  }

  void setProblem(String problem) {
    boolean changed = (problem == null) ? this.problem != null : !problem.equals(this.problem);
    this.problem = problem;
    if (changed) {
      for (WizardObserver observer : new ArrayList<WizardObserver>(observers)) {
        observer.navigabilityChanged(this);
      }
    }
  }

  private void fireSelectionChanged() {
    for (WizardObserver observer : new ArrayList<WizardObserver>(observers)) {
      observer.selectionChanged(this);
    }
  }
}
