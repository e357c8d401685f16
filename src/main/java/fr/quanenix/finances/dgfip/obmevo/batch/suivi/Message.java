package fr.quanenix.finances.dgfip.obmevo.batch.suivi;

/**
 * Un message d'un traitement. Sévérités : I (information), EN (erreur non bloquante), EB
 * (erreur bloquante).
 */
public class Message {

	private String severity;
	private final String text;
	private String infoCompl;

	Message(String severity, String text) {
		this.severity = severity;
		this.text = text;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	/** le complément d'information (résultat de l'opération annoncée par le message) */
	public void setInfoCompl(String infoCompl) {
		this.infoCompl = infoCompl;
	}

	String getSeverity() {
		return severity;
	}

	@Override
	public String toString() {
		return "[" + severity + "] " + text + (infoCompl != null ? " - " + infoCompl : "");
	}
}
