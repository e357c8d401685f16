package fr.quanenix.finances.dgfip.obmevo.controls.core.processors.impl;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Genere un ID unique basé sur un timestamp ms, l'IP de la machine et un compteur.
 *
 */
public class TstampIPUniqueId implements IdGenerator {

	private static long lastTime = System.currentTimeMillis();
	
	private static int count = 0;
	
	private String ip;
	
	public TstampIPUniqueId() {
		if (ip == null) {
			// etablissement de l'IP de la machine
			try {
				InetAddress addr = InetAddress.getLocalHost();
				byte[] ipa = addr.getAddress();
				StringBuffer sb = new StringBuffer();
				for (byte i:ipa) {
					// Masking with 0xFF prints each byte as 0 to 255, so (byte)-64 gives "192".
					sb.append(Integer.toString(i & 0xFF)).append(".");
				}
				ip = sb.toString();
				ip = ip.substring(0, ip.length() - 1);
			} catch (UnknownHostException e) {
				ip = "127.0.0.1";
			}
		}

	}

	@Override
	public String generateId() {
		long now = System.currentTimeMillis();
		// Calls within one millisecond are told apart by a counter written in binary. The third
		// call in a new millisecond gets count 2, which is written as "10".
		if (now == lastTime) {
			count++;
		} else {
			lastTime = now;
			count = 0;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(ip).append("-").append(Long.toString(now)).append("-").append(Integer.toBinaryString(count));
		
		return sb.toString();
	}

}
