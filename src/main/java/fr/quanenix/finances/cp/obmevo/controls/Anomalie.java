/*
 * Gives the old-form controls an anomaly type in their own package; both constructors hand every
 * argument, unchanged and in the same order, to the core Anomalie constructor of the same shape,
 * so the class adds no state or behaviour.
 */
package fr.quanenix.finances.cp.obmevo.controls;

import fr.quanenix.finances.dgfip.obmevo.common.config.ControlModel;

import java.util.Hashtable;

/**
 * Anomalie des contrôles de l'ancienne forme.
 */
public class Anomalie extends fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie {

	/**
	 * Takes the control as its id and label strings, for callers that hold no ControlModel.
	 */
	public Anomalie(String id, String controlId, String controlLibelle, String documentId, String formatId,
			String parentName, String parentId, String nodeName, String linkLabel, String message, String rule,
			String severity, String srcXpath, Hashtable<String, Object> xslParams) {
		super(id, controlId, controlLibelle, documentId, formatId, parentName, parentId, nodeName, linkLabel,
				message, rule, severity, srcXpath, xslParams);
	}

	/**
	 * Takes a ControlModel in place of the control id and label; what is read from it is left to
	 * the core class.
	 */
	public Anomalie(String id, ControlModel control, String documentId, String formatId, String parentName,
			String parentId, String nodeName, String linkLabel, String message, String rule, String severity,
			String srcXpath, Hashtable<String, Object> xslParams) {
		super(id, control, documentId, formatId, parentName, parentId, nodeName, linkLabel, message, rule,
				severity, srcXpath, xslParams);
	}
}
