/*
 * Mutable holder for one accounting reference, whose seven values are all set together by the
 * constructor or by modifRefCompta.
 */
package fr.quanenix.finances.cp.obmevo.plugin.generatorPesPjs;

import fr.quanenix.finances.dgfip.utils.Pair;

public class RefCompta {

	private String domaine;
	private String codeProduit;
	private String idTiers;
	private String numPiece;
	private String numLignePiece;
	private Pair typePiece;
	private Integer exercice;

	/**
	 * Parameters come in a different order from the fields: exercice is second and the piece type
	 * third.
	 */
	public RefCompta(String dom, Integer exer, Pair typepce, String numpce, String numlignepce, String codprod, String idtiers) {
		domaine = dom;
		exercice = exer;
		typePiece = typepce;
		numPiece = numpce;
		numLignePiece = numlignepce;
		codeProduit = codprod;
		idTiers	= idtiers;
	}

	public String getDomaine() {
		return domaine;
	}
	
	public Pair getTypePiece() {
		return typePiece;
	}

	public String getCodeProduit() {
		return codeProduit;
	}
	
	public String getIdTiers() {
		return idTiers;
	}
	
	public Integer getExercice() {
		return exercice;
	}

	public String getNumPiece() {
		return numPiece;
	}
	
	public String getNumLignePiece() {
		return numLignePiece;
	}

	/**
	 * Overwrites all seven fields in place, so a table model holding this object shows the new
	 * values once it is refreshed.
	 */
	public void modifRefCompta(String dom, Integer exer,  Pair typepce, String numpce, String numlignepce, String codprod, String idtiers) {
		domaine = dom;
		exercice = exer;
		typePiece = typepce;
		numPiece = numpce;
		numLignePiece = numlignepce;
		codeProduit	= codprod;
		idTiers		= idtiers;
	}
}
