package fr.quanenix.finances.dgfip.obmevo.facturessansengagementtiers;

import fr.quanenix.finances.dgfip.obmevo.txt2xml.AbstractTxt2Xml;
import fr.quanenix.finances.dgfip.obmevo.txt2xml.Txt2Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

/**
 * Converts a fixed-width text file into XML in the FEN0052A namespace. Each record line becomes an
 * element whose txt2xml:LineTxt attribute gives its source line. Each field carries its padded raw
 * value in txt2xml:TxtValue and its trimmed value as content.
 */
public class FacturesSansEngagementTiersTxt2Xml extends AbstractTxt2Xml implements Txt2Xml {

	private static final Logger logger = 
		Logger.getLogger(FacturesSansEngagementTiersTxt2Xml.class);
	
	/**
	 * Text input is decoded as UTF-8, while the generated XML is encoded as ISO-8859-15.
	 */
	private static final String ENCODING_TXT = "UTF-8";
    private static final String ENCODING_XML = "ISO-8859-15";
	
    // Longueurs des différents types de lignes
    private static final int LENGTH_ENTETE = 504;
    private static final int LENGTH_LINE = 795;
    private static final int LENGTH_RESPONSABLE = 712;
    private static final int LENGTH_LINE_INCONNUE = 10299;
    private static final int LENGTH_NOTE = 10299;
    
    // Tag à utiliser dans le fichier .xml en sortie
	private static final String TAG_FEN = "FEN0052A";
    private static final String TAG_ETAT = "FACTURE";
    private static final String TAG_ENTETE = "ENTETE";
    private static final String TAG_LIGNE = "LIGNE_POSTE";
    private static final String TAG_RESPONSABLE = "RESPONSABLE";
    private static final String TAG_NOTE = "LIGNE_NOTE";
    private static final String NAMESPACE = "FEN0052A";
        
    private static final String TAG_LIGNE_INCONNUE = "LIGNE_INCONNUE";

    /** une FACTURE est ouverte (une ligne E a été lue) : la ligne E suivante et la fin la ferment */
    private boolean factureOuverte = false;
	
	/**
	 * Parcours du fichier txt passé en paramètre et recherche de la déclaration <?xml version=... encoding=...?>
	 * Retourne true si le fichier txt est "xml"
	 */
	public boolean isXmlFile(File input, String encoding) {
		// Only the first non-blank line decides. Any read error leaves this false, and the file is
		// then treated as text.
		boolean ret = false;
		BufferedReader br = null;

		try {
			/** Lecture du fichier txt en entrée */
			br = new BufferedReader(new InputStreamReader(new FileInputStream(input),
														                  encoding));
			String line = br.readLine();

			int i = 0;
			while (line != null) {
				/** Si la ligne contient des données */
				if (line.trim().length()>0) {
					i++;
					/** 
					 * Seule la première ligne non vide est testée, on ne regarde pas plus loin.
					 */
					if (i==1 && line.trim().matches("[<][?]xml version[=].* encoding[=].*[?][>]")) {
						/** si la première ligne contient <?xml version=... encoding="XXX" ?>, alors c'est du XML */
						ret = true;

						break;
					}
					else {
						/** sinon, c'est du Txt */
						break;
					}
				}
				/** Ligne suivante */
				line = br.readLine();
			}
		} catch (Exception e) {
			logger.debug("Problème dans isXmlFile() :\n", e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException ioe) {
					logger.debug("Problème de fermeture dans isXmlFile() :\n", ioe);
				}
			}
		}

