package fr.quanenix.finances.dgfip.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Informations sur le poste.
 */
public class HostUtils {

	/** nom du poste, "localhost" s'il ne peut être lu */
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}
}
