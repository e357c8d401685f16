package fr.quanenix.finances.cp.obmevo.plugin.generatorPesPjs;

/**
 * Interface for reporting status about the application to the user. This allows
 * writing test scripts, using command line interface, using gui options pane,
 * or whatever you want to, to easily report status information to the user.
 */
public interface IStatusReporter {

  /**
   * Reports information to the user.
   */
  void info(String statusMessage, String title);

  /**
   * Reports a warning to the user.
   */
  void warning(String statusMessage, String title);

  /**
   * Reports an error to the user.
   */
  void error(String statusMessage, String title);
}