		return ret;
	}
	
	/**
	 * Appel de la transformation vers le XML
	 */
	public File transform(File f) {
		// Stays null if detection or conversion throws, so callers receive null on failure.
		File ret = null;

		try {
			// Detection reads the file as UTF-8. A file already in XML is returned as is, with no
			// copy in the temp directory.
			if (isXmlFile(f,ENCODING_TXT)) {
				ret = f;
			} else {               //Txt
				ret = makeTransformFacturesSansEngagementTiers(f);
			}
		} catch (Exception e) {
			logger.debug("Problème de transformation du flux !", e);
		}

		return ret;
	}

	/**
	 * Transformation du flux en message XML.
	 * Ecriture de l'arbre XML dans un fichier
	 */
	private File makeTransformFacturesSansEngagementTiers(File f) throws IOException {
		/** Création du fichier de sortie XML dans le répertoire temporaire du système.*/
		File outputFile = File.createTempFile(TAG_FEN + "-", ".xml"); // un nom neuf par conversion
		factureOuverte = false;

		/** 
		 * Contenu
		 * Chaque ligne non vide est transformée selon son premier caractère :
		 * 	'E' entête, 'P' ligne de poste, 'R' responsable, 'T' note,
		 *  les autres (hors 'L') sont des lignes inconnues, les lignes 'L' sont ignorées.
		 */
		FileOutputStream fos = null;
		FileInputStream fis = null;
		try {
			/** Ouverture du fichier de la sortie xml avec écriture	 */
			/** Creation du tag principal */
			fos = new FileOutputStream(outputFile);
			// The declared encoding and the bytes written through getBytes(ENCODING_XML) share one
			// charset, so the file is consistent with its prolog. Characters that ISO-8859-15
			// cannot represent are written as '?' by String.getBytes.
			fos.write(("<?xml version=\"1.0\" encoding=\"" + ENCODING_XML + "\"?>\n<" + TAG_FEN + " xmlns=\""
					+ NAMESPACE + "\" xmlns:txt2xml=\"http://www.obmevo.org/namespaces#txt2xml\">\n").getBytes(ENCODING_XML));

			/** Ouverture du fichier txt et création d'un objet bufferReader séparément*/
			fis = new FileInputStream(f);
			// Reads with the same UTF-8 charset used by isXmlFile, so detection and conversion
			// decode the file alike.
			BufferedReader br = new BufferedReader(new InputStreamReader (fis, ENCODING_TXT));
			String line = br.readLine();
			
			int nbLignesParcourues = 0;
			/** Pour chaque ligne du fichier txt */
			while (line != null) {
				// Counts every physical line, blank ones included, starting at 1. LineTxt
				// therefore matches the line number in the source text file.
				nbLignesParcourues++;
					/** Si la ligne contient des données */
					if (line.trim().length() > 0) {					
							/** Si la ligne commence par 'E' c'est l'entete */
							if (line.substring(0,1).equals("E")) {
								fos.write(makeTranformEntete(line, nbLignesParcourues));
							} 
							/** Si la ligne commence par 'P' c'est la ligne de poste */
							else if (line.substring(0, 1).equals("P")) {
								fos.write(makeTranformLine(line, nbLignesParcourues));
							}
							/** Si la ligne commence par 'R' c'est le responsable */
							else if (line.substring(0, 1).equals("R")) {
								fos.write(makeTranformResponsable(line, nbLignesParcourues));
							}
							/** Si la ligne commence par 'T' c'est la ligne de note */
							else if (line.substring(0, 1).equals("T")) {
								fos.write(makeTranformNote(line, nbLignesParcourues));
							}
							/** 
							 * Si la ligne ne commence par aucun des caractères prévus alors c'est une ligne inconnue
							 */
							else if (!line.substring(0, 1).equals("E") && 
										!line.substring(0, 1).equals("P") && 
										!line.substring(0, 1).equals("R") &&
										!line.substring(0, 1).equals("T") &&
										!line.substring(0, 1).equals("L")) {
								System.out.println("isLineUnknown!");
								fos.write(makeTranformLineInconnue(line,nbLignesParcourues));
							}
					}
					/** Ligne suivant */
					line = br.readLine();
			}

			/** Finir le fichier */
			fos.write(((factureOuverte ? "\t</" + TAG_ETAT + ">\n" : "") + "</" + TAG_FEN + ">").getBytes(ENCODING_XML));

			// The closing FACTURE written just above pairs with the one left open by the last
			// header line.
			fos.flush();
		} catch (UnsupportedEncodingException uee) {
			// Errors are reported and rethrown, so no partial document is returned.
			logger.debug("Problème d'écriture avec encoding !");
			throw uee;
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("Problème de transformation : " + e, e);
		} finally {
			/** Fermeture des différents fichiers créés ou ouverts */
			if (fos != null) {
				fos.close();
			}
			// Closing fis also releases the BufferedReader wrapped around it, since the reader
			// holds no other resource.
			if (fis != null) {
				fis.close();
			}
		}

		/** Affichage du fichier de sortie */
		logger.info("Le fichier de sortie de transformation se trouve ici : "+outputFile.getAbsolutePath());

		/** Retour du fichier en forme xml */
		return outputFile;
	}
	
	/**
	 * Opens a FACTURE and writes its ENTETE. The FACTURE stays open so that the following P, R, T
	 * and unknown lines nest inside it.
	 */
	private byte[] makeTranformEntete(String line, int nbLignesParcourues) throws UnsupportedEncodingException {
			/** Début de création : parcours de la ligne, coupage et enregistrement dans sb */
			StringBuffer sb = null;
			
			// A header line first closes the FACTURE opened by a previous header, if any. Each 'E'
			// line therefore starts a new FACTURE. The last FACTURE is closed by the footer written
			// after the read loop.
			if(factureOuverte){
				sb = new StringBuffer("\t</" + TAG_ETAT + ">\n\t<"+ TAG_ETAT + ">\n\t\t<" + TAG_ENTETE + " txt2xml:LineTxt=\"" + nbLignesParcourues  + "\">\n");
			}
			else{
				sb = new StringBuffer("\t<" + TAG_ETAT + ">\n\t\t<" + TAG_ENTETE + " txt2xml:LineTxt=\"" + nbLignesParcourues  + "\">\n");
			}
			factureOuverte = true;
			/** 
			 * Pour les lignes de longueur minimum 503
			 * TODO Voir pour les lignes de longueur différente 
			 */
			if(line.length()>=503){
				/** 
				 * Si le ligne est assez longue :
				 * traitement de chaque donnée 
				 */
				try{
					// Fields are fixed columns, 0-based with an exclusive end, and column 0 holds
					// the record type. For example, substring(2,8) is the 6-character ID_AMG. All
					// fields are cut before any is appended, so a failure here leaves the ENTETE
					// element empty. A line shorter than 503 also yields an empty ENTETE.
					String typeTitre01 =		escapeXml(line.substring(1,2));
					String AMG_ID012 =			escapeXml(line.substring(2,8));
					String tittre_AMG34 = 		escapeXml(line.substring(8,48));
					String COMP_Code_49 = 		escapeXml(line.substring(48,52));
					String DOCT_DATE_53 = 		escapeXml(line.substring(52,60));
					String texte1_61 = 			escapeXml(line.substring(60,85));
					String currency86=			escapeXml(line.substring(85,90));
					String numDossier91=		escapeXml(line.substring(90,120));
					String texte121=			escapeXml(line.substring(120,180));
					String reference181=		escapeXml(line.substring(180,196));
					String numFact197=			escapeXml(line.substring(196,236));
					
					String typeFux237=			escapeXml(line.substring(236,237));
					String codelib238=			escapeXml(line.substring(237,239));
					String codepaysosd240=		escapeXml(line.substring(239,253));
					
					/** Verification de l'existance de certain parametres dans la chaine
					 * Si les parametres sont vides on ne les enregistre pas
					 * Si les parametes comportent des caractère on les enregistre
					 * */
					sb.append("\t\t\t<TYPE_TITRE txt2xml:TxtValue=\"").append(typeTitre01).append("\">").append(typeTitre01.trim()).append("</TYPE_TITRE>\n");
					sb.append("\t\t\t<ID_AMG txt2xml:TxtValue=\"").append(AMG_ID012).append("\">").append(AMG_ID012.trim()).append("</ID_AMG>\n");
					sb.append("\t\t\t<ID_TITRE_AMG txt2xml:TxtValue=\"").append(tittre_AMG34).append("\">").append(tittre_AMG34.trim()).append("</ID_TITRE_AMG>\n");
					sb.append("\t\t\t<COMP_CODE txt2xml:TxtValue=\"").append(COMP_Code_49).append("\">").append(COMP_Code_49.trim()).append("</COMP_CODE>\n");
					// Only the fields tested like this are dropped when blank. TYPE_TITRE, ID_AMG,
					// ID_TITRE_AMG, COMP_CODE, CURRENCY and REFERENCE are always written, even if
					// empty.
					if( DOCT_DATE_53.trim().length()>0) {
					sb.append("\t\t\t<DOC_DATE txt2xml:TxtValue=\"").append(DOCT_DATE_53).append("\">").append(DOCT_DATE_53.trim()).append("</DOC_DATE>\n");
					}
					if( texte1_61.trim().length()>0) {
					sb.append("\t\t\t<TEXTE1 txt2xml:TxtValue=\"").append(texte1_61).append("\">").append(texte1_61.trim()).append("</TEXTE1>\n");
					}
					sb.append("\t\t\t<CURRENCY txt2xml:TxtValue=\"").append(currency86).append("\">").append(currency86.trim()).append("</CURRENCY>\n");
					if( numDossier91.trim().length()>0) {
					sb.append("\t\t\t<NUM_DOSSIER txt2xml:TxtValue=\"").append(numDossier91).append("\">").append(numDossier91.trim()).append("</NUM_DOSSIER>\n");
					}
					if( texte121.trim().length()>0) {
					sb.append("\t\t\t<TEXTE_LIB txt2xml:TxtValue=\"").append(texte121).append("\">").append(texte121.trim()).append("</TEXTE_LIB>\n");
					}
					sb.append("\t\t\t<REFERENCE txt2xml:TxtValue=\"").append(reference181).append("\">").append(reference181.trim()).append("</REFERENCE>\n");
					if( numFact197.trim().length()>0) {
					sb.append("\t\t\t<NUM_FACT txt2xml:TxtValue=\"").append(numFact197).append("\">").append(numFact197.trim()).append("</NUM_FACT>\n");
					}
					if( typeFux237.trim().length()>0) {
					sb.append("\t\t\t<TYPE_FLUX txt2xml:TxtValue=\"").append(typeFux237).append("\">").append(typeFux237.trim()).append("</TYPE_FLUX>\n");
					}
					if( codelib238.trim().length()>0) {
					sb.append("\t\t\t<CODE_LIB txt2xml:TxtValue=\"").append(codelib238).append("\">").append(codelib238.trim()).append("</CODE_LIB>\n");
					}
					if( codepaysosd240.trim().length()>0) {
					sb.append("\t\t\t<CODE_PAYS_OSD txt2xml:TxtValue=\"").append(codepaysosd240).append("\">").append(codepaysosd240.trim()).append("</CODE_PAYS_OSD>\n");
					}
				}catch(Exception e){
					System.out.println("ENTETE : Erreur de transfmormation : " + line);
				}
			}
			sb.append("\t\t</" + TAG_ENTETE + ">\n");
			
			return sb.toString().getBytes(ENCODING_XML);
	}
	
	/**
	 * Builds one LIGNE_POSTE element from a 'P' line.
	 */
	private byte[] makeTranformLine(String line, int nbLignesParcourues) throws UnsupportedEncodingException {
		StringBuffer sb = new StringBuffer("\t\t<" + TAG_LIGNE + " txt2xml:LineTxt=\"" + nbLignesParcourues  + "\">\n");
		
			/** 
			 * Si la ligne est de longueur suffisante, découpage et enregistrement de chaque donnée
			 */
			if ( line.length() >= 794 ) {									
				// Same column scheme as the header, up to column 544. A line shorter than 794
				// yields an empty LIGNE_POSTE element.
				String typeTitre01=				escapeXml(line.substring(1,2));
				String AMG_ID=					escapeXml(line.substring(2,8));
				String titre_AMG=				escapeXml(line.substring(8,48));
				String poste=					escapeXml(line.substring(48,51));
				String posteTexte=				escapeXml(line.substring(51,101));
				String compt=					escapeXml(line.substring(101,107));
				String Montant=					escapeXml(line.substring(107,119));
				String affect=					escapeXml(line.substring(119,131));
				String compte_gene=				escapeXml(line.substring(131,141));
				String iD_fonct_tiers=			escapeXml(line.substring(141,221));
				
				String TypeTiers=				escapeXml(line.substring(221,222));
				String grComptes=				escapeXml(line.substring(222,226));
				String cmmtItem=				escapeXml(line.substring(226,232));
				String pmnttrms=				escapeXml(line.substring(232,234));
				String Fund=					escapeXml(line.substring(234,244));
				String pymtMeth=				escapeXml(line.substring(244,245));
				String iDFonctCompt=			escapeXml(line.substring(245,325));
				String costCentre=				escapeXml(line.substring(325,335));
				String profitCtr=				escapeXml(line.substring(335,345));
				String FundsCtr=				escapeXml(line.substring(345,361));
				
				String funcArea=				escapeXml(line.substring(361,377));
				String acrivite=				escapeXml(line.substring(377,401));
				String taxCode=					escapeXml(line.substring(401,403));
				String WbsElemE=				escapeXml(line.substring(403,427));
				String natureMinist=			escapeXml(line.substring(427,438));
				String localMinist=				escapeXml(line.substring(438,460));
				String localInterMinist=		escapeXml(line.substring(460,468));
				String CPER=					escapeXml(line.substring(468,483));
				String PRESAGE=					escapeXml(line.substring(483,498));
				String AXE1=					escapeXml(line.substring(498,520));
				String TRC_FONC=				escapeXml(line.substring(520,544));
				
				/** Verification de l'existance de certain parametres dans la chaine
				 * Si les parametres sont vides on ne les enregistre pas
				 * Si les parametes comportent des caractère on les enregistre
				 * */
				sb.append("\t\t\t<TYPE_TITRE txt2xml:TxtValue=\"").append(typeTitre01).append("\">").append(typeTitre01.trim()).append("</TYPE_TITRE>\n");
				sb.append("\t\t\t<ID_AMG txt2xml:TxtValue=\"").append(AMG_ID).append("\">").append(AMG_ID.trim()).append("</ID_AMG>\n");
				sb.append("\t\t\t<ID_TITRE_AMG txt2xml:TxtValue=\"").append(titre_AMG).append("\">").append(titre_AMG.trim()).append("</ID_TITRE_AMG>\n");
				sb.append("\t\t\t<POSTE txt2xml:TxtValue=\"").append(poste).append("\">").append(poste.trim()).append("</POSTE>\n");
				if(posteTexte.trim().length()>0){
				sb.append("\t\t\t<POSTE_TEXTE txt2xml:TxtValue=\"").append(posteTexte).append("\">").append(posteTexte.trim()).append("</POSTE_TEXTE>\n");
				}
				sb.append("\t\t\t<COMPT txt2xml:TxtValue=\"").append(compt).append("\">").append(compt.trim()).append("</COMPT>\n");
				sb.append("\t\t\t<MONTANT txt2xml:TxtValue=\"").append(Montant).append("\">").append(Montant.trim()).append("</MONTANT>\n");
				sb.append("\t\t\t<AFFECTATION txt2xml:TxtValue=\"").append(affect).append("\">").append(affect.trim()).append("</AFFECTATION>\n");
				sb.append("\t\t\t<COMPTE_GENE txt2xml:TxtValue=\"").append(compte_gene).append("\">").append(compte_gene.trim()).append("</COMPTE_GENE>\n");
				sb.append("\t\t\t<ID_FONCT_TIERS txt2xml:TxtValue=\"").append(iD_fonct_tiers).append("\">").append(iD_fonct_tiers.trim()).append("</ID_FONCT_TIERS>\n");
				
				sb.append("\t\t\t<TYPE_TIERS txt2xml:TxtValue=\"").append(TypeTiers).append("\">").append(TypeTiers.trim()).append("</TYPE_TIERS>\n");
				sb.append("\t\t\t<GR_COMPTES txt2xml:TxtValue=\"").append(grComptes).append("\">").append(grComptes.trim()).append("</GR_COMPTES>\n");
				sb.append("\t\t\t<CMMT_ITEM txt2xml:TxtValue=\"").append(cmmtItem).append("\">").append(cmmtItem.trim()).append("</CMMT_ITEM>\n");
				if(pmnttrms.trim().length()>0){
				sb.append("\t\t\t<PMNTTRMS txt2xml:TxtValue=\"").append(pmnttrms).append("\">").append(pmnttrms.trim()).append("</PMNTTRMS>\n");
				}
				if(Fund.trim().length()>0){
				sb.append("\t\t\t<FUND txt2xml:TxtValue=\"").append(Fund).append("\">").append(Fund.trim()).append("</FUND>\n");
				}
				if(pymtMeth.trim().length()>0){
				sb.append("\t\t\t<PYMT_METH txt2xml:TxtValue=\"").append(pymtMeth).append("\">").append(pymtMeth.trim()).append("</PYMT_METH>\n");
				}
				if(iDFonctCompt.trim().length()>0){
				sb.append("\t\t\t<ID_FONCT_COMPT txt2xml:TxtValue=\"").append(iDFonctCompt).append("\">").append(iDFonctCompt.trim()).append("</ID_FONCT_COMPT>\n");
				}
				if(costCentre.trim().length()>0){
				sb.append("\t\t\t<COST_CENTER txt2xml:TxtValue=\"").append(costCentre).append("\">").append(costCentre.trim()).append("</COST_CENTER>\n");
				}
				sb.append("\t\t\t<PROFIT_CTR txt2xml:TxtValue=\"").append(profitCtr).append("\">").append(profitCtr.trim()).append("</PROFIT_CTR>\n");
				sb.append("\t\t\t<FUNDS_CTR txt2xml:TxtValue=\"").append(FundsCtr).append("\">").append(FundsCtr.trim()).append("</FUNDS_CTR>\n");
				
				if(funcArea.trim().length()>0){
				sb.append("\t\t\t<FUNC_AREA txt2xml:TxtValue=\"").append(funcArea).append("\">").append(funcArea.trim()).append("</FUNC_AREA>\n");
				}
				if(acrivite.trim().length()>0){
				sb.append("\t\t\t<ACTIVITE txt2xml:TxtValue=\"").append(acrivite).append("\">").append(acrivite.trim()).append("</ACTIVITE>\n");
				}
				if(taxCode.trim().length()>0){
				sb.append("\t\t\t<TAX_CODE txt2xml:TxtValue=\"").append(taxCode).append("\">").append(taxCode.trim()).append("</TAX_CODE>\n");
				}
				if(WbsElemE.trim().length()>0){
				sb.append("\t\t\t<WBS_ELEM_E txt2xml:TxtValue=\"").append(WbsElemE).append("\">").append(WbsElemE.trim()).append("</WBS_ELEM_E>\n");
				}
				if(natureMinist.trim().length()>0){
				sb.append("\t\t\t<NATURE_MINIST txt2xml:TxtValue=\"").append(natureMinist).append("\">").append(natureMinist.trim()).append("</NATURE_MINIST>\n");
				}
				if(localMinist.trim().length()>0){
				sb.append("\t\t\t<LOCAL_MINIST txt2xml:TxtValue=\"").append(localMinist).append("\">").append(localMinist.trim()).append("</LOCAL_MINIST>\n");
				}
				if(localInterMinist.trim().length()>0){
				sb.append("\t\t\t<LOCAL_INTER_MINIST txt2xml:TxtValue=\"").append(localInterMinist).append("\">").append(localInterMinist.trim()).append("</LOCAL_INTER_MINIST>\n");
				}
				if(CPER.trim().length()>0){
				sb.append("\t\t\t<CPER txt2xml:TxtValue=\"").append(CPER).append("\">").append(CPER.trim()).append("</CPER>\n");
				}
				if(PRESAGE.trim().length()>0){
				sb.append("\t\t\t<PRESAGE txt2xml:TxtValue=\"").append(PRESAGE).append("\">").append(PRESAGE.trim()).append("</PRESAGE>\n");
				}
				if(AXE1.trim().length()>0){
				sb.append("\t\t\t<AXE1 txt2xml:TxtValue=\"").append(AXE1).append("\">").append(AXE1.trim()).append("</AXE1>\n");
				}
				if(TRC_FONC.trim().length()>0){
				sb.append("\t\t\t<TRC_FONC txt2xml:TxtValue=\"").append(TRC_FONC).append("\">").append(TRC_FONC.trim()).append("</TRC_FONC>\n");
				}	
			}
		sb.append("\t\t</" + TAG_LIGNE + ">\n");
		
			
			return sb.toString().getBytes(ENCODING_XML);
	}
	
	/**
	 * Builds one RESPONSABLE element from an 'R' line. Fields with blank content are omitted,
	 * except the first three.
	 */
	private byte[] makeTranformResponsable(String line, int nbLignesParcourues) throws UnsupportedEncodingException {
		StringBuffer sb = new StringBuffer("\t\t<" + TAG_RESPONSABLE + " txt2xml:LineTxt=\"" + nbLignesParcourues + "\">\n");
		

				/** Si la ligne est assez longue traitement de chaque donnée */
				if(line.length()>=711) {		
					// Columns run contiguously from 1 to 461. A line shorter than 711 yields an
					// empty RESPONSABLE element.
					String typeTitre=			escapeXml(line.substring(1,2));
					String amgID=				escapeXml(line.substring(2,8));
					String titre_AMG=			escapeXml(line.substring(8,48));
					String nomResp=			escapeXml(line.substring(48,88));
					String prenomResp=				escapeXml(line.substring(88,128));
					String qualResp=				escapeXml(line.substring(128,168));
					String service=				escapeXml(line.substring(168,208));
					String contact=			escapeXml(line.substring(208,278));
					String numeroRue=				escapeXml(line.substring(278,284));
					String nomRue=					escapeXml(line.substring(284,314));
					String cp=			    escapeXml(line.substring(314,324));
					String ville=				escapeXml(line.substring(324,359));
					String paysISO=				escapeXml(line.substring(359,361));
					String tel=					escapeXml(line.substring(361,386));
					
					String fax=					escapeXml(line.substring(386,411));
					String mail=				escapeXml(line.substring(411,461));
						
					/** Verification de l'existance de certain parametres dans la chaine
					 * Si les parametres sont vides on ne les enregistre pas
					 * Si les parametes comportent des caractère on les enregistre
					 * */
					sb.append("\t\t\t<TYPE_TITRE txt2xml:TxtValue=\"").append(typeTitre).append("\">").append(typeTitre.trim()).append("</TYPE_TITRE>\n");
					sb.append("\t\t\t<ID_AMG txt2xml:TxtValue=\"").append(amgID).append("\">").append(amgID.trim()).append("</ID_AMG>\n");
					sb.append("\t\t\t<ID_TITRE_AMG txt2xml:TxtValue=\"").append(titre_AMG).append("\">").append(titre_AMG.trim()).append("</ID_TITRE_AMG>\n");
					if( nomResp.trim().length()>0) {
					sb.append("\t\t\t<NOM_RESP txt2xml:TxtValue=\"").append(nomResp).append("\">").append(nomResp.trim()).append("</NOM_RESP>\n");
					}
					if( prenomResp.trim().length()>0) {
					sb.append("\t\t\t<PRENOM_RESP txt2xml:TxtValue=\"").append(prenomResp).append("\">").append(prenomResp.trim()).append("</PRENOM_RESP>\n");
					}
					if( qualResp.trim().length()>0) {
					sb.append("\t\t\t<QUAL_RESP txt2xml:TxtValue=\"").append(qualResp).append("\">").append(qualResp.trim()).append("</QUAL_RESP>\n");
					}
					if( service.trim().length()>0) {
					sb.append("\t\t\t<SERVICE txt2xml:TxtValue=\"").append(service).append("\">").append(service.trim()).append("</SERVICE>\n");
					}
					if( contact.trim().length()>0) {
					sb.append("\t\t\t<CONTACT txt2xml:TxtValue=\"").append(contact).append("\">").append(contact.trim()).append("</CONTACT>\n");
					}
					if( numeroRue.trim().length()>0) {
					sb.append("\t\t\t<NUM_RUE txt2xml:TxtValue=\"").append(numeroRue).append("\">").append(numeroRue.trim()).append("</NUM_RUE>\n");
					}
					if( nomRue.trim().length()>0) {
					sb.append("\t\t\t<NOM_RUE txt2xml:TxtValue=\"").append(nomRue).append("\">").append(nomRue.trim()).append("</NOM_RUE>\n");
					}
					if( cp.trim().length()>0) {
					sb.append("\t\t\t<CP txt2xml:TxtValue=\"").append(cp).append("\">").append(cp.trim()).append("</CP>\n");
					}
					if( ville.trim().length()>0) {
					sb.append("\t\t\t<CITY txt2xml:TxtValue=\"").append(ville).append("\">").append(ville.trim()).append("</CITY>\n");
					}
					if( paysISO.trim().length()>0) {
					sb.append("\t\t\t<COUNTRY txt2xml:TxtValue=\"").append(paysISO).append("\">").append(paysISO.trim()).append("</COUNTRY>\n");
					}
					if( tel.trim().length()>0) {
					sb.append("\t\t\t<TELNR txt2xml:TxtValue=\"").append(tel).append("\">").append(tel.trim()).append("</TELNR>\n");
					}
					if( fax.trim().length()>0) {
					sb.append("\t\t\t<FAXNR txt2xml:TxtValue=\"").append(fax).append("\">").append(fax.trim()).append("</FAXNR>\n");
					}
					if( mail.trim().length()>0) {
					sb.append("\t\t\t<EMAIL txt2xml:TxtValue=\"").append(mail).append("\">").append(mail.trim()).append("</EMAIL>\n");
					}
		}
		sb.append("\t\t</" + TAG_RESPONSABLE + ">\n");
		
			
			return sb.toString().getBytes(ENCODING_XML);
	}
	
	/**
	 * Builds one LIGNE_NOTE element from a 'T' line. All four fields are always written.
	 */
	private byte[] makeTranformNote(String line, int nbLignesParcourues) throws UnsupportedEncodingException {
		StringBuffer sb = new StringBuffer("\t\t<" + TAG_NOTE + " txt2xml:LineTxt=\"" + nbLignesParcourues  + "\">\n");
		
		if(line.length()>=10298){
			
				String typeTitre=			escapeXml(line.substring(1,2));
				String amgID=				escapeXml(line.substring(2,8));
				String titreAMG=			escapeXml(line.substring(8,48));
				// TEXTE spans columns 48 to 10048, which is 10001 characters. A line shorter than
				// 10298 yields an empty LIGNE_NOTE element.
				String texte=				escapeXml(line.substring(48,10049));
				
				sb.append("\t\t\t<TYPE_TITRE txt2xml:TxtValue=\"").append(typeTitre).append("\">").append(typeTitre.trim()).append("</TYPE_TITRE>\n");
				sb.append("\t\t\t<ID_AMG txt2xml:TxtValue=\"").append(amgID).append("\">").append(amgID.trim()).append("</ID_AMG>\n");
				sb.append("\t\t\t<ID_TITRE_AMG txt2xml:TxtValue=\"").append(titreAMG).append("\">").append(titreAMG.trim()).append("</ID_TITRE_AMG>\n");
				sb.append("\t\t\t<TEXTE txt2xml:TxtValue=\"").append(texte).append("\">").append(texte.trim()).append("</TEXTE>\n");
				
		}
		sb.append("\t\t</" + TAG_NOTE + ">\n");
		
		return sb.toString().getBytes(ENCODING_XML);
		
	}
	/**
	 * Wraps a line of unrecognised type. The outer and inner elements share the tag name
	 * LIGNE_INCONNUE.
	 */
	private byte[] makeTranformLineInconnue(String line, int nbLignesParcourues) throws UnsupportedEncodingException {
		System.out.println("makeTranformLine : " + line);
		StringBuffer sb = new StringBuffer("\t\t<" + TAG_LIGNE_INCONNUE + " txt2xml:LineTxt=\"" + nbLignesParcourues + "\">\n");
		if(line.trim().length()!= 0){
			// The whole raw line is kept in the attribute and the trimmed line in the content,
			// both escaped. This way an unrecognised record can still be read back from the XML.
			sb.append("\t\t\t<" + TAG_LIGNE_INCONNUE + " txt2xml:TxtValue=\"").append(escapeXml(line)).append("\">").append(escapeXml(line.trim())).append("</" + TAG_LIGNE_INCONNUE+ ">\n");		
		}
		sb.append("\t\t</" + TAG_LIGNE_INCONNUE + ">\n");
		return sb.toString().getBytes(ENCODING_XML);
		}

	/**
	 * Escapes the five predefined XML entities, so a value can sit both in a double-quoted
	 * attribute and in element content. Trimming after escaping gives the same result as trimming
	 * before, because no entity contains whitespace. A null argument throws on s.length().
	 */
	private static String escapeXml(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
