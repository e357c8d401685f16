package fr.quanenix.finances.cp.obmevo.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Longueur maximale d'un champ d'une valeur rangée dans une {@link HashSwap}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LongueurMax {
	int value();
}
