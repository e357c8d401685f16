/*
 * Converts a Roman numeral to an int by greedy prefix matching against a fixed symbol table,
 * recursing on the rest of the string.
 */
package fr.quanenix.finances.cp.print.utils;

public class StringUtils {
	
	/**
	 * Two-letter symbols come before their single letters, so subtractive pairs match first.
	 */
	private static String[] nombreRomain = {"CD","D","XC","C","XL","L","IX","X","IV","V","I"};
	private static Integer[] nombreRomainToInt = {400,500,90,100,40,50,9,10,4,5,1};
	
	/**
	 * Permet de récupérer la valeur entiere de la valeur romaine correspondante
	 * 
	 * */
	public static Integer convertRomainToInt(String nbRomain){
		int result = 0;
		if(nbRomain == null || "".equals(nbRomain)){
			return 0;
		}
		if(getIndexToRomainNumber(nbRomain)==null){
			return 0;
		}
		int index = getIndexToRomainNumber(nbRomain);
		result += nombreRomainToInt[index];
		// For example, "XIV" matches X (10), then "IV" (4), then "" (0), for a total of 14; a
		// leading letter outside the table, such as M, yields 0 for the rest.
		result += convertRomainToInt(nbRomain.substring(nombreRomain[index].length()));
		return result;
	}
	
	private static Integer getIndexToRomainNumber(String str){
		int index = 0;
		for(String romain:nombreRomain){
			if(str.startsWith(romain))return index;
			index++;
		}
		return null;
	}
	
}
