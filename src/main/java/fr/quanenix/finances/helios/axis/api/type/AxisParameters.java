/*
 * Axis-side parameter names; Cryptage stores the certificate CN under _CLIENT_CN.
 */
package fr.quanenix.finances.helios.axis.api.type;

/**
 * Paramètres Axis.
 *
 */
public enum AxisParameters {
	  _CLIENT_CN,
	  _DISTANT 
}
