package fr.quanenix.finances.cp.utils.xml.marshal;

import org.xml.sax.Attributes;

/**
 * <p>
 * Description : Interface pour les données unmarshallables avec valeurs déjà
 * chargées
 * </p>
 * 
 */
public interface NoeudModifiable
		extends XmlMarshallable {
	/**
	 * setParent
	 * 
	 * @param parent
	 */
	public void setParentAsNoeudModifiable (NoeudModifiable parent);

	/**
	 * Récupère un nouvel objet unmarshall avec les paramètres passés en cache
	 * 
	 * @param uri
	 * @param localName
	 * 
	 * @return l'objet créé
	 */
	public NoeudModifiable getChildAsNoeudModifiable (String uri, String localName) ;

	/**
	 * modif un attribut
	 * 
	 * @param attName
	 * @param attValue
	 */
	public void modifyAttr (String attName, String attValue) ;

	/**
	 * modif des attributes
	 * 
	 * @param attributes
	 */
	public void modifyAttrs (Attributes attributes) ;

	/**
	 * getParent
	 * 
	 * @return le parent
	 */
	public NoeudModifiable getParentAsNoeudModifiable() ;

	/**
	 * getIdAttrNames
	 * 
	 * @param childName
	 * @return
	 */
	public String[] getChildIdAttrName (String childName);

	/**
	 * resetCharData
	 */
	public void resetCharData ();

	/**
	 * getValue d'attributes id
	 * @return
	 */
	public String getIdValue();

	/** get le path XPath de l'élément */
	public String getConfigXPath ();

}
