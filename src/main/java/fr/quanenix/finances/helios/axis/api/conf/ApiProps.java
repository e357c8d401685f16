package fr.quanenix.finances.helios.axis.api.conf;

/**
 * Clefs de configuration de l'API cliente Axis (fichier axis.conf).
 */
public enum ApiProps implements DefaultProps {
	/** durée de validité d'un contexte, en ms */
	timeout("300000"),
	/** fichier PEM (classpath puis disque) de la clef publique du serveur */
	crypt_server_public_key(null),
	/** durée de vie de la clef AES générée, en ms */
	crypt_public_key_refresh_interval("86400000"),
	/** fichier (PEM ou DER) du certificat client dont le CN est transmis */
	client_certificate(null);

	private final String defaultValue;

	private ApiProps(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}
}
