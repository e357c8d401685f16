package fr.quanenix.finances.helios.axis.api.conf;

/**
 * Propriétés énumérées qui portent leur valeur par défaut (lue par Configuration
 * quand axis.conf ne la donne pas).
 */
public interface DefaultProps {

	/** valeur par défaut, null si aucune */
	public String getDefaultValue();
}
