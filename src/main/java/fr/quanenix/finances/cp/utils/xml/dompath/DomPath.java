package fr.quanenix.finances.cp.utils.xml.dompath;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;

/**
 * Chemin XPath d'une valeur, relatif à un noeud, compilé une fois et lu sur autant de noeuds que
 * voulu.
 */
public class DomPath {

	private final XPathExpression expression;

	public DomPath(String path, NamespaceContext namespaces) throws XPathExpressionException {
		XPath xpath = FactoryProvider.getXPathFactory().newXPath();
		xpath.setNamespaceContext(namespaces);
		expression = xpath.compile(path);
	}

	/**
	 * @param node le noeud de départ (null : pas de valeur)
	 * @param emptyIfMissing rend "" plutôt que null quand le chemin ne donne pas de valeur
	 * @return la valeur texte du chemin
	 */
	public Object getValue(Node node, boolean emptyIfMissing) throws XPathExpressionException {
		String value = node == null ? "" : (String) expression.evaluate(node, XPathConstants.STRING);
		return value.length() > 0 || emptyIfMissing ? value : null;
	}
}
