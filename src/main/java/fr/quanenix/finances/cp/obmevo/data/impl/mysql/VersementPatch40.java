/*
 * Rewrites, once, the XML repository stored per COLLECTIVITE in VERSEMENT_REPOSITORY through a
 * fixed XSLT stylesheet and writes each result back into its row. run checks a parameter flag,
 * probes whether the table exists, patches it if it does, and then records the flag.
 * patchRepositoryDocuments lists the keys on the caller's connection. A second connection holds a
 * write lock while it reads, transforms and updates each row, advancing the progress bar once per
 * key.
 */
package fr.quanenix.finances.cp.obmevo.data.impl.mysql;

import fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.data.ui.PatchProgress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class VersementPatch40 {

  /**
   * Parameter key: run does its work only while impl returns null for it.
   */
  public static final transient String PARAM_VERSEMENT_PATCH_40 = "versement.patch.4.0.applied";
  private static final Logger  logger = Logger.getLogger(VersementPatch40.class);
  
  /**
   * Namespace-aware and reused for every parse, with external entities disabled where supported.
   */
  private DocumentBuilderFactory domFactory;
  
  private MySqlDataLayer impl = null;
  
  public VersementPatch40(MySqlDataLayer impl) {
    logger.debug("instanciating");
    this.impl = impl;
    domFactory = DocumentBuilderFactory.newInstance();
    domFactory.setNamespaceAware(true);
    // pas de resolution des entites externes dans les documents stockes
    try {
      domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch(ParserConfigurationException pcEx) {
      logger.warn("external entities features not supported", pcEx);
    }
  }

  public void run() {
    logger.debug("run");
    String paramValue = impl.getParameterValue(PARAM_VERSEMENT_PATCH_40);
    
    if(paramValue==null) {
      Connection con = null;
      try {
        con = impl.getConnection();
        boolean isRepositoryTableExists = true;
        try {
          Statement probe = con.createStatement();
          try {
            probe.executeQuery("SELECT 1 FROM VERSEMENT_REPOSITORY LIMIT 1");
          } finally {
            // A failing close is swallowed so that it cannot replace the probe's own outcome.
            try {probe.close();} catch(Throwable t) {}
          }
        } catch(SQLException sqlEx) {
          // Only the no-such-table code counts as "absent"; any other SQL error aborts the run and
          // leaves the flag unset.
          if(sqlEx.getErrorCode()==MySqlDataLayer.ERR_NO_SUCH_TABLE)
            isRepositoryTableExists = false;
          else
            throw sqlEx; 
        }        
        if(isRepositoryTableExists) {
          patchRepositoryDocuments(con);
        }
        // Stored even when the table is absent, so the probe is not repeated on later runs.
        impl.setParameterValue(PARAM_VERSEMENT_PATCH_40, "applied");
      } catch(Throwable t) {
        logger.error("in run()", t);
      } finally {
        if(con!=null) impl.releaseConnection(con);
      }      
    }
    
  }
  
  /**
   * Opens fileName relative to the base directory of the "etatVersement" model. It returns null if
   * the model cannot be loaded and throws FileNotFoundException if the file is missing. The caller
   * owns the returned stream and must close it.
   */
  private InputStream loadXslt(String fileName) throws FileNotFoundException {
    String ret = null;
    DocumentModel dm = null;
    try {
      dm = Loader.getDocumentsInfos(null).getDocumentById("etatVersement");
    } catch (Throwable t) {        
      logger.error("loading document model etatVersement", t);
    }
    if(dm==null) return null;
    File f = new File(new File(dm.getBaseDirectory()), fileName);    
    // chargement de la xsl qui se trouve forcement en local
    return new FileInputStream(f);
  }

  /**
   * Declared to throw Exception because errors from loading or compiling the stylesheet, and
   * TransformerException from a row, leave the method directly instead of being held like
   * SQLException. The finally block still unlocks and releases con2 in those cases.
   */
  private void patchRepositoryDocuments(Connection con) throws Exception {
    logger.debug("patchRepositoryDocuments");
    Statement st=null, st2=null;
    PreparedStatement ps=null, ps2=null, ps3=null;
    ResultSet rs=null, rs2=null;
    SQLException sqlExToThrow = null;
    Connection con2 = null;
    try {
      st = con.createStatement();
      // The count sizes the progress bar; the loop runs over the key query below.
      rs = st.executeQuery("SELECT COUNT(*) FROM VERSEMENT_REPOSITORY");
      rs.next();
      long nbRecords = rs.getLong(1);

      PatchProgress progress = impl.getPatchProgress();
      progress.setMaxProgress(nbRecords);
      progress.startProgress("Nomenclatures Aide sociale");

      // recuperer les documents de VERSEMENT_REPOSITORY
      // les injecter dans la xslt
      // les resoumettre à la base.
      con2 = impl.getConnection();
      // The key query runs on con before con2 locks the table.
      rs = st.executeQuery("SELECT COLLECTIVITE FROM VERSEMENT_REPOSITORY");
      st2 = con2.createStatement();
      st2.executeUpdate("LOCK TABLES VERSEMENT_REPOSITORY WRITE");

      // For each key, only the first row returned by ps2 is transformed, and ps3 then overwrites
      // every row with that COLLECTIVITE.
      ps2 = con2.prepareStatement("SELECT REPOSITORY, ENCODING FROM VERSEMENT_REPOSITORY WHERE COLLECTIVITE=?");
      ps3 = con2.prepareStatement("UPDATE VERSEMENT_REPOSITORY SET REPOSITORY=? WHERE COLLECTIVITE=?");
      TransformerFactory factory = TransformerFactoryImpl.newInstance();

      // The stylesheet is compiled once before the loop and reused for every row; its file stream
      // is closed as soon as compilation ends, whether or not it succeeds.
      InputStream xslIs = loadXslt("versement/nomenclature-import-versement.xsl");
      Transformer repositoryTrans;
      try {
        repositoryTrans = factory.newTransformer(new StreamSource(xslIs));
      } finally {
        if(xslIs!=null) try {xslIs.close();} catch(IOException ioEx) {}
      }

      while(rs.next()) {
        String collectivite = rs.getString(1);
        ps2.setString(1, collectivite);
        rs2=ps2.executeQuery();
        if(rs2.next()) {          
          try {
            // The DOM is parsed straight from the column stream. Output goes into memory so that
            // its full length is known when binding the update.
            InputStream is = rs2.getAsciiStream(1);            

            DocumentBuilder builder = domFactory.newDocumentBuilder();
            Document ret = builder.parse(is);        
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Result result = new StreamResult(baos);
            repositoryTrans.transform(new DOMSource(ret), result);
            ByteArrayInputStream transformed = new ByteArrayInputStream(baos.toByteArray());

            // on reinjecte le doc patche dans la base
            ps3.setString(2, collectivite);
            // The length bound is the byte count that the in-memory stream reports as available,
            // which is the whole transformed document.
            ps3.setBinaryStream(1, transformed, transformed.available());
            ps3.executeUpdate();
          } catch(IOException ioEx) {
            logger.error("ioEx", ioEx);
          } catch(ParserConfigurationException pcEx) {
            logger.error("pcEx", pcEx);
          } catch(SAXException saxEx) {
            logger.error("saxEx", saxEx);
          }
        }
        // Advances once per key, whether or not a row was found.
        progress.pushProgress();
      }
    } catch(SQLException sqlEx) {
      // Held so cleanup runs first; it is rethrown after the finally block.
      sqlExToThrow = sqlEx;
    } finally {
      if(ps3!=null) try {ps3.close();} catch(Throwable t) {}
      if(rs2!=null) try {rs2.close();} catch(Throwable t) {}
      if(ps2!=null) try {ps2.close();} catch(Throwable t) {}
      if(con2!=null) {
        // If st2 was never created, one is made just to send UNLOCK TABLES; each step ignores its
        // own failure so that commit and connection release are still reached.
        if(st2==null) try {st2=con2.createStatement();} catch(Throwable t) {}
        try {st2.executeUpdate("UNLOCK TABLES");} catch(Throwable t) {}
        try {st2.close();} catch(Throwable t) {}
        try {con2.commit();} catch(Throwable t) {}
        impl.releaseConnection(con2);
      }
      if(rs!=null) try {rs.close();} catch(Throwable t) {}
      if(ps!=null) try {ps.close();} catch(Throwable t) {}
      if(st!=null) try {st.close();} catch(Throwable t) {}
    }
    if(sqlExToThrow!=null) {
      throw sqlExToThrow;
    }
  }

}
