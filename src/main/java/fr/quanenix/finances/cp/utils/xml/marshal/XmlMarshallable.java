package fr.quanenix.finances.cp.utils.xml.marshal;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public interface XmlMarshallable extends Cloneable {

	/**
	 * Construction avec les attributs passés
	 * 
	 * @param attributes
	 *            les attributs de l'objet à construire
	 * @return this
	 */
	public XmlMarshallable getAttributes (XmlAttributes attributes) throws SAXException;

	/**
	 * Construction avec les caractères passés en paramètre
	 * 
	 * @param cData
	 *            les caractères à rajouter
	 */
	public void addCharacterData (String cData) throws SAXException;

	/**
	 * Appelé à la fin de la construction de l'objet = à la fermeture de la
	 * balise qui contient l'objet, permet d'affecter les données de type
	 * #CDATA quand on est certain que l'on a toutes les données
	 */
	public void validate () throws InvalidXmlDefinition;

	/**
	 * Rajoute un enfant à cet XmlMarshallable
	 * 
	 * @param data
	 *            l'enfant
	 * @param xmlTagName
	 *            le nom du tag à utiliser pour cet enfant ( <b>xmlTagName</b>.
	 *            pour widgets)
	 */
	public void addChild (XmlMarshallable data, QName xmlTagName) throws SAXException;

	/**
	 * Ecriture des données dans le fichier
	 * 
	 * @param out
	 *            l'XmlOutputter pour l'écriture
	 */
	public void marshall (XmlOutputter out);

	/**
	 * clonage <b>Attention, favoriser (et utiliser de préférence) le
	 * constructeur protected pour le clonage. cf. la javadoc du constructeur
	 * protected.</b>
	 * 
	 * @return XmlMarshallable
	 * @see java.lang.Object#clone()
	 */
	public Object clone ();
	
	/**
	 * getChildToModify
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param atts
	 * @return Null s'il n'y a aucun enfant sinon un XmlMarshallable avec toutes les valeurs contenue dans "atts" déjà setter.
	 */
	public XmlMarshallable getChildToModify(String uri, String localName, String qName, Attributes atts);
	
	/**
	 * @return Le nom du QName associé au XmlMarshallable 
	 */
	public QName getQName();
}
