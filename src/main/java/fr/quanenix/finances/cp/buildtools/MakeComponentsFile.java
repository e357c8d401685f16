/*
 * Prints an XML list of components to standard output, one element per argument, built from the
 * component.properties in that directory relative to the working directory, then one fixed
 * compatibility entry.
 */
package fr.quanenix.finances.cp.buildtools;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class MakeComponentsFile {

	public static void main(String[] args) {
		System.out.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
		System.out.println("<obmevo-components>");
		for (String s: args){
			Properties props = new Properties();
			File f = new File(System.getProperty("user.dir"));
			f = new File(f, s);
			f = new File(f, "component.properties");
			try {
				FileInputStream in = new FileInputStream(f);
				try {
					props.load(in);
				} finally {
					in.close();
				}
				// Any failure while loading or printing skips that argument with no output.
				System.out.println("\t<component description=\""+escape(props.getProperty("component.description"))+"\" id=\""+escape(props.getProperty("component.name"))+"\" version=\""+
						escape(props.getProperty("component.release"))+"\"/>");
			} catch (Throwable t){
				
			}
		}
		System.out.println("\t<component description=\"Ancienne de couche de persistence MySql (pour compatibilite)\" id=\"MySql-persistence\" version=\"3.3.0.0\"/>");
		System.out.println("</obmevo-components>");
	}

	/**
	 * The ampersand is replaced first so entities added afterwards are not escaped twice; a"b<c
	 * becomes a&quot;b&lt;c. A missing property, being null, prints as null.
	 */
	private static String escape(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
