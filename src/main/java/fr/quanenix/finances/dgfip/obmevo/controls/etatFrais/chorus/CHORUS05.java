/*
 * Applies the CHORUS00 line check to the CH_LOCALISATION_INTERMINISTERIELLE property and reports
 * and logs under control id CHORUS05.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.etatFrais.chorus;

import org.apache.log4j.Logger;

public class CHORUS05 extends CHORUS00 {

	private static final Logger logger = Logger.getLogger(CHORUS05.class);
	public static final transient String CTRL_ID = "CHORUS05";

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected String getCtrlId() {
		return CTRL_ID;
	}

	@Override
	public String nomAChercher() {
		return "CH_LOCALISATION_INTERMINISTERIELLE";
	}
}
