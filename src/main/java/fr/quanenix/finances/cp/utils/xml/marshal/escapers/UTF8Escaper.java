/*
 * Writes '?' as a numeric character reference; every other character uses the inherited escaping.
 */
package fr.quanenix.finances.cp.utils.xml.marshal.escapers;

public class UTF8Escaper extends DefaultCharacterEscaper
{
    @Override
    public String escapeChar(char ch)
    {

        switch (ch)
        {
        case '?':
            // 63 is the decimal code point of '?'.
            return "&#63;";
        default:
            return super.escapeChar(ch);
        }
    }
}
