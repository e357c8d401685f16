package fr.quanenix.finances.cp.obmevo.plugin.generatorPesPjs;

import javax.swing.JFrame;

/**
 * Assistant du générateur de flux PES PJ ouvert par l'outil GenPesPjs : le même que WizardPesPj.
 */
public class DlgGenPesPjs extends WizardPesPj {

  public DlgGenPesPjs(JFrame parent, boolean modal) {
    super(parent, modal);
  }
}
