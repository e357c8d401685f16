package fr.quanenix.finances.cp.utils.xml.marshal;

import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler SAX qui construit l'arbre des {@link XmlMarshallable} : chaque élément dont le
 * QName figure dans le mapping devient une instance de la classe associée (constructeur
 * (QName), sinon sans argument), reçoit ses attributs et son texte, est validé à la
 * fermeture de sa balise puis rattaché au plus proche parent construit. Les éléments
 * absents du mapping sont ignorés avec leur texte.
 */
public class XmlUnMarshaller extends DefaultHandler {

	private final HashMap mapping;
	private final Deque<Object> stack = new ArrayDeque<Object> ();
	private static final Object IGNORED = new Object ();
	private XmlMarshallable marshallable = null;
	private XmlMarshallable dataToChange = null;

	public XmlUnMarshaller (HashMap mapping) {
		super ();
		this.mapping = mapping;
	}

	public XmlMarshallable getMarshallable () {
		return marshallable;
	}

	/**
	 * Mode modification : la racine lue est l'objet donné, et chaque enfant est d'abord
	 * cherché parmi ceux qu'il a déjà (getChildToModify).
	 */
	public void setDataToChange (XmlMarshallable data) {
		this.dataToChange = data;
	}

	@Override
	public void startDocument () throws SAXException {
		stack.clear ();
		marshallable = null;
	}

	@Override
	public void startElement (String uri, String localName, String qName, Attributes atts) throws SAXException {
		QName qn = new QName (uri == null ? "" : uri, localName);
		Class<?> clazz = (Class<?>) mapping.get (qn);
		if (clazz == null) {
			stack.push (IGNORED);
			return;
		}
		XmlMarshallable parent = currentObject ();
		XmlMarshallable obj = null;
		if (dataToChange != null) {
			if (stack.isEmpty ()) {
				obj = dataToChange;
			} else if (parent != null) {
				obj = parent.getChildToModify (uri, localName, qName, atts);
			}
			if (obj instanceof NoeudModifiable) {
				((NoeudModifiable) obj).resetCharData ();
				((NoeudModifiable) obj).modifyAttrs (atts);
				stack.push (new Existing (obj));
				return;
			}
		}
		if (obj == null) {
			obj = newInstance (clazz, qn);
		}
		stack.push (obj.getAttributes (new XmlAttributes (atts)));
	}

	@Override
	public void characters (char[] ch, int start, int length) throws SAXException {
		XmlMarshallable current = stack.isEmpty () ? null : asMarshallable (stack.peek ());
		if (current != null) {
			current.addCharacterData (new String (ch, start, length));
		}
	}

	@Override
	public void endElement (String uri, String localName, String qName) throws SAXException {
		Object top = stack.pop ();
		if (top == IGNORED) {
			return;
		}
		XmlMarshallable obj = asMarshallable (top);
		obj.validate ();
		XmlMarshallable parent = currentObject ();
		if (parent != null && !(top instanceof Existing)) {
			parent.addChild (obj, new QName (uri == null ? "" : uri, localName));
		}
		if (parent == null && marshallable == null) {
			marshallable = obj;
		}
	}

	/** le plus proche objet construit dans la pile, null s'il n'y en a pas */
	private XmlMarshallable currentObject () {
		for (Object o : stack) {
			XmlMarshallable m = asMarshallable (o);
			if (m != null) {
				return m;
			}
		}
		return null;
	}

	private static XmlMarshallable asMarshallable (Object o) {
		if (o instanceof Existing) {
			return ((Existing) o).data;
		}
		return o instanceof XmlMarshallable ? (XmlMarshallable) o : null;
	}

	private static XmlMarshallable newInstance (Class<?> clazz, QName qn) throws SAXException {
		try {
			try {
				Constructor<?> c = clazz.getDeclaredConstructor (QName.class);
				c.setAccessible (true);
				return (XmlMarshallable) c.newInstance (qn);
			} catch (NoSuchMethodException e) {
				Constructor<?> c = clazz.getDeclaredConstructor ();
				c.setAccessible (true);
				return (XmlMarshallable) c.newInstance ();
			}
		} catch (Exception e) {
			throw new SAXException ("impossible d'instancier " + clazz.getName () + " pour " + qn, e);
		}
	}

	/** objet déjà présent (mode modification) : il n'est pas rattaché une seconde fois */
	private static final class Existing {
		final XmlMarshallable data;

		Existing (XmlMarshallable data) {
			this.data = data;
		}
	}
}
