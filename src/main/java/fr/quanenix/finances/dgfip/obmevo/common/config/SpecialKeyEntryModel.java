package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import javax.xml.namespace.QName;

/**
 * Liste de choix alimentée par les valeurs d'une clé spéciale. Si elle dépend d'une autre saisie,
 * key1 nomme cette saisie ("##VALEUR:id##") dont la valeur filtre la clé de rang supérieur.
 */
public class SpecialKeyEntryModel extends AbstractModel {

	public static final QName QN = new QName ("special-key-entry");

	private int pos;
	private boolean depends;
	private boolean distinct;
	private Key key1;

	public SpecialKeyEntryModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		String s = attributes.getValue ("pos");
		pos = s == null ? 1 : Integer.parseInt (s.trim ());
		depends = bool (attributes.getValue ("depends"), false);
		distinct = bool (attributes.getValue ("distinct"), true);
		s = attributes.getValue ("key1");
		key1 = s == null ? null : new Key (s);
		return this;
	}

	public int getPos () {
		return pos;
	}

	public boolean isDepends () {
		return depends;
	}

	public boolean isDistinct () {
		return distinct;
	}

	public Key getKey1 () {
		return key1;
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		out.addAttribute ("pos", pos);
		out.addAttribute ("depends", depends);
		out.addAttribute ("distinct", distinct);
		if (key1 != null) {
			out.addAttribute ("key1", key1.getData ());
		}
		out.endTag (qname);
	}

	/** la saisie dont dépend la liste */
	public static class Key {
		private final String data;

		Key (String data) {
			this.data = data;
		}

		public String getData () {
			return data;
		}
	}
}
