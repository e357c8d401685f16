package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;
import fr.quanenix.finances.dgfip.utils.Pair;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.namespace.QName;

/**
 * Liste de choix alimentée par le référentiel (nomenclature) du document : path désigne les
 * entrées, code et libelle leurs valeurs, relatifs à chaque entrée.
 */
public class RecherchePaireModel extends AbstractModel {

	public static final QName QN = new QName ("recherche-paire");

	private String path;
	private String codePath;
	private String libellePath;

	public RecherchePaireModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		path = attributes.getValue ("path");
		codePath = attributes.getValue ("code");
		libellePath = attributes.getValue ("libelle");
		return this;
	}

	public String getPath () {
		return path;
	}

	public String getCodePath () {
		return codePath;
	}

	public String getLibellePath () {
		return libellePath;
	}

	/** une collection vide, à remplir avec les paires trouvées */
	public Collection<Pair> getNewRecipient () {
		return new ArrayList<Pair> ();
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "path", path);
		attr (out, "code", codePath);
		attr (out, "libelle", libellePath);
		out.endTag (qname);
	}
}
