package fr.quanenix.finances.dgfip.obmevo.txt2xml;

/**
 * Base des convertisseurs texte vers XML.
 */
public abstract class AbstractTxt2Xml implements Txt2Xml {
}
