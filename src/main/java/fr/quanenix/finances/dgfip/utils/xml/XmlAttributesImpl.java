package fr.quanenix.finances.dgfip.utils.xml;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Attributs SAX modifiables, remis aux contrôles par les processeurs d'import.
 */
public class XmlAttributesImpl extends AttributesImpl {
}
