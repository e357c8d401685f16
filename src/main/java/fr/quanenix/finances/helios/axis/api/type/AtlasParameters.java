/*
 * Atlas parameter names, used as query keys through name(); AxisQuery requires CODEAPPL, IDUNIQUE
 * and EXTENSION.
 */
package fr.quanenix.finances.helios.axis.api.type;

public enum AtlasParameters {
	CODEAPPL, ENV, IDUSER, CLE, IDPOST, IDCOLL, IDUNIQUE, EXTENSION, PRESENTATION,
	
	ANNEE, CODEFLUX, CODEGUICHET, CODIQUE, COMPOSTAGE, DATOPE,
	IDATLAS, IDDOCUMENT, IDENTIFIANT, IDTELEACTES, MILLESIME, NUMACTE,
	NUMCOMPTE, SAGES, SIRET, TYPE_DECLA, VOLUME
}
