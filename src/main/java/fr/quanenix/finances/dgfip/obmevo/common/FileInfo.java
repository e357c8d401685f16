package fr.quanenix.finances.dgfip.obmevo.common;

import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.utils.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Résultat de l'import d'un fichier, rendu par les importeurs : le type de document, la
 * collectivité et le budget, l'identifiant du document stocké dans chaque état, les anomalies et
 * les statuts des contrôles ; pour un fichier refusé, le motif.
 */
public class FileInfo {

	private final File file;

	private final DocumentModel documentModel;

	private Pair collectivite;

	private Pair budget;

	private final Map<String, String> docIds = new LinkedHashMap<String, String>();

	private List<Anomalie> anomalies = new ArrayList<Anomalie>();

	private Map<String, Integer> statuts = new LinkedHashMap<String, Integer>();

	private String message;

	public FileInfo(File file, DocumentModel documentModel) {
		this.file = file;
		this.documentModel = documentModel;
	}

	/** le fichier donné à l'import */
	public File getFile() {
		return file;
	}

	public DocumentModel getDocumentModel() {
		return documentModel;
	}

	public Pair getCollectivite() {
		return collectivite;
	}

	public void setCollectivite(Pair collectivite) {
		this.collectivite = collectivite;
	}

	public Pair getBudget() {
		return budget;
	}

	public void setBudget(Pair budget) {
		this.budget = budget;
	}

	/** identifiant du document stocké, par état */
	public Map<String, String> getDocIds() {
		return docIds;
	}

	public void addDocId(String etatId, String docId) {
		docIds.put(etatId, docId);
	}

	/** vrai si le fichier a été stocké */
	public boolean isImported() {
		return !docIds.isEmpty();
	}

	public List<Anomalie> getAnomalies() {
		return anomalies;
	}

	public void setAnomalies(List<Anomalie> anomalies) {
		this.anomalies = anomalies;
	}

	/** statut final de chaque contrôle qui en tient un (0 vérifié, 1 en anomalie, 2 cas non rencontré) */
	public Map<String, Integer> getStatuts() {
		return statuts;
	}

	public void setStatuts(Map<String, Integer> statuts) {
		this.statuts = statuts;
	}

	/** le motif du refus d'un fichier non importé */
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
