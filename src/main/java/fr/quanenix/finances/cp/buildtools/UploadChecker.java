/*
 * Checks an update descriptor against what is served. It parses the XML at the given URL, and for
 * every file element under each files element it downloads root + "/" + source into a temporary
 * directory and compares the MD5 with the md5 attribute. downloadFile reports each problem as
 * text, run joins them and throws one exception carrying all of them, and main turns that into
 * exit status 2.
 */
package fr.quanenix.finances.cp.buildtools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import jonelo.jacksum.algorithm.AbstractChecksum;
import jonelo.jacksum.algorithm.MD;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UploadChecker {

	private String url;
	private String tmpDir;
	private File fTmpDir;
	
	public UploadChecker(String urlToCheck, String tmpDir){
		this.url = urlToCheck;
		// A value without an http or https scheme is taken as a path relative to the working
		// directory and turned into a file URL.
		if (! this.url.startsWith("http://") && ! this.url.startsWith("https://")){
			this.url = "file://"+System.getProperty("user.dir")+"/"+url;
		}
		this.tmpDir = tmpDir;
		this.fTmpDir = new File(tmpDir);
	}

	public void run() throws Exception {
		StringBuffer errors = new StringBuffer();
		URL updateFileUrl = new URL(url);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// pas de resolution des entites externes
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document updateStruct;
		InputStream is;
		updateStruct = db.parse(is = updateFileUrl.openStream());
		is.close();
		XPathFactory xpf = XPathFactory.newInstance();
		XPath xp = xpf.newXPath();
		// Every files element anywhere in the document is checked, each against its own root
		// attribute.
		NodeList nl = (NodeList) xp.evaluate("//files", updateStruct, XPathConstants.NODESET);
		for (int i=0; i<nl.getLength(); i++){
			Element files = (Element) nl.item(i);
			String root = files.getAttribute("root");
			NodeList nlf = (NodeList) xp.evaluate("./file", files, XPathConstants.NODESET);
			for (int j=0; j<nlf.getLength(); j++){
				Element file = (Element) nlf.item(j);
				String name = file.getAttribute("name");
				String location = file.getAttribute("source");
				String md5 = file.getAttribute("md5");
				// An empty return means success, so only failures lengthen errors.
				errors.append(downloadFile(root+"/"+location, name, md5));
			}
		}
		if (errors.length() > 0){
			throw new Exception(errors.toString());
		}
	}
	
	/**
	 * Returns an empty string when the download matches md5, otherwise a message. The file name is
	 * resolved inside the temporary directory and refused if it lands outside it. A file with a
	 * matching sum is deleted; a mismatched one is left in place.
	 */
	protected String downloadFile(String urlToDownload, String fileName, String md5) throws MalformedURLException, NoSuchAlgorithmException {
		URL urlFile = new URL(urlToDownload);
		AbstractChecksum checksum = new MD("MD5");
		File tmpFile = new File(fTmpDir, fileName);
		if (! isInside(fTmpDir, tmpFile)){
			return "impossible d'\u00e9crire "+tmpFile.getAbsolutePath();
		}
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(tmpFile);
		} catch (FileNotFoundException fnfEx){
			return "impossible d'\u00e9crire "+tmpFile.getAbsolutePath();
		}
		InputStream is = null;
		try {
			is = urlFile.openStream();
			byte[] buffer = new byte[1024];
			int read = is.read(buffer);
			// The checksum is updated on the same bytes as they are written, so the saved file
			// need not be read again.
			while (read > 0){
				fos.write(buffer, 0, read);
				checksum.update(buffer, 0, read);
				read = is.read(buffer);
			}
			is.close();
			fos.flush();
			fos.close();
			// Compared as exact text; the generator writes the md5 attribute with the same
			// getFormattedValue call, so both sides share one format.
			if (! md5.equals(checksum.getFormattedValue())){
				return fileName + " has invalid signature: "+checksum.getFormattedValue() + " - expected: "+md5+"\n";
			} else {
				tmpFile.delete();
			}
			return "";
		} catch (IOException ioEx){
			// On a read or write failure both streams are closed quietly and only the URL is
			// reported.
			try { fos.close(); } catch (IOException closeEx) {}
			if (is != null) try { is.close(); } catch (IOException closeEx) {}
			return "impossible d'acc\u00e9der \u00e0 "+urlToDownload;
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
	 * separator appended to the base keeps /tmp/out2 from matching /tmp/out, and the base itself
	 * does not match either. A path that cannot be resolved counts as outside.
	 */
	private static boolean isInside(File base, File f){
		try {
			String b = base.getCanonicalPath();
			String p = f.getCanonicalPath();
			return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
		} catch (IOException ioEx){
			return false;
		}
	}

	/**
	 * Exit status 0 on success, 1 with fewer than two arguments, 2 when any check fails, after
	 * printing the collected messages.
	 */
	public static void main(String[] args){
		if (args.length > 1){
			try {
				new UploadChecker(args[0], args[1]).run();
			} catch (Exception ex){
				System.err.println(ex.getMessage());
				System.exit(2);
			}
		} else {
			displaySyntax();
			System.exit(1);
		}
		System.exit(0);
	}
	
	protected static void displaySyntax(){
		System.out.println(UploadChecker.class.getName() + " <urlToCheck> <tmpDir>");
	}
}
