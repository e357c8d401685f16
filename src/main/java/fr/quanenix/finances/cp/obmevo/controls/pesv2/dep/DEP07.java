/*
 * Checks, for each line of a spending piece, the attachment block (NatPceOrig, ExerRat, IdPceOrig,
 * IdLigneOrig) against a reference table keyed by bordereau type, piece type and piece nature.
 * startElement gathers bordereau, piece and line values into fields. It clears the piece values at
 * each Piece start and the line values at each LigneDePiece start. endElement queries the table at
 * each LigneDePiece end, adds MDEP21 or MDEP23 anomalies to a list, and returns that list at each
 * Piece end. startDocument must run first because it loads the table that endElement queries.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2.dep;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.util.ArrayList;
import java.util.Hashtable;

import nu.xom.Document;
import nu.xom.Nodes;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * DEP07: Le type de pièce n'est pas bon compte tenu de la nature de pièce d'origine. (=> anomalies MDEP21 et MDEP23)
 * 
 * DEP07: le spécifique actuel s'applique au PES Dépense Aller, Bordereau, Pièce, LigneDePiece, 
 * .. BlocLignePiece/RattachPiece/NatPceOrig
 * .. BlocLignePiece/RattachPiece/ExerRat
 * .. BlocLignePiece/RattachPiece/IdPceOrig
 * .. BlocLignePiece/RattachPiece/IdLigneOrig
 *
 */

public class DEP07 extends ControlUtilsPes
{
	/**
	 * The simple class name, used as the reference table key, in log lines and as the control id.
	 */
	public static final String CTRL_ID = DEP07.class.getSimpleName();
	
	private static final Logger logger = Logger.getLogger(DEP07.class);
	
	/**
	 * Anomalies of the current Piece: cleared when a Piece starts and returned as is when it ends,
	 * so the caller gets the same list instance for every Piece and must use it before the next
	 * Piece starts.
	 */
	private final ArrayList <ControlReturn> anos = new ArrayList <ControlReturn> ();
	private MessagesProvider messageAnomalie;
	
	/**
	 * Running total over the document, increased by the list size at each Piece end and logged by
	 * endDocument.
	 */
	private int compteurAnos = 0; 
	
	//====================================================================
	// exerRat
	private static String exerRatInfExer = "infN"; // Inférieur à l'exercice N
	/**
	 * Together with infN above, these codes are compared with the exerrat text of the matching
	 * reference triplet, and each one selects a single comparison of ExerRat with Exer in
	 * endElement.
	 */
	private static String exerRatEgalExer = "N"; // Égal à N
	private static String exerRatEgalExerMoins1 = "N-1"; // Égal à N-1
	private static String exerRatInfOuEgalExer = "inf=N"; // Inférieur ou égal à l'exercice N

	/**
	 * ano:node-id attribute values of the RattachPiece children, used to point anomalies at those
	 * elements and reset to empty at each line start.
	 */
	private String natPceOrigNodeId;
	private String exerRatNodeId;
	private String idPceOrigNodeId;
	private String idLigneOrigNodeId; // Conditionnel
	/**
	 * Node id of the current LigneDePiece, used to point at children that are absent from the line
	 * by passing their name as the second argument of addNode.
	 */
	private String ligneNodeId = "";
	
	private String exercice;
	private String idBordereau;
	private String typeBordereau;
	private String typPce;
	private String natPce;
	private String natPceOrig;
	private String idPce;

	private String exerciceRat;
	private String idPceOrig;
	private String idLigneOrig = ""; // Conditionnel, initialisé à ""
	/**
	 * Set only when NatPceOrig is seen, so a RattachPiece without NatPceOrig counts as absent in
	 * every check.
	 */
	private boolean isRattachPcePresent = false;
	
	// Table de référence
	private Document tableRef;
	/**
	 * Results of the four reference queries for the current line; only the first node of each is
	 * read.
	 */
	private Nodes ref_rattachPce;
	private Nodes ref_natPceOrig;
	private Nodes ref_exerRat;
	private Nodes ref_idLigneOrig;
	
	/**
	 * Exer is parsed once per bordereau and is null when missing or not numeric, in which case
	 * exerRat stays null and no ExerRat comparison can fail.
	 */
	private Integer exer;
	private Integer exerMoins1;
	private Integer exerRat; 
	
	// ==================================================================================
	
