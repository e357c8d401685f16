/*
 * Model of a rules element: its id attribute and its section children, kept in document order. The
 * archive import walks those sections in that order, and marshall writes them back in the same
 * order. Any child that is not a section is left to the superclass.
 */
package fr.quanenix.finances.dgfip.obmevo.importers.archives.rules;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;
import fr.quanenix.finances.dgfip.obmevo.common.config.AbstractModel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * Règles d'import d'une archive (schéma d'import) : ses sections, importées dans l'ordre.
 * <p>
 * &lt;rules id="import-full"&gt;&lt;section .../&gt;...&lt;/rules&gt;
 */
public class RulesModel extends AbstractModel {

	public static final QName QN = new QName("rules");

	private String id;
	private final List<SectionModel> sections = new ArrayList<SectionModel>();

	public RulesModel(QName qname) {
		super(qname);
	}

	/**
	 * Returns this, so the parser keeps filling the same object with its children.
	 */
	public XmlMarshallable getAttributes(XmlAttributes attributes) {
		id = attributes.getValue("id");
		return this;
	}

	@Override
	public void addChild(XmlMarshallable child, QName tag) throws SAXException {
		if (child instanceof SectionModel) {
			sections.add((SectionModel) child);
		} else {
			// Any child that is not a section goes to AbstractModel's handling.
			super.addChild(child, tag);
		}
	}

	public String getId() {
		return id;
	}

	public List<SectionModel> getSections() {
		// The internal list itself is returned, so any change a caller makes alters the model.
		return sections;
	}

	public void marshall(XmlOutputter out) {
		out.startTag(qname);
		attr(out, "id", id);
		for (SectionModel sm : sections) {
			sm.marshall(out);
		}
		out.endTag(qname);
	}
}
