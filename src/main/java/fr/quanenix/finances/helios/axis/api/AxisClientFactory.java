/*
 * Hands out one shared Cryptage instance, created at class load, as the AxisClient.
 */
package fr.quanenix.finances.helios.axis.api;

import fr.quanenix.finances.helios.axis.api.impl.Cryptage;

public class AxisClientFactory {
	
	private static AxisClient instance = new Cryptage();
	
	public static AxisClient getApi() {
		return instance;
	}
	
}
