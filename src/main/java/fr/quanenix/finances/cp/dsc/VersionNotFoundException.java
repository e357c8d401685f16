package fr.quanenix.finances.cp.dsc;

/**
 * Exception levée lorsqu'une version de la maquette n'existe pas.
 */
public class VersionNotFoundException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * With exactly one exercise, the message says the template is unavailable for it. With several
   * exercises, or none, "ni pour" is added once per exercise: A and B give "... n'est disponible
   * ni pour A ni pour B."
   */
  private static String buildMessage(String norme, String declinaison, String... exercices) {
    String result;
    if (exercices.length == 1) {
      result = String.format("La maquette %s - %s n'est pas disponible pour %s.", norme, declinaison, exercices[0]);
    } else {
      StringBuilder sb = new StringBuilder(String.format("La maquette %s - %s n'est disponible", norme, declinaison));
      for (int i = 0; i < exercices.length; i++) {
        sb.append(" ni pour ").append(exercices[i]);
      }
      sb.append(".");
      result = sb.toString();
    }
    return result;
  }

  /**
   * Constructeur de l'exception.
   * 
   * @param cause
   *          Exception d'origine notamment de l'erreur d'accès à la version
   *          propertie.
   * @param norme
   *          Nom de la norme
   * @param declinaison
   *          Déclinaison de la norme
   * @param exercices Exercices dont la version n'a pas été trouvée.
   */
  public VersionNotFoundException(Throwable cause, String norme, String declinaison, String... exercices) {
    super(buildMessage(norme, declinaison, exercices), cause);
  }

}
