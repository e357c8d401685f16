package fr.quanenix.finances.cp.obmevo.controls.pesv2;

import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.controls.core.AbstractUnitControl;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Hashtable;

/**
 * Base des contrôles PES V2 : fabrication des anomalies à partir du fichier des messages, et
 * vérifications des clés (Luhn, RIB, IBAN).
 */
public abstract class ControlUtilsPes extends AbstractUnitControl implements ConstantsControlsPESv2 {

	/**
	 * Anomalie d'un bordereau ou d'une pièce (elementEnAnomalie "Bordereau" ou "Piece"), pointée sur
	 * le noeud nodeId s'il est donné. Le contrôle passe au statut 1.
	 */
	public static Anomalie addPesAnomalie(AbstractUnitControl ctl, DocumentModel dm, MessagesProvider mp,
			boolean isDepense, String exer, String typBord, String idBord, String idMessage, String nodeId,
			String elementEnAnomalie, String idPce) {
		Anomalie ano = nouvelleAnomalie(ctl, dm, mp, idMessage);
		if (nodeId != null) {
			ano.addNode(nodeId);
		}
		completerBordereau(ano, isDepense, exer, typBord, idBord, elementEnAnomalie, idPce);
		return ano;
	}

	/**
	 * Comme addPesAnomalie, pour une balise absente : l'anomalie vise l'enfant missingTag du noeud
	 * parentNodeId.
	 */
	public static Anomalie addPesAnomalieWithTag(AbstractUnitControl ctl, DocumentModel dm, MessagesProvider mp,
			boolean isDepense, String exer, String typBord, String idBord, String idMessage, String parentNodeId,
			String missingTag, String elementEnAnomalie, String idPce) {
		Anomalie ano = nouvelleAnomalie(ctl, dm, mp, idMessage);
		ano.addNode(parentNodeId, missingTag);
		completerBordereau(ano, isDepense, exer, typBord, idBord, elementEnAnomalie, idPce);
		return ano;
	}

	/** anomalie d'une pièce justificative (PES_PJ), repérée par son IdUnique */
	public static Anomalie addPesPjAnomalie(AbstractUnitControl ctl, DocumentModel dm, MessagesProvider mp,
			String idMessage, String nodeId, String idUnique) {
		Anomalie ano = nouvelleAnomalie(ctl, dm, mp, idMessage);
		if (nodeId != null) {
			ano.addNode(nodeId);
		}
		completerPj(ano, idUnique);
		return ano;
	}

	/** anomalie d'une pièce justificative pour une balise absente sous le noeud parentNodeId */
	public static Anomalie addPesPjAnomalieWithTag(AbstractUnitControl ctl, DocumentModel dm, MessagesProvider mp,
			String idMessage, String parentNodeId, String tag, String idUnique) {
		Anomalie ano = nouvelleAnomalie(ctl, dm, mp, idMessage);
		ano.addNode(parentNodeId, tag);
		completerPj(ano, idUnique);
		return ano;
	}

	/**
	 * Anomalie de signature, portée par le fichier entier ; pointée sur le noeud nodeId (ou sur son
	 * enfant absent tag) s'il est donné.
	 */
	public static Anomalie addPesSignAnomalie(AbstractUnitControl ctl, DocumentModel dm, MessagesProvider mp,
			String idMessage, String nodeId, String tag) {
		Anomalie ano = nouvelleAnomalie(ctl, dm, mp, idMessage);
		if (nodeId != null) {
			ano.addNode(nodeId, tag);
		}
		ano.setXslParams(xslParams(ano, ""));
		return ano;
	}

	private static Anomalie nouvelleAnomalie(AbstractUnitControl ctl, DocumentModel dm, MessagesProvider mp,
			String idMessage) {
		ctl.setStatusControle(1);
		Anomalie ano = new Anomalie(dm, ctl.getControlId());
		ano.setRegle(mp.getRegleFonctionnelle(idMessage));
		ano.setMessage(mp.getLibelle(idMessage));
		ano.setIdMessage(idMessage);
		ano.setSeverity(mp.getSeverity(idMessage));
		ano.setSeverityHelios(mp.getSeverityHelios(idMessage));
		return ano;
	}

