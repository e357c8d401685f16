package fr.quanenix.finances.dgfip.obmevo.controls.core;

/**
 * Noeud du document visé par une anomalie : la valeur de son attribut ano:node-id. Avec un nom de
 * balise, il désigne l'enfant absent de ce nom sous le noeud.
 */
public class Node {

	private final String nodeId;

	private final String tag;

	public Node(String nodeId) {
		this(nodeId, null);
	}

	public Node(String nodeId, String tag) {
		super();
		this.nodeId = nodeId;
		this.tag = tag;
	}

	public String getNodeId() {
		return nodeId;
	}

	/** nom de la balise manquante sous le noeud, ou null si le noeud lui-même est visé */
	public String getTag() {
		return tag;
	}
}
