/*
 * Scans a directory of components, each holding one subdirectory per version, and builds an update
 * descriptor in XML. main walks the tree and calls processVersion for every version directory.
 * processVersion reads that version's component.properties, picks one of four shared static
 * buffers by its type, and appends a component element listing requirements, files with MD5 sums,
 * deletions and configuration. addSubDirectory recurses into nested folders of a version. Only
 * after every version is processed does main copy the buffers into the document in a fixed order,
 * so all buffers must be filled before assembly.
 */
package fr.quanenix.finances.cp.buildtools;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Properties;

import jonelo.jacksum.algorithm.AbstractChecksum;
import jonelo.jacksum.algorithm.MD;

public class Gen {

	/**
	 * Filled by processVersion, one buffer per recognised value of the type property, and read by
	 * main only once the scan is done.
	 */
	private static StringBuffer obmevoUpdates = new StringBuffer();
	private static StringBuffer configUpdates = new StringBuffer();
	private static StringBuffer featureUpdates = new StringBuffer();
	private static StringBuffer unknownUpdates = new StringBuffer();
	
	/**
	 * Overwritten by the third argument; processVersion reads it for each files root, so it must
	 * be set before the scan starts, as main does.
	 */
	public static String BASE_UPDATE_URL = "http://www.obmevo.org/updates33/";
	
	
	public static void main(String[] args){
		String initDir = null;
		String outputFileName = null;
		String foreignSite = null;		
		// Arguments in order: component directory, output file name, base URL, foreign site; each
		// one after the first is optional.
		if (args.length > 0){
			initDir = args[0];
		}
		if (args.length > 1){
			outputFileName = args[1];
		}
		if (args.length > 2){
			BASE_UPDATE_URL = args[2];
		}
		if (args.length > 3){
			foreignSite = args[3];
		}
		if (initDir == null || "".equals(initDir)){
			System.err.println("usage :");
			System.err.println("\t fr.quanenix.finances.cp.buildtools.Gen <DIR>");
			System.err.println("\t ou <DIR> est le chemin ou se trouvent les composants");
			System.exit(1);
		}
		File fInitDir = new File(initDir);
		if (! fInitDir.isDirectory()){
			System.err.println(initDir+" n'est pas un r\u00e9pertoire valide");
			System.exit(1);
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String laDate = sdf.format(GregorianCalendar.getInstance().getTime());
		
		StringBuffer update = new StringBuffer();
		update.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		update.append("<obmevo-update xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"update.xsd\">\n");
		
		// The top-level release version is written as placeholder text; only the date is filled
		// in, as year-month-day from the current clock.
		update.append("\t<release v=\"PUT HERE FILE RELEASE\" date=\"").append(laDate).append("\"/>\n");
		
		update.append("\t<original-location>").append(BASE_UPDATE_URL).append("update.xml</original-location>\n");
		// Only directories two levels down are treated as versions, so <DIR>/core/3.3.0/ is
		// processed as component core, version 3.3.0; plain files at either level are ignored.
		for (File component : fInitDir.listFiles()){
			if (component.isDirectory() && ! ".".equals(component.getName()) && ! "..".equals(component.getName())){
				// recherche d'une version
				for (File version : component.listFiles()){
					if (version.isDirectory() && ! ".".equals(version.getName()) && ! "..".equals(version.getName())){
						processVersion(version, component.getName(), laDate);
					}
				}
			}
		}
		
		
		
		
		// Empty sections are still written as self-closing elements, except unknown updates, which
		// appear only when some version had no recognised type.
		if (obmevoUpdates.length() > 0){
			update.append("\t<obmevo-updates>\n");
			update.append(obmevoUpdates.toString());
			update.append("\t</obmevo-updates>\n");
		} else {
			update.append("\t<obmevo-updates />\n");
		}
		if (configUpdates.length() > 0){
			update.append("\t<config-updates>\n");
			update.append(configUpdates.toString());
			update.append("\t</config-updates>\n");
		} else {
			update.append("\t<config-updates />\n");			
		}
		if (featureUpdates.length() > 0){
			update.append("\t<features-updates>\n");
			update.append(featureUpdates.toString());
			update.append("\t</features-updates>\n");
		} else {
			update.append("\t<features-updates />\n");			
		}
		if (unknownUpdates.length() > 0){
			update.append("\t<unknown-updates>\n");
			update.append(unknownUpdates.toString());
			update.append("\t</unknown-updates>\n");
		}
		// The site element is added only for a non-empty value that is not the literal
		// unsubstituted text ${foreign.site}.
		if (foreignSite != null && foreignSite.length() > 0 && ! foreignSite.equals("${foreign.site}")){
			update.append(
					"\n\t<foreign-sites>\n"+
					"\t\t<site name=\"obmevo-main\">").append(foreignSite).append("</site>\n"+
					"\t</foreign-sites>\n\n");
		}
		update.append("</obmevo-update>\n");
		if (outputFileName != null){
			// The output file is resolved inside the scanned directory, not the working directory;
			// with no second argument the document goes to standard output instead.
			File of = new File(new File(initDir), outputFileName);
			try {
				PrintStream ps = new PrintStream(of, "UTF-8");
				ps.print(update.toString());
				ps.flush();
				ps.close();
			} catch (Throwable t){
				// A write failure is only printed; the process still ends normally.
				t.printStackTrace();
			}
		} else {			
			System.out.println(update.toString());
		}
	}
	
	/**
	 * Appends one component element for a version directory to the buffer chosen by its type
	 * property. A missing or unreadable component.properties leaves props empty, so the version
	 * lands in unknown updates and its description and destinations become placeholder text.
	 */
	private static void processVersion(File version, String componentName, String laDate){
		Properties props = new Properties();
		File propFile = new File(version, "component.properties");
		if (propFile.exists()){
			try {
				props.load(new FileInputStream(propFile));
			} catch (Throwable t){
				
			}
		}
		StringBuffer buff = null;
		// Type names must match exactly; any other value, or none at all, selects unknownUpdates.
		if ("obmevo-updates".equals(props.getProperty("type"))){
			buff = obmevoUpdates;
		} else if ("config-updates".equals(props.getProperty("type"))){
			buff = configUpdates;
		} else if ("features-updates".equals(props.getProperty("type"))){
			buff = featureUpdates;
		} else {
			buff = unknownUpdates;
		}
		buff.append("\t\t<component cid=\"").append(componentName).append("\">\n");
		buff.append("\t\t\t<release v=\"").append(version.getName()).append("\" date=\"").append(laDate).append("\"/>\n");
		buff.append("\t\t\t<description>").append(props.getProperty("description", "PUT HERE COMPONENT DESCRIPTION")).append("</description>\n");
		// requires holds entries separated by semicolons, each written as cid,version. For
		// "a,1.0;b" this emits a reference to a at version 1.0 and one to b with placeholder
		// version text.
		String requires = props.getProperty("requires");
		if (requires != null && requires.length() > 0){
			buff.append("\t\t\t<requires>\n");
			String[] comps = requires.split(";");
			for (String comp: comps){
				String[] compInfo = comp.split(",");
				buff.append("\t\t\t\t<component-ref cid=\"")
					.append(compInfo.length >= 1 ? compInfo[0] : "PUT HERE COMPONENT NAME")
					.append("\" version=\"")
					.append(compInfo.length >= 2 ? compInfo[1] : "PUT HERE COMPONENT VERSION")
					.append("\"/>\n");
			}
			buff.append("\t\t\t</requires>\n");
		}
		buff.append("\t\t\t<files root=\"").append(BASE_UPDATE_URL).append(componentName).append("/").append(version.getName()).append("\">\n");
		// Top-level files take their destination from the property named after the file plus
		// ".dest" when set, else from base.dest; the properties file itself is not listed.
		// Subdirectories always use base.dest plus their relative path.
		for (File fic: version.listFiles()){
			if (fic.isFile() && ! "component.properties".equals(fic.getName())){
				// Stays empty if hashing fails, so the md5 attribute is written empty and only an
				// error line is printed.
				String _md5 = "";
				try {
					AbstractChecksum checksum = new MD("MD5");
  				checksum.readFile(fic.getAbsolutePath());
  				_md5 = checksum.getFormattedValue();
				} catch (Exception e){
					System.err.println("Impossible de calculer le md5 du fichier : "+fic.getAbsolutePath());
				}
				String fName = fic.getName();
				String dest = props.getProperty("base.dest", "PUT HERE DESTINATION");
				if (props.getProperty(fName+".dest") != null){
					dest = props.getProperty(fName+".dest");
				}
				buff.append("\t\t\t\t<file name=\"")
					.append(fName).append("\" source=\"").append(fName)
					.append("\" dest=\"").append(dest)
					.append("\" md5=\"").append(_md5).append("\"/>\n");
			} else if (fic.isDirectory()){
				addSubDirectory(fic, fic.getName()+"/", props.getProperty("base.dest", "PUT HERE DESTINATION"), buff);
			}
		}
		// deletes is a comma-separated list of names, each written as a delete element inside the
		// files element.
		String deletes = props.getProperty("deletes");
		if (deletes != null){
			String[] toDelete = deletes.split(",");
			for (String s: toDelete){
				buff.append("\t\t\t\t<delete name=\"").append(s).append("\"/>\n");
			}
		}
		buff.append("\t\t\t</files>\n");
		if (props.getProperty("configuration") != null){
			buff.append("\t\t\t<configuration class=\"").append(props.getProperty("configuration")).append("\"/>\n");
		}
		buff.append("\t\t</component>\n");
	}
	
	/**
	 * Recursively lists files under dir with paths relative to the version directory; dirName is
	 * that path ending in a slash. A file x.jar in lib gives source "lib/x.jar" and dest base.dest
	 * followed by "lib/". Throws if dir is null or not a directory.
	 */
	private static void addSubDirectory(File dir, String dirName, String destBase, StringBuffer buff){
		if (dir == null){
			throw new RuntimeException("dir is null");
		}
		if (! dir.isDirectory()){
			throw new RuntimeException(dir.getAbsolutePath()+" is not a directory");
		}
		for (File fic: dir.listFiles()){
			if (fic.isFile()){
				String _md5 = "";
				try {
					AbstractChecksum checksum = new MD("MD5");
  				checksum.readFile(fic.getAbsolutePath());
  				_md5 = checksum.getFormattedValue();
				} catch (Exception e){
					System.err.println("Impossible de calculer le md5 du fichier : "+fic.getAbsolutePath());
				}
				buff.append("\t\t\t\t<file name=\"")
					.append(fic.getName()).append("\" source=\"").append(dirName).append(fic.getName())
					.append("\" dest=\"").append(destBase).append(dirName)
					.append("\" md5=\"").append(_md5).append("\"/>\n");
			} else {
				// Anything that is not a plain file is recursed into; the checks at the top of
				// this method throw if it is not a directory either.
				addSubDirectory(fic, dirName + fic.getName()+"/", destBase, buff);
			}
		}
	}

}
