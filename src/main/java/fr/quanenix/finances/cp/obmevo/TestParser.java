/*
 * Prints the accented vowel string upper-cased under US English rules, printing any exception's
 * stack trace.
 */
package fr.quanenix.finances.cp.obmevo;

import java.util.Locale;

import org.xml.sax.helpers.DefaultHandler;

public class TestParser {
    
    public static void main (String[] args)
    {
        try
        {            
            // A fixed locale keeps the case mapping independent of the machine's default locale.
            String s = "aàäâeéèëêiïîoöôuùüûyÿ".toUpperCase(new Locale("en","US"));
            System.out.println(s);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Overrides no DefaultHandler callback.
     */
    private static class Handler
            extends DefaultHandler
    {
        
    }
}
