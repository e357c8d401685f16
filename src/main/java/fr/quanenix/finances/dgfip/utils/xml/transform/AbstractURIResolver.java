package fr.quanenix.finances.dgfip.utils.xml.transform;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Document;

/**
 * Résolveur des URI lues par les feuilles XSL d'un document : il connaît le document transformé,
 * le résolveur auquel il se rapporte et l'URL de base des feuilles.
 */
public abstract class AbstractURIResolver implements URIResolver {

	protected Document document;

	protected URIResolver parent;

	protected String baseUrl;

	/**
	 * Prépare le résolveur avant une transformation. Un résolveur ne se rapporte pas à lui-même
	 * (la fabrique à laquelle il est déjà donné le rend comme son résolveur).
	 */
	public static void initializationHelper(AbstractURIResolver resolver, Document document, URIResolver parent, String baseUrl) {
		resolver.document = document;
		resolver.parent = parent == resolver ? null : parent;
		resolver.baseUrl = baseUrl;
	}
}
