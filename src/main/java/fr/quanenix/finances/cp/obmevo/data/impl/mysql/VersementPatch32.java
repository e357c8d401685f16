/*
 * Rewrites each stored XML document in two document tables by running it through an XSLT
 * stylesheet read from disk, and writes the result back to the same row. run reads a parameter
 * flag and, only when it is unset, probes both tables, patches whichever exist, and then stores
 * the flag so later runs skip the work. patchTableDocuments lists row keys on the caller's
 * connection. A second connection holds a write lock while it reads, transforms and updates each
 * row, and progress is reported once per key.
 */
package fr.quanenix.finances.cp.obmevo.data.impl.mysql;

import fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer;
import fr.quanenix.finances.dgfip.obmevo.common.DematTransform;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.data.ui.PatchProgress;
import fr.quanenix.finances.dgfip.obmevo.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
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

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class VersementPatch32 {

  /**
   * Parameter key marking completion: run does its work only when impl returns null for it, and
   * stores "applied" under it once both tables are done.
   */
  public static final transient String PARAM_VERSEMENT_PATCH_32 = "versement.patch.3.2.applied";
  private static final Logger  logger = Logger.getLogger(VersementPatch32.class);
  
  /**
   * Shared by every parse in patchTableDocuments; namespace-aware, with external entities disabled
   * where the parser supports it.
   */
  private DocumentBuilderFactory domFactory;
  
  private MySqlDataLayer impl = null;
  
  public VersementPatch32(MySqlDataLayer impl) {
    logger.debug("instanciating");
    this.impl = impl;
    domFactory = DocumentBuilderFactory.newInstance();
    domFactory.setNamespaceAware(true);
    // pas de resolution des entites externes dans les documents stockes
    try {
      // Turning off both general and parameter external entities stops stored documents from
      // pulling outside content into the parse; a parser that rejects either feature only logs a
      // warning, and construction still succeeds.
      domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch(ParserConfigurationException pcEx) {
      logger.warn("external entities features not supported", pcEx);
    }
  }

  public void run() {
    logger.debug("run");
    // Any non-null value, whatever its content, skips the whole method.
    String paramValue = impl.getParameterValue(PARAM_VERSEMENT_PATCH_32);
    
    if(paramValue==null) {
      Connection con = null;
      try {
        con = impl.getConnection();
        boolean isVersementDocumentTableExists = true;
        // Cheap existence probe: a missing table raises an SQLException with the no-such-table
        // code, which becomes false, while any other SQL error aborts the run before anything is
        // patched.
        try {
          Statement probe = con.createStatement();
          try {
            probe.executeQuery("SELECT 1 FROM VERS_ETATVERS_DOCUMENTS LIMIT 1");
          } finally {
            probe.close();
          }
        } catch(SQLException sqlEx) {
          if(sqlEx.getErrorCode()==MySqlDataLayer.ERR_NO_SUCH_TABLE)
            isVersementDocumentTableExists = false;
          else
            throw sqlEx; 
        }
        boolean isNatureDocumentTableExists = true;
        try {
          Statement probe = con.createStatement();
          try {
            probe.executeQuery("SELECT 1 FROM VERS_ETATREPARTITION_DOCUMENTS LIMIT 1");
          } finally {
            probe.close();
          }
        } catch(SQLException sqlEx) {
          if(sqlEx.getErrorCode()==MySqlDataLayer.ERR_NO_SUCH_TABLE)
            isNatureDocumentTableExists = false;
          else
            throw sqlEx; 
        }
        // Each table is handled independently, so a database holding only one of them still gets
        // that one patched and the flag set.
        if(isVersementDocumentTableExists) {
          patchVersementDocuments(con);
        }
        if(isNatureDocumentTableExists) {
          patchRepartitionDocuments(con);
        }
        // Reached only if both patches return normally; any failure jumps to the catch below,
        // leaves the flag unset, and so the patch is attempted again on the next run.
        impl.setParameterValue(PARAM_VERSEMENT_PATCH_32, "applied");
      } catch(Throwable t) {
        logger.error("in run()", t);
      } finally {
        if(con!=null) impl.releaseConnection(con);
      }      
    }
    
  }
  
  /**
   * Returns the stylesheet text, or null when the "DocumentRapport" model cannot be loaded or the
   * file cannot be read; both failures are logged, not thrown. The path is resolved against the
   * model's base directory, and FileUtils detects the encoding before reading.
   */
  private String loadXsltBuffer() {
    String ret = null;
    DocumentModel dm = null;
    try {
      dm = Loader.getDocumentsInfos(null).getDocumentById("DocumentRapport");
    } catch (Throwable t) {        
      logger.error("in loadXsltBuffer :", t);
    }
    if(dm==null) return null;
    File f = new File(new File(dm.getBaseDirectory()), "versement/patch32versement.xsl");    
    // chargement de la xsl qui se trouve forcement en local
    try {
      String xslEncoding = FileUtils.getFileEncoding(f);
      ret = FileUtils.readTextFile(f, xslEncoding);
    } catch (IOException ioEx) {
      logger.error("in loadXsltBuffer :",ioEx);
    }
    return ret;
  }

  private void patchVersementDocuments(Connection con) throws SQLException {
    logger.debug("patchVersementDocuments");
    patchTableDocuments(con, "VERS_ETATVERS_DOCUMENTS", "Etat de versement");
  }

  private void patchRepartitionDocuments(Connection con) throws SQLException {
    logger.debug("patchRepartitionDocuments");
    patchTableDocuments(con, "VERS_ETATREPARTITION_DOCUMENTS", "R\u00e9partition par nature (Versement)");
  }

  /**
   * On an SQLException the loop stops, cleanup runs, and the exception is then rethrown. A row
   * that fails with a parse or I/O error is logged and left unchanged, and the loop moves on to
   * the next key.
   */
  private void patchTableDocuments(Connection con, String tableName, String tableLibelle) throws SQLException {
    Statement st=null, st2=null;
    PreparedStatement ps=null, ps2=null, ps3=null;
    ResultSet rs=null, rs2=null;
    SQLException sqlExToThrow = null;
    Connection con2 = null;
    try {
      st = con.createStatement();
      // The count only sets the progress maximum; the rows actually visited come from the key
      // query below.
      rs = st.executeQuery("SELECT COUNT(*) FROM "+tableName);
      rs.next();
      long nbRecords = rs.getLong(1);

      PatchProgress progress = impl.getPatchProgress();
      progress.setMaxProgress(nbRecords);
      progress.startProgress(tableLibelle);
      
      String xsltBuffer = loadXsltBuffer();

      // recuperer les documents de la table
      // les injecter dans la xslt
      // les resoumettre à la base.
      con2 = impl.getConnection();
      // Reusing st closes the count result set. The key query runs on con before con2 takes the
      // lock, and all reads and writes inside the loop go through con2.
      rs = st.executeQuery("SELECT COLLECTIVITE, BUDGET, DOC_ID FROM "+tableName);
      st2 = con2.createStatement();
      // The lock belongs to con2's session and is held for the whole loop; the finally block
      // releases it with UNLOCK TABLES.
      st2.executeUpdate("LOCK TABLES "+tableName+" WRITE");

      // Both statements match on the same three-column key as the listing, but bind BUDGET before
      // COLLECTIVITE.
      ps2 = con2.prepareStatement("SELECT DOC, ENCODING FROM "+tableName+" WHERE BUDGET=? AND COLLECTIVITE=? AND DOC_ID=?");
      ps3 = con2.prepareStatement("UPDATE "+tableName+" SET DOC=? WHERE BUDGET=? AND COLLECTIVITE=? AND DOC_ID=?");
      while(rs.next()) {
        String collectivite = rs.getString(1);
        String budget = rs.getString(2);
        String docId = rs.getString(3);
        ps2.setString(1, budget);        
        ps2.setString(2, collectivite);
        ps2.setString(3, docId);
        rs2=ps2.executeQuery();
        if(rs2.next()) {          
          String encoding = rs2.getString(2);
          try {
            // DOC is copied into memory in 512-byte chunks until read returns 0 or -1, then parsed
            // from that byte array.
            byte[] buff = new byte[512];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream is = rs2.getAsciiStream(1);            
            int length = is.read(buff);
            while(length>0) {
              baos.write(buff, 0, length);
              length=is.read(buff);
            }
            DocumentBuilder builder = domFactory.newDocumentBuilder();
            byte[] byteArray = baos.toByteArray();
            InputStream bis = new ByteArrayInputStream(byteArray);
            Document ret = builder.parse(bis);        
            
            // Each row gets its own copy of the stylesheet, with "##output-encoding##" replaced by
            // that row's ENCODING value. The stylesheet text is then encoded as ISO-8859-1 bytes,
            // and the transform receives the user.dir working directory.
            String localBuffer = xsltBuffer.replaceAll("##output-encoding##", encoding);
            InputStream transformed = 
                DematTransform.transform(ret, 
                    new ByteArrayInputStream(localBuffer.getBytes("ISO-8859-1"))
                  , System.getProperty("user.dir"));
            
            // on reinjecte le doc patche dans la base
            ps3.setString(2, budget);
            ps3.setString(3, collectivite);
            ps3.setString(4, docId);
            // The length passed is what the transformed stream reports as available, taken as the
            // full size of the new DOC value.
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
        // Advances once per key, including keys whose row returned no document.
        progress.pushProgress();
      }

    } catch(SQLException sqlEx) {
      // Held so the finally block can unlock and release con2 before the exception is rethrown.
      sqlExToThrow = sqlEx;
    } finally {
      if(ps3!=null) try {ps3.close();} catch(Throwable t) {}
      if(rs2!=null) try {rs2.close();} catch(Throwable t) {}
      if(ps2!=null) try {ps2.close();} catch(Throwable t) {}
      if(con2!=null) {
        // If the failure came before st2 existed, a fresh statement is created just to send UNLOCK
        // TABLES. Each step swallows its own error, so unlock, close, commit and release are all
        // attempted.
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
