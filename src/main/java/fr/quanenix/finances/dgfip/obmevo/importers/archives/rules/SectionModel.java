package fr.quanenix.finances.dgfip.obmevo.importers.archives.rules;

import fr.quanenix.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;
import fr.quanenix.finances.dgfip.obmevo.common.config.AbstractModel;

import java.util.regex.Pattern;

import javax.xml.namespace.QName;

/**
 * Section des règles d'import d'une archive : les fichiers de l'archive dont le nom (sans
 * répertoire) répond à l'expression régulière pattern sont des documents du type document.
 * <p>
 * &lt;section name="paye" document="documentPaye" pattern=".*\.xhl"/&gt;
 */
public class SectionModel extends AbstractModel {

	public static final QName QN = new QName("section");

	private String name;
	private String document;
	private Pattern pattern;

	public SectionModel(QName qname) {
		super(qname);
	}

	public XmlMarshallable getAttributes(XmlAttributes attributes) {
		name = attributes.getValue("name");
		document = attributes.getValue("document");
		String p = attributes.getValue("pattern");
		pattern = p == null ? null : Pattern.compile(p);
		return this;
	}

	@Override
	public void validate() throws InvalidXmlDefinition {
		required("name", name);
		required("document", document);
		required("pattern", pattern == null ? null : pattern.pattern());
	}

	public String getName() {
		return name;
	}

	/** l'identifiant du type de document des fichiers de la section */
	public String getDocument() {
		return document;
	}

	/** vrai si le fichier de l'archive (nom sans répertoire) est de cette section */
	public boolean accept(String fileName) {
		return pattern.matcher(fileName).matches();
	}

	public void marshall(XmlOutputter out) {
		out.startTag(qname);
		attr(out, "name", name);
		attr(out, "document", document);
		attr(out, "pattern", pattern.pattern());
		out.endTag(qname);
	}
}
