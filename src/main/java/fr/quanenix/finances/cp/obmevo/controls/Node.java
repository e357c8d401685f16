package fr.quanenix.finances.cp.obmevo.controls;

/**
 * Noeud visé par une anomalie des contrôles de l'ancienne forme.
 */
public class Node extends fr.quanenix.finances.dgfip.obmevo.controls.core.Node {

	public Node(String nodeId) {
		super(nodeId);
	}
}
