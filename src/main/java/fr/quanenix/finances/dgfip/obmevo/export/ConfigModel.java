package fr.quanenix.finances.dgfip.obmevo.export;

import fr.quanenix.finances.cp.obmevo.export.ConfigParser;

import java.io.ByteArrayInputStream;
import java.util.Date;

import javax.xml.namespace.QName;

/**
 * Configuration d'export d'un état : son code, son libellé, son propriétaire et les lignes de la
 * configuration (modèle d'export écrit en XML, ISO-8859-1).
 */
public class ConfigModel {

	public static final QName QN = new QName("config-export");

	private String id;
	private String docID;
	private String etatID;
	private String owner;
	private Date dateCreation;
	private String code;
	private String libelle;
	private byte[] configLines;
	/** le modèle lu dans les lignes, gardé jusqu'à ce qu'elles changent */
	private ExportModel exportModel;

	public ConfigModel(QName qname) {
	}

	/** l'identifiant donné par la base, null tant que la configuration n'y est pas */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDocID() {
		return docID;
	}

	public void setDocID(String docID) {
		this.docID = docID;
	}

	public String getEtatID() {
		return etatID;
	}

	public void setEtatID(String etatID) {
		this.etatID = etatID;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public Date getDateCreation() {
		return dateCreation;
	}

	public void setDateCreation(Date dateCreation) {
		this.dateCreation = dateCreation;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getLibelle() {
		return libelle;
	}

	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}

	public byte[] getConfigLines() {
		return configLines;
	}

	public void setConfigLines(byte[] configLines) {
		this.configLines = configLines;
		this.exportModel = null;
	}

	/**
	 * Le modèle d'export écrit dans les lignes de la configuration.
	 *
	 * @throws IllegalStateException si les lignes ne sont pas un modèle d'export lisible
	 */
	public ExportModel getExportModel() {
		if (exportModel == null) {
			try {
				ConfigParser parser = new ConfigParser();
				parser.parse(new ByteArrayInputStream(configLines));
				exportModel = (ExportModel) parser.getMarshallable();
			} catch (Exception e) {
				throw new IllegalStateException("configuration d'export " + code + " illisible : " + e.getMessage(), e);
			}
		}
		return exportModel;
	}
}
