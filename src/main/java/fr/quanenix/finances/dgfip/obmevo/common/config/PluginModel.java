/*
 * Reads one plugin tag. Its attributes become plain fields, and its children are sorted by type
 * into properties, required criteria and optional criterion references, each list in document
 * order. validate then demands id, class and type. isAvailableFor answers from the comma-separated
 * available-for list. marshall writes the attributes, then the three lists in that fixed order, so
 * children of different kinds that were interleaved in the source come out grouped.
 */
package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * Plug-in d'un élément, instancié par son nom de classe : recherche ("search") ou export
 * ("export"), avec ses propriétés, ses critères obligatoires et les critères de l'élément qu'il
 * accepte en option.
 */
public class PluginModel extends AbstractModel {

	public static final QName QN = new QName ("plugin");

	private String id;
	private String pluginClass;
	private String pluginType;
	private String displayName;
	private String resource;
	private List<String> availableFor;
	/**
	 * Properties in document order, exposed as a Vector by getProperties.
	 */
	private Vector<PropertyModel> properties = new Vector<PropertyModel> ();
	private List<CritereModel> criteres = new ArrayList<CritereModel> ();
	/**
	 * References to criteria of the element that the plugin accepts as optional.
	 */
	private List<CritereRefModel> criteresOp = new ArrayList<CritereRefModel> ();

	public PluginModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		id = attributes.getValue ("id");
		pluginClass = attributes.getValue ("class");
		pluginType = attributes.getValue ("type");
		displayName = attributes.getValue ("display-name");
		resource = attributes.getValue ("resource");
		String s = attributes.getValue ("available-for");
		// Example: " jdbc , xml " is trimmed to "jdbc , xml" and split on commas with their
		// surrounding blanks into [jdbc, xml]. An absent attribute keeps null, which means every
		// layer. An empty attribute gives [""], which matches no real layer name. Arrays.asList
		// returns a fixed-size list.
		availableFor = s == null ? null : Arrays.asList (s.trim ().split ("\\s*,\\s*"));
		return this;
	}

	@Override
	public void addChild (XmlMarshallable child, QName tag) throws SAXException {
		// Children of any other type go to the parent class handling.
		if (child instanceof PropertyModel) {
			properties.add ((PropertyModel) child);
		} else if (child instanceof CritereModel) {
			criteres.add ((CritereModel) child);
		} else if (child instanceof CritereRefModel) {
			criteresOp.add ((CritereRefModel) child);
		} else {
			super.addChild (child, tag);
		}
	}

	@Override
	public void validate () throws InvalidXmlDefinition {
		required ("id", id);
		required ("class", pluginClass);
		required ("type", pluginType);
	}

	public String getId () {
		return id;
	}

	public String getPluginClass () {
		return pluginClass;
	}

	/** "search" ou "export" */
	public String getPluginType () {
		return pluginType;
	}

	public String getDisplayName () {
		return displayName;
	}

	public String getResource () {
		return resource;
	}

	/** vrai si le plug-in fonctionne sur cette couche de persistance (toutes si rien n'est dit) */
	public boolean isAvailableFor (String layerName) {
		// A null list means no restriction. Otherwise the match is exact and case-sensitive, so
		// "JDBC" does not match "jdbc".
		return availableFor == null || availableFor.contains (layerName);
	}

	public Vector<PropertyModel> getProperties () {
		return properties;
	}

	public List<CritereModel> getCriteres () {
		return criteres;
	}

	public List<CritereRefModel> getCriteresOp () {
		return criteresOp;
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "id", id);
		attr (out, "class", pluginClass);
		attr (out, "type", pluginType);
		attr (out, "display-name", displayName);
		attr (out, "resource", resource);
		if (availableFor != null) {
			// The names are rejoined with a bare comma, so blanks around commas in the source are
			// not kept.
			out.addAttribute ("available-for", String.join (",", availableFor));
		}
		for (PropertyModel pm : properties) {
			pm.marshall (out);
		}
		for (CritereModel cm : criteres) {
			cm.marshall (out);
		}
		for (CritereRefModel crm : criteresOp) {
			crm.marshall (out);
		}
		out.endTag (qname);
	}
}
