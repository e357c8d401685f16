package fr.quanenix.finances.dgfip.utils.xml;

import javax.xml.namespace.NamespaceContext;

/**
 * Les correspondances préfixe / espace de noms du marshalling, utilisables par XPath.
 */
public class NamespaceContextImpl extends fr.quanenix.finances.cp.utils.xml.marshal.escapers.NamespaceContextImpl
		implements NamespaceContext {
}