	private static void completerBordereau(Anomalie ano, boolean isDepense, String exer, String typBord,
			String idBord, String elementEnAnomalie, String idPce) {
		boolean bordereau = "Bordereau".equals(elementEnAnomalie);
		ano.setElementEnAnomalie(elementEnAnomalie);
		Hashtable<String, Object> xslParams = xslParams(ano, bordereau ? "Bordereau" : "");
		xslParams.put("mandatId", bordereau || idPce == null ? "" : idPce);
		ano.setXslParams(xslParams);
		ano.setEtatID(isDepense ? "PES_DepenseAller" : "PES_RecetteAller");
		ano.setElementImportable(isDepense ? BORDEREAU_DEPENSE : BORDEREAU_RECETTE);
		ano.setIdElementImportable(idBord);
		ano.setxPath("@added:primary-key='" + exer + "-" + typBord + "-" + idBord + "'");
		ano.setLibelleLien(elementEnAnomalie + " " + (bordereau ? idBord : idPce));
	}

	/** les paramètres de la feuille de style qui montre l'élément de l'anomalie */
	private static Hashtable<String, Object> xslParams(Anomalie ano, String elementId) {
		Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
		xslParams.put("elementId", elementId);
		xslParams.put("browser-destination", "internal");
		xslParams.put("anoId", ano.getIdObject());
		return xslParams;
	}

	private static void completerPj(Anomalie ano, String idUnique) {
		ano.setElementEnAnomalie("PJ");
		ano.setXslParams(xslParams(ano, "PJ"));
		ano.setEtatID("PES_PJ");
		ano.setElementImportable("PJ");
		ano.setIdElementImportable(idUnique);
		ano.setxPath("n:IdUnique/@V='" + idUnique + "'");
		ano.setLibelleLien("PJ " + idUnique);
	}

	/** vrai si une valeur de la liste correspond à l'expression régulière regex */
	public static boolean containsRegex(Collection<String> list, String regex) {
		for (String s : list) {
			if (s != null && s.matches(regex)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clé de Luhn d'un SIREN ou d'un SIRET.
	 *
	 * @param siretSeul l'identifiant doit être un SIRET (14 chiffres)
	 * @param videAccepte un identifiant vide est accepté
	 */
	public static boolean verifCleLuhn(String id, boolean siretSeul, boolean videAccepte) {
		if (id == null || id.length() == 0) {
			return videAccepte;
		}
		if (!id.matches("[0-9]+") || (siretSeul && id.length() != 14)) {
			return false;
		}
		int somme = 0;
		for (int i = 0; i < id.length(); i++) {
			int chiffre = id.charAt(id.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				chiffre *= 2;
				if (chiffre > 9) {
					chiffre -= 9;
				}
			}
			somme += chiffre;
		}
		return somme % 10 == 0;
	}

	/**
	 * Clé RIB : code banque et code guichet sur 5 chiffres, numéro de compte sur 11 caractères
	 * (lettres transcrites en chiffres), clé sur 2 chiffres.
	 */
	public static boolean verifCleRIB(String codeEtab, String codeGuic, String idCpte, String cleRib) {
		if (codeEtab == null || codeGuic == null || idCpte == null || cleRib == null
				|| !codeEtab.matches("[0-9]{5}") || !codeGuic.matches("[0-9]{5}")
				|| !idCpte.toUpperCase().matches("[0-9A-Z]{11}") || !cleRib.matches("[0-9]{2}")) {
			return false;
		}
		String lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String chiffres = "12345678912345678923456789";
		StringBuilder compte = new StringBuilder();
		for (char c : idCpte.toUpperCase().toCharArray()) {
			compte.append(Character.isDigit(c) ? c : chiffres.charAt(lettres.indexOf(c)));
		}
		BigInteger rib = new BigInteger(codeEtab + codeGuic + compte + cleRib);
		return rib.mod(BigInteger.valueOf(97)).intValue() == 0;
	}

	/** clé d'un IBAN (norme ISO 13616, modulo 97) */
	public static boolean verifCleIBAN(String iban) {
		if (iban == null) {
			return false;
		}
		String s = iban.replace(" ", "").toUpperCase();
		if (!s.matches("[A-Z]{2}[0-9]{2}[0-9A-Z]{11,30}")) {
			return false;
		}
		StringBuilder nombre = new StringBuilder();
		for (char c : (s.substring(4) + s.substring(0, 4)).toCharArray()) {
			nombre.append(Character.isDigit(c) ? String.valueOf(c) : String.valueOf(c - 'A' + 10));
		}
		return new BigInteger(nombre.toString()).mod(BigInteger.valueOf(97)).intValue() == 1;
	}
}
