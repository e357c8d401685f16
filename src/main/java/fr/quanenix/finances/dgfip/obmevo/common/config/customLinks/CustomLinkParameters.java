/*
 * A plain holder filled through setters and addParameter and read through getters. It does no link
 * parsing itself. getCustomLinkResolverName looks up the source document in a DocumentsModel and
 * returns the resolver class that document declares. It throws IllegalArgumentException when the
 * document is unknown or declares no resolver.
 */
package fr.quanenix.finances.dgfip.obmevo.common.config.customLinks;

import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentsModel;

import java.util.Properties;

/**
 * Paramètres d'un lien "obmevo:/customLink?..." : le document, l'état, l'élément, la collectivité
 * et le budget d'où part le lien, et les autres paramètres de l'URL.
 */
public class CustomLinkParameters {

	private String srcDocId;
	private String srcEtatId;
	private String srcElementId;
	private String srcCollectivite;
	private String srcBudget;
	/**
	 * Extra URL parameters by name. A later addParameter with the same name overwrites the earlier
	 * value.
	 */
	private final Properties parameters = new Properties ();

	public CustomLinkParameters () {
		super ();
	}

	public String getSrcDocId () {
		return srcDocId;
	}

	public void setSrcDocId (String srcDocId) {
		this.srcDocId = srcDocId;
	}

	public String getSrcEtatId () {
		return srcEtatId;
	}

	public void setSrcEtatId (String srcEtatId) {
		this.srcEtatId = srcEtatId;
	}

	public String getSrcElementId () {
		return srcElementId;
	}

	public void setSrcElementId (String srcElementId) {
		this.srcElementId = srcElementId;
	}

	public String getSrcCollectivite () {
		return srcCollectivite;
	}

	public void setSrcCollectivite (String srcCollectivite) {
		this.srcCollectivite = srcCollectivite;
	}

	public String getSrcBudget () {
		return srcBudget;
	}

	public void setSrcBudget (String srcBudget) {
		this.srcBudget = srcBudget;
	}

	/**
	 * Returns null for a parameter that was never added.
	 */
	public String getParameter (String name) {
		return parameters.getProperty (name);
	}

	/**
	 * Properties rejects a null name or value with a NullPointerException.
	 */
	public void addParameter (String name, String value) {
		parameters.setProperty (name, value);
	}

	/** la classe de résolution déclarée par le document d'où part le lien */
	public String getCustomLinkResolverName (DocumentsModel documents) {
		// If no document matches srcDocId, this fails with the id in the message instead of
		// returning null.
		DocumentModel dm = documents.getDocumentById (srcDocId);
		if (dm == null) {
			throw new IllegalArgumentException ("document " + srcDocId + " inconnu");
		}
		// A document can exist yet declare no resolver. That case fails too, so a returned name is
		// never null.
		String ret = dm.getCustomLinkResolverName ();
		if (ret == null) {
			throw new IllegalArgumentException ("le document " + srcDocId + " ne déclare pas de custom-link-resolver");
		}
		return ret;
	}
}