	private static final String ON_RETURN_ANOMALIE = "/PES_DepenseAller/Bordereau/Piece/";
	private static final String CHEMIN_LIGNEPIECE_RATTACHPCE_NATPCEORIG =  "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/RattachPiece/NatPceOrig/";
	private static final String CHEMIN_LIGNEPIECE_RATTACHPCE_EXERRAT = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/RattachPiece/ExerRat/";
	private static final String CHEMIN_LIGNEPIECE_RATTACHPCE_IDPCEORIG = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/RattachPiece/IdPceOrig/";
	private static final String CHEMIN_LIGNEPIECE_RATTACHPCE_IDLIGNEORIG = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/RattachPiece/IdLigneOrig/";
	
	@Override
	public void startDocument() throws SAXException
	{
		logger.info(CTRL_ID + " : D\u00e9but du controle.");
		messageAnomalie = getMessagesProvider(); 

		// Status starts at 2 and is set to 0 at the end of the first Piece.
		this.setStatusControle(2);
		
		// Chargement de la table de référence
		tableRef = getTableReference(CTRL_ID);
		// No line can be checked without a reference table, so the control logs an error and stops
		// with a SAXException.
		if(tableRef == null)
		{
			logger.error(
					new StringBuffer("La/Les table(s) de r\u00e9f\u00e9rence du ").append("controle").append(CTRL_ID).append("n'est pas d\u00e9finie").toString());
			throw new SAXException();
		}

	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes, java.lang.String)
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts, String xpath) throws SAXException {
		
		if (xpath.endsWith(ON_RETURN_ANOMALIE))
		{
			// At each Piece start, drop the previous Piece's anomalies, type and nature, so a
			// Piece lacking TypPce or NatPce does not reuse the earlier values.
			anos.clear();
			typPce = null;
			natPce = null;
		}
		
		if(xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/IdPce/"))
		{
			idPce = atts.getValue("V");
		}
		
		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/NatPce/"))
		{
			natPce = atts.getValue("V");
		}
		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/TypPce/"))
		{
			typPce = atts.getValue("V");
		}
		
		// Le NodeId de la ligne 
		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/"))
		{
			// At each line start, reset every attachment value so that one line's RattachPiece
			// never leaks into the next; an absent IdLigneOrig stays empty, which the checks read
			// as missing.
			isRattachPcePresent = false;
			idPceOrig = ""; // init
			exerciceRat = "";
			exerRat = null;
			natPceOrig = "";
			idLigneOrig = "";
			idPceOrigNodeId = "";
			exerRatNodeId = "";
			natPceOrigNodeId = "";
			idLigneOrigNodeId = "";
			ligneNodeId = atts.getValue("ano:node-id");
		}
		
		// NatPceOrig
		if (xpath.endsWith(CHEMIN_LIGNEPIECE_RATTACHPCE_NATPCEORIG))
		{
			isRattachPcePresent = true; // Vérifie si l'élément RattachPce est présent dans la ligne 
			natPceOrig = atts.getValue("V");
			natPceOrigNodeId = atts.getValue("ano:node-id");
		}
		
		// ExerRat
		if (xpath.endsWith(CHEMIN_LIGNEPIECE_RATTACHPCE_EXERRAT))
		{
			exerciceRat = atts.getValue("V");
			exerRatNodeId = atts.getValue("ano:node-id");
			
			// Kept as an Integer for the year comparisons. A non-numeric ExerRat makes the Integer
			// constructor throw NumberFormatException. Not read without a valid Exer.
			exerRat = exer == null ? null : new Integer (exerciceRat);
		}
		
		// IdPceOrig
		if (xpath.endsWith(CHEMIN_LIGNEPIECE_RATTACHPCE_IDPCEORIG))
		{
			idPceOrig = atts.getValue("V");
			idPceOrigNodeId = atts.getValue("ano:node-id");
		}
		
		// IdLigneOrig
		if (xpath.endsWith(CHEMIN_LIGNEPIECE_RATTACHPCE_IDLIGNEORIG))
		{
			idLigneOrig = atts.getValue("V");
			idLigneOrigNodeId = atts.getValue("ano:node-id");
		}
		
		if (xpath.endsWith("/Bordereau/BlocBordereau/Exer/"))
		{
			exercice = atts.getValue("V");
			// Construction des variables exercice N et N-1 ; Exer absent ou non numérique (relevé
			// par COMM05) : pas de contrôle de ExerRat
			try {
				exer = new Integer(exercice);
			} catch (NumberFormatException e) {
				exer = null;
			}
			// Example: Exer 12 gives exer 12 and exerMoins1 11; a null exer keeps both null.
			exerMoins1 = exer == null ? null : exer - 1;
		}
		if (xpath.endsWith("/Bordereau/BlocBordereau/IdBord/"))
			idBordereau = atts.getValue("V");
		
		if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/"))
			typeBordereau = atts.getValue("V");
	}
	
	// Construit un littéral XPath sûr pour une valeur lue dans le document
	private static String xpathLiteral(String value) {
		// String.valueOf turns a null value into the text null, so a missing attribute is matched
		// as that word.
		String s = String.valueOf(value);
		// Quote with apostrophes when the value has none, otherwise with double quotes when it has
		// none; if it holds both, split it at each apostrophe and rebuild it with concat, so a'b"c
		// becomes concat('a',"'",'b"c').
		if (!s.contains("'")) return "'" + s + "'";
		if (!s.contains("\"")) return "\"" + s + "\"";
		return "concat('" + s.replace("'", "',\"'\",'") + "')";
	}
	
	@Override
	public ArrayList <ControlReturn> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
		
		// On appelle la table de reference
		if(xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/"))
		{
			// At each line end, look up the triplet matching bordereau type, piece type and piece
			// nature; each of the four queries reads one child of that triplet, and an empty
			// result skips the checks that depend on it.
			ref_rattachPce = tableRef.query("/triplets/depense/triplet[@typbord = " + xpathLiteral(typeBordereau) + " and "
					+ "@typpce = " + xpathLiteral(typPce) + " and "
					+ "@natpce = " + xpathLiteral(natPce) + "]"
					+ "/rattachpce/text()");
		
			ref_natPceOrig = tableRef.query("/triplets/depense/triplet[@typbord = " + xpathLiteral(typeBordereau) + " and "
					+ "@typpce = " + xpathLiteral(typPce) + " and "
					+ "@natpce = " + xpathLiteral(natPce) + "]"
					+ "/natpceorig/text()");
			
			ref_exerRat = tableRef.query("/triplets/depense/triplet[@typbord = " + xpathLiteral(typeBordereau) + " and "
					+ "@typpce = " + xpathLiteral(typPce) + " and "
					+ "@natpce = " + xpathLiteral(natPce) + "]"
					+ "/exerrat/text()");
			
			ref_idLigneOrig = tableRef.query("/triplets/depense/triplet[@typbord = " + xpathLiteral(typeBordereau) + " and "
					+ "@typpce = " + xpathLiteral(typPce) + " and "
					+ "@natpce = " + xpathLiteral(natPce) + "]"
					+ "/idligneorig/text()");
		
			// Attribut RattachPce ET Rattachement de la pièce équivalent à 0
			if ((ref_rattachPce.size() > 0) && (ref_rattachPce.get(0).getValue().equals("0")) && (isRattachPcePresent))
			{
				// Reference value 0 with a RattachPiece present gives one MDEP21 that points at
				// all the attachment nodes, with IdLigneOrig included only when it was given.
				Anomalie ano = addPesAnomalie(this, getDocumentModel(), messageAnomalie, true,
						exercice, typeBordereau, idBordereau, "MDEP21", null, "Piece", idPce);
				
				ano.addNode(natPceOrigNodeId);
				ano.addNode(exerRatNodeId);
				ano.addNode(idPceOrigNodeId);
				// IdLigneOrig est conditionnel
				if (!idLigneOrig.equals(""))
				{
					ano.addNode(idLigneOrigNodeId);
				}	
				anos.add(ano);
			} 

			// Attribut RattachPce ET Rattachement de la pièce équivalent à 1
			if ((ref_rattachPce.size() > 0) && (ref_rattachPce.get(0).getValue().equals("1")))
			{
				// Vérifier si l'élément RattachPce est présent
				if (!isRattachPcePresent)
				{
					// Reference value 1 with no RattachPiece gives one MDEP21 that points at the
					// line with the names of the four expected children.
					Anomalie ano = addPesAnomalie(this, getDocumentModel(), messageAnomalie, true,
							exercice, typeBordereau, idBordereau, "MDEP21", null, "Piece", idPce);
					
					ano.addNode(ligneNodeId, "NatPceOrig");
					ano.addNode(ligneNodeId, "ExerRat");
					ano.addNode(ligneNodeId, "IdPceOrig");
					ano.addNode(ligneNodeId, "IdLigneOrig");
					
					anos.add(ano);
				} else {
					
					// l'élément est présent, il faut vérifier les conditions
					boolean erreurNatPce = false;
					// Each flag marks one failed check; one MDEP21 is raised for the line if any
					// flag is set, and it points only at the failing elements.
					boolean erreurExerRat = false;
					boolean erreurIdPceOrig = false;
					boolean erreurIdLigneOrig = false; // Conditionnel
					
					// Validation du NatPceOrig
					if ((ref_natPceOrig.size() > 0) && (!natPceOrig.equals(ref_natPceOrig.get(0).getValue())))
					{
						erreurNatPce = true;
					}
					
					// Validation du ExerRat
					if ((ref_exerRat.size() > 0) && (exerRat != null) && (ref_exerRat.get(0).getValue().equals(exerRatEgalExer)) && (exerRat.intValue() != exer.intValue()))
					{
						// Only the rule named by the reference code applies: N needs ExerRat equal
						// to Exer, N-1 needs Exer minus 1, infN needs a value below Exer, inf=N at
						// most Exer. Example with Exer 12 and ExerRat 11: N fails, while N-1, infN
						// and inf=N pass. exerRat is set only while exer holds a parsed year,
						// which the unboxing of exer here relies on.
						erreurExerRat = true;
					} else if ((ref_exerRat.size() > 0) && (exerRat != null) && (ref_exerRat.get(0).getValue().equals(exerRatEgalExerMoins1)) && (exerRat.intValue() != exerMoins1.intValue())) 
					{
						erreurExerRat = true;
					} else if ((ref_exerRat.size() > 0) && (exerRat != null) && (ref_exerRat.get(0).getValue().equals(exerRatInfExer)) &&  (exerRat >= exer))
					{
						erreurExerRat = true;
					} else if ((ref_exerRat.size() > 0) && (exerRat != null) && (ref_exerRat.get(0).getValue().equals(exerRatInfOuEgalExer)) && (exerRat > exer))
					{
						erreurExerRat = true;
					}
					
					// Validation du IdPceOrig
					if (idPceOrig.equals("0") || idPceOrig.equals("00"))
					{
						// An IdPceOrig of 0 or 00 is flagged; an empty IdPceOrig is not flagged by
						// this test.
						erreurIdPceOrig = true;
					}

					// Validation du IdLigneOrig
					if ((ref_idLigneOrig.size() > 0) && (ref_idLigneOrig.get(0).getValue().equals("true")) && (idLigneOrig.equals("") || idLigneOrig.equals("0") || idLigneOrig.equals("00")))
					{
						// Reference true requires an IdLigneOrig other than empty, 0 or 00;
						// reference false accepts only an empty IdLigneOrig or 0.
						erreurIdLigneOrig = true;
					} else if ((ref_idLigneOrig.size() > 0) && (ref_idLigneOrig.get(0).getValue().equals("false")) && (!idLigneOrig.equals("") && !idLigneOrig.equals("0")))
					{
						erreurIdLigneOrig = true;
					}
					
					
					if (erreurNatPce || erreurExerRat || erreurIdPceOrig || erreurIdLigneOrig)
					{
						Anomalie ano = addPesAnomalie(this, getDocumentModel(), messageAnomalie, true,
								exercice, typeBordereau, idBordereau, "MDEP21", null, "Piece", idPce);
						if (erreurNatPce) ano.addNode(natPceOrigNodeId);
						if (erreurExerRat) ano.addNode(exerRatNodeId);
						if (erreurIdPceOrig) ano.addNode(idPceOrigNodeId);
						// An absent IdLigneOrig has no node id, so the anomaly points at the line
						// with the child name instead.
						if (erreurIdLigneOrig)
						{
							if (!idLigneOrig.equals(""))
								ano.addNode(idLigneOrigNodeId); // IdLigneOrigNodeId
							else
								ano.addNode(ligneNodeId, "IdLigneOrig");
						}
						
						anos.add(ano);
					}
				}
			} 

			// Attribut RattachPce ET Rattachement de la pièce équivalent à 2
			if ((ref_rattachPce.size() > 0) && (ref_rattachPce.get(0).getValue().equals("2")))
			{
				// Reference value 2 requires nothing when RattachPiece is absent, but a present
				// one gets the same four checks as value 1 and fails with MDEP23.
				if (isRattachPcePresent)
				{
					boolean erreurNatPce = false;
					boolean erreurExerRat = false;
					boolean erreurIdPceOrig = false;
					boolean erreurIdLigneOrig = false;
					
					// Validation du NatPceOrig
					if ((ref_natPceOrig.size() > 0) && (!natPceOrig.equals(ref_natPceOrig.get(0).getValue())))
					{
						erreurNatPce = true;
					}
					
					// Validation du ExerRat
					if ((ref_exerRat.size() > 0) && (exerRat != null) && (ref_exerRat.get(0).getValue().equals(exerRatEgalExer)) && (exerRat.intValue() != exer.intValue()))
					{
						erreurExerRat = true;
					} else if ((ref_exerRat.size() > 0) && (exerRat != null) && (ref_exerRat.get(0).getValue().equals(exerRatEgalExerMoins1)) && (exerRat.intValue() != exerMoins1.intValue())) 
					{
						erreurExerRat = true;
					} else if ((ref_exerRat.size() > 0) && (exerRat != null) && (ref_exerRat.get(0).getValue().equals(exerRatInfExer)) &&  (exerRat >= exer))
					{
						erreurExerRat = true;
					} else if ((ref_exerRat.size() > 0) && (exerRat != null) && (ref_exerRat.get(0).getValue().equals(exerRatInfOuEgalExer)) && (exerRat > exer))
					{
						erreurExerRat = true;
					}
					
					// Validation du IdPceOrig
					if (idPceOrig.equals("0") || idPceOrig.equals("00"))
					{
						erreurIdPceOrig = true;
					}

					// Validation du IdLigneOrig
					if ((ref_idLigneOrig.size() > 0) && (ref_idLigneOrig.get(0).getValue().equals("true")) && (idLigneOrig.equals("") || idLigneOrig.equals("0") || idLigneOrig.equals("00")))
					{
						erreurIdLigneOrig = true;
					} else if ((ref_idLigneOrig.size() > 0) && (ref_idLigneOrig.get(0).getValue().equals("false")) && (!idLigneOrig.equals("") && !idLigneOrig.equals("0")))
					{
						erreurIdLigneOrig = true;
					} 
					
					
					if (erreurNatPce || erreurExerRat || erreurIdPceOrig || erreurIdLigneOrig)
					{
						Anomalie ano = addPesAnomalie(this, getDocumentModel(), messageAnomalie, true,
								exercice, typeBordereau, idBordereau, "MDEP23", null, "Piece", idPce);
						
						if (erreurNatPce) ano.addNode(natPceOrigNodeId);
						if (erreurExerRat) ano.addNode(exerRatNodeId);
						if (erreurIdPceOrig) ano.addNode(idPceOrigNodeId);
						if (erreurIdLigneOrig)
						{
							if (!idLigneOrig.equals(""))
								ano.addNode(idLigneOrigNodeId); // IdLigneOrigNodeId
							else
								ano.addNode(ligneNodeId, "IdLigneOrig");
						}
						anos.add(ano);
					}
				}
			}
		}
		
		// Retour anomalie
		if (xpath.endsWith(ON_RETURN_ANOMALIE))
		{
			// At each Piece end, hand the Piece's anomalies to the caller; every other element end
			// returns null.
			if (this.getStatusControle() == 2)
			{
				this.setStatusControle(0);
			}
			compteurAnos += anos.size();
			return anos;
		}
		return null;
	}
	
	@Override
	public void setDocumentLocator(Locator locator) {}

	@Override
	public void endDocument() throws SAXException {
		// The status is used as an index into vStatuts for the final log line.
		logger.info(new StringBuilder(CTRL_ID).append(" : Fin du controle. ").append(compteurAnos).append(" anomalie(s).").append(" Statut : ").append(vStatuts[this.getStatusControle()]));
	}

	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {}

	@Override
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {}

	@Override
	public void characters(char[] ch, int start, int length, String xpath)
			throws SAXException { /* default behavior */ }

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length,
			String xpath) throws SAXException { /* default behavior */ }

	@Override
	public void processingInstruction(String target, String data, String xpath)
			throws SAXException { /* default behavior */ }

	@Override
	public void skippedEntity(String name, String xpath) throws SAXException { /* default behavior */ }

	@Override
	public void setParameters(Hashtable<String, Object> params) {}

	@Override
	public String getControlId() {
		return CTRL_ID;
	}
}
