/*
 * Holds one anomaly reported by a control: the control and document that raised it, where the
 * element lives, its HTML message and rule, its severity, and the document nodes to highlight. The
 * two full constructors take everything at once. The DocumentModel constructor fills only the
 * identity, control and severity, and leaves location and texts to the setters. ControlsEngine
 * gathers these objects and reads them back through the getters.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.core;

import fr.quanenix.finances.dgfip.obmevo.common.config.ControlModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

/**
 * Anomalie relevée par un contrôle : le contrôle, l'état et l'élément importable concernés, le
 * message et la règle (HTML), la sévérité, les noeuds visés et le chemin qui retrouve l'élément.
 */
public class Anomalie implements ControlReturn {

	/**
	 * Unique anomaly id. The DocumentModel constructor draws it from IdGenerator; the other
	 * constructors take it as given.
	 */
	private String idObject;
	private String controlId;
	private String controlLibelle;
	private String documentId;
	private String etatID;
	private String elementImportable;
	private String idElementImportable;
	private String elementEnAnomalie;
	private String libelleLien;
	private String message;
	private String regle;
	private String severity;
	/**
	 * No constructor sets this or idMessage, so both come only from their setters.
	 */
	private String severityHelios;
	private String idMessage;
	private String xPath;
	private Hashtable<String, Object> xslParams;
	/**
	 * Final and created empty, so getNodes never returns null. Nodes keep insertion order, and
	 * duplicates are kept.
	 */
	private final List<Node> nodes = new ArrayList<Node>();

	/**
	 * Argument names differ from field names: formatId fills etatID, parentName and parentId fill
	 * elementImportable and idElementImportable, nodeName fills elementEnAnomalie, rule fills
	 * regle and srcXpath fills xPath.
	 */
	public Anomalie(String id, String controlId, String controlLibelle, String documentId, String formatId,
			String parentName, String parentId, String nodeName, String linkLabel, String message, String rule,
			String severity, String srcXpath, Hashtable<String, Object> xslParams) {
		super();
		this.idObject = id;
		this.controlId = controlId;
		this.controlLibelle = controlLibelle;
		this.documentId = documentId;
		this.etatID = formatId;
		this.elementImportable = parentName;
		this.idElementImportable = parentId;
		this.elementEnAnomalie = nodeName;
		this.libelleLien = linkLabel;
		this.message = message;
		this.regle = rule;
		this.severity = severity;
		this.xPath = srcXpath;
		this.xslParams = xslParams;
	}

	/**
	 * Takes the control's id and label from its model, while the severity still comes from the
	 * argument, not from the model.
	 */
	public Anomalie(String id, ControlModel control, String documentId, String formatId, String parentName,
			String parentId, String nodeName, String linkLabel, String message, String rule, String severity,
			String srcXpath, Hashtable<String, Object> xslParams) {
		this(id, control.getId(), control.getLibelle(), documentId, formatId, parentName, parentId, nodeName,
				linkLabel, message, rule, severity, srcXpath, xslParams);
	}

	/**
	 * Anomalie d'un contrôle déclaré pour le document, avec un nouvel identifiant ; le reste est
	 * donné par les setters.
	 */
	public Anomalie(DocumentModel dm, String ctrlId) {
		super();
		// ctrlId has to name a control declared in dm, since the id, label and severity are all
		// read from it.
		ControlModel control = dm.getControlById(ctrlId);
		this.idObject = IdGenerator.nextId();
		this.controlId = control.getId();
		this.controlLibelle = control.getLibelle();
		this.documentId = dm.getDocumentId();
		this.severity = control.getSeverity();
	}

	public void addNode(Node node) {
		nodes.add(node);
	}

	/**
	 * Wraps the id in a Node with no tag, which means the node itself is targeted.
	 */
	public void addNode(String nodeId) {
		nodes.add(new Node(nodeId));
	}

	/** vise l'enfant absent tagName du noeud parentNodeId */
	public void addNode(String parentNodeId, String tagName) {
		nodes.add(new Node(parentNodeId, tagName));
	}

	/**
	 * Appends in the collection's iteration order.
	 */
	public void addAll(Collection<? extends Node> c) {
		nodes.addAll(c);
	}

	/**
	 * Returns the live list, so a caller that adds to it changes this anomaly.
	 */
	public List<Node> getNodes() {
		return nodes;
	}

	public String getIdObject() {
		return idObject;
	}

	public String getControlId() {
		return controlId;
	}

	public String getControlLibelle() {
		return controlLibelle;
	}

	public String getDocumentId() {
		return documentId;
	}

	public String getEtatID() {
		return etatID;
	}

	public void setEtatID(String etatID) {
		this.etatID = etatID;
	}

	public String getElementImportable() {
		return elementImportable;
	}

	public void setElementImportable(String elementImportable) {
		this.elementImportable = elementImportable;
	}

	public String getIdElementImportable() {
		return idElementImportable;
	}

	public void setIdElementImportable(String idElementImportable) {
		this.idElementImportable = idElementImportable;
	}

	public String getElementEnAnomalie() {
		return elementEnAnomalie;
	}

	public void setElementEnAnomalie(String elementEnAnomalie) {
		this.elementEnAnomalie = elementEnAnomalie;
	}

	public String getLibelleLien() {
		return libelleLien;
	}

	public void setLibelleLien(String libelleLien) {
		this.libelleLien = libelleLien;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getRegle() {
		return regle;
	}

	public void setRegle(String regle) {
		this.regle = regle;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public String getSeverityHelios() {
		return severityHelios;
	}

	public void setSeverityHelios(String severityHelios) {
		this.severityHelios = severityHelios;
	}

	public String getIdMessage() {
		return idMessage;
	}

	public void setIdMessage(String idMessage) {
		this.idMessage = idMessage;
	}

	/** prédicat XPath qui retrouve l'élément importable, par exemple @ano:unique-id='...' */
	public String getxPath() {
		return xPath;
	}

	public void setxPath(String xPath) {
		this.xPath = xPath;
	}

	/**
	 * Stored and returned by reference, so later changes to the table show through this anomaly.
	 */
	public Hashtable<String, Object> getXslParams() {
		return xslParams;
	}

	public void setXslParams(Hashtable<String, Object> xslParams) {
		this.xslParams = xslParams;
	}
}
