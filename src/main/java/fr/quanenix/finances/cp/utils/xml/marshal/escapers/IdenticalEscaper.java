package fr.quanenix.finances.cp.utils.xml.marshal.escapers;

public class IdenticalEscaper extends DefaultCharacterEscaper
{

    /**
     * Constructor
     */
    public IdenticalEscaper()
    {
        super();
    }

    /**
     * Renvoie le caractère tel quel, sans échappement.
     */
    @Override
    public String escapeChar(char ch)
    {
        // Every character passes through unchanged, including markup characters such as '<' and
        // '&'.
        return String.valueOf(ch);
    }
}
