package fr.quanenix.finances.dgfip.utils;

import java.net.URL;

/**
 * Destination d'une navigation : la page à afficher, dans le visualiseur ou dans une application
 * externe.
 */
public class Dest {

	public URL url;

	public boolean toExternal;

	public Dest(URL url, boolean toExternal) {
		this.url = url;
		this.toExternal = toExternal;
	}
}
