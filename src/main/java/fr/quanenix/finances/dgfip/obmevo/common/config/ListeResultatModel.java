package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * Liste de résultats d'un élément : les champs dans l'ordre des colonnes, les colonnes cachées,
 * le tri par défaut (ids des champs séparés par des virgules) et l'ordre de chaque tri (ASC ou
 * DESC, dans le même ordre).
 */
public class ListeResultatModel extends AbstractModel {

	public static final QName QN = new QName ("liste-resultat");

	private Vector<ChampModel> listeChamps = new Vector<ChampModel> ();
	private Hashtable<String, ChampModel> champs = new Hashtable<String, ChampModel> ();
	private List<HiddenModel> hiddens = new ArrayList<HiddenModel> ();
	private String triDefaut = "";
	private String ordre = "";
	private ElementModel parent;

	public ListeResultatModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		String s = attributes.getValue ("tri-defaut");
		triDefaut = s == null ? "" : s.replaceAll ("\\s", "");
		s = attributes.getValue ("ordre");
		ordre = s == null ? "" : s.replaceAll ("\\s", "");
		return this;
	}

	/** ajoute un champ (à la fin des colonnes) ou une colonne cachée */
	@Override
	public void addChild (XmlMarshallable child, QName tag) throws SAXException {
		if (child instanceof ChampModel) {
			ChampModel cm = (ChampModel) child;
			listeChamps.add (cm);
			champs.put (cm.getId (), cm);
		} else if (child instanceof HiddenModel) {
			hiddens.add ((HiddenModel) child);
		} else {
			super.addChild (child, tag);
		}
	}

	public Vector<ChampModel> getListeChamps () {
		return listeChamps;
	}

	/** les champs par id */
	public Map<String, ChampModel> getChamps () {
		return champs;
	}

	public List<HiddenModel> getHiddens () {
		return hiddens;
	}

	public String getTriDefaut () {
		return triDefaut;
	}

	public void setTriDefaut (String triDefaut) {
		this.triDefaut = triDefaut;
	}

	public String getOrdre () {
		return ordre;
	}

	public void setOrdre (String ordre) {
		this.ordre = ordre;
	}

	public ElementModel getParent () {
		return parent;
	}

	public void setParent (ElementModel parent) {
		this.parent = parent;
	}

	public void removeAllChamps () {
		listeChamps.clear ();
		champs.clear ();
	}

	/**
	 * Remplace les champs affichables par ceux de la liste donnée, dans son ordre, après les champs
	 * non affichables qui gardent leur place. Les champs non affichables de la liste sont ignorés.
	 */
	public void changeAllDisplayableChamps (Vector<ChampModel> displayable) {
		Vector<ChampModel> kept = new Vector<ChampModel> ();
		for (ChampModel cm : listeChamps) {
			if (!cm.isAffichable ()) {
				kept.add (cm);
			}
		}
		for (ChampModel cm : displayable) {
			if (cm.isAffichable ()) {
				kept.add (cm);
			}
		}
		removeAllChamps ();
		for (ChampModel cm : kept) {
			listeChamps.add (cm);
			champs.put (cm.getId (), cm);
		}
	}

	/** copie dont les champs sont des copies : les modifier ne touche pas l'original */
	@Override
	public ListeResultatModel clone () {
		ListeResultatModel ret = (ListeResultatModel) super.clone ();
		ret.listeChamps = new Vector<ChampModel> ();
		ret.champs = new Hashtable<String, ChampModel> ();
		for (ChampModel cm : listeChamps) {
			ChampModel copy = cm.clone ();
			ret.listeChamps.add (copy);
			ret.champs.put (copy.getId (), copy);
		}
		ret.hiddens = new ArrayList<HiddenModel> (hiddens);
		return ret;
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		out.addAttribute ("tri-defaut", triDefaut);
		out.addAttribute ("ordre", ordre);
		for (ChampModel cm : listeChamps) {
			cm.marshall (out);
		}
		for (HiddenModel hm : hiddens) {
			hm.marshall (out);
		}
		out.endTag (qname);
	}
}
