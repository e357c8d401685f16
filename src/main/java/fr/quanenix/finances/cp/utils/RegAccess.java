/*
 * Reads a Windows registry value through a native library: getRegistryEntry loads the "RegAccess"
 * library at most once per JVM, then asks the native method on a fresh instance for the value of
 * the given key path. main looks up one key and prints the result.
 */
package fr.quanenix.finances.cp.utils;

/**
 * peremttre d'accéder à la base de registre Windows.
 * 
 */
public class RegAccess
{
	 /**
	  * Set only after System.loadLibrary returns, so a failed load is tried again on the next
	  * lookup.
	  */
	 private  static boolean dllLoaded = false;
	 private String strValue;
     
     private static void loadTheDll() throws Exception {
    	 if (!dllLoaded) {
	    	 try {
	    		 System.loadLibrary("RegAccess");
	    		 dllLoaded = true;
	    	 }
	         catch (Exception e) {
	        	 throw e;
	         }
    	 }
     }

     private native String getRegistryEntryC(String key);

     public static String getRegistryEntry(String key) throws Exception {
         try {
        	 loadTheDll();
         }
         catch (Exception e) {
        	 throw e;
         }
         
         RegAccess objSys = new RegAccess();
         objSys.strValue = objSys.getRegistryEntryC(key);
         return objSys.strValue;

     }

     public static void main(String argv[])
     {
         String testKey = "HKEY_CLASSES_ROOT\\HTTP\\SHELL\\OPEN\\COMMAND";

         try {
        	 // A null result is reported as an entry not found.
        	 String strValue = getRegistryEntry(testKey);
        	 if (strValue != null) {
        		 System.out.println("Entree "+testKey+"="+strValue);
        	 }
        	 else System.out.println("Entree "+testKey+" non trouvee");
         }
         catch (Exception e) {
        	 System.err.println(e.toString());
         }
     }
}
