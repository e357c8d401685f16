package fr.quanenix.finances.dgfip.obmevo.common.config.customLinks;

/**
 * Levée par un {@link CustomLinkResolver} qui ne trouve pas la destination d'un lien ; le message
 * est montré à l'utilisateur.
 */
public class UnresolvedException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnresolvedException (String message) {
		super (message);
	}
}
