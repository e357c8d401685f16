package fr.quanenix.finances.cp.utils.xml.marshal.escapers;

/**
 * Encodage des données XML en ISO-8859-1.
 */
public class ISO88591Escaper extends DefaultCharacterEscaper
{
    /**
     * Adds no rule of its own, so output matches the default escaping.
     */
    @Override
    public String escapeChar(char ch)
    {
        return super.escapeChar(ch);
    }
}
