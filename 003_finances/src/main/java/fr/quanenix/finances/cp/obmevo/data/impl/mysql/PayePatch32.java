/*
 * Applies a one-time XSLT rewrite to the stored paye XML documents when the database parameter
 * named by PARAM_PAYE_PATCH_32 has no value. run() probes three tables and passes the shared
 * connection to a per-table routine for each table that exists: patchTableDocuments serves the two
 * document tables, and patchRepositoryDocuments serves the repository table. Each routine compiles
 * one stylesheet from the cfg-paye model's directory and walks the row keys on the caller's
 * connection. It then reads, transforms and rewrites each XML column through a second connection
 * that holds a WRITE lock on the table. The parameter is written only after every existing table
 * has been processed without an escaping exception.
 */
package fr.quanenix.finances.cp.obmevo.data.impl.mysql;

import fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer;
import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;
import fr.quanenix.finances.dgfip.utils.xml.transform.AbstractURIResolver;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.data.ui.PatchProgress;
import fr.quanenix.finances.dgfip.obmevo.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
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
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

@Deprecated
public class PayePatch32 {

  /**
   * Parameter key whose stored value marks the patch as done; run() tests only for null, so any
   * stored value at all skips the patch.
   */
  public final static transient String PARAM_PAYE_PATCH_32 = "paye.patch.3.2.applied";
  
  private static final Logger LOGGER = LoggerFactory.getLogger(PayePatch32.class);

  /**
   * Built once and namespace-aware; each row gets its own DocumentBuilder from it.
   */
  private final DocumentBuilderFactory domFactory;
  
  private MySqlDataLayer impl=null;
  
  @Deprecated
  public PayePatch32(
      MySqlDataLayer impl) {
    LOGGER.debug("instanciating");
    this.impl = impl;
    
    domFactory=DocumentBuilderFactory.newInstance();
    domFactory.setNamespaceAware(true);
  }

  /**
   * Does nothing once the marker parameter has a value. Any failure, including one thrown by a
   * table routine, is logged and swallowed here. The marker then stays unset, so the next call
   * starts again from the first table. The connection is released whenever it was obtained.
   */
  public void run() {
    LOGGER.debug("run");
    String paramValue=impl.getParameterValue(PARAM_PAYE_PATCH_32); 
    if(paramValue==null) {
      Connection con=null; 
      try {
        con=impl.getConnection();
        boolean isEtatPayeDocumentTableExists=true; 
        // Probe query: MySQL error 1146 (table doesn't exist) marks the table as absent so it is
        // skipped; any other SQL error aborts the run before anything is patched.
        try (Statement probeSt=con.createStatement()) {
          probeSt.executeQuery("SELECT 1 FROM PAYE_ETATPAYE_DOCUMENTS LIMIT 1");
        }
        catch(SQLException sqlEx) {
          if(sqlEx.getErrorCode()==1146) {
            isEtatPayeDocumentTableExists=false; 
          }
          else {
            throw sqlEx; 
          }
        }
        boolean isNatureDocumentTableExists=true;
        try (Statement probeSt=con.createStatement()) {
          probeSt.executeQuery("SELECT 1 FROM PAYE_NATURES_DOCUMENTS LIMIT 1");
        }
        catch(SQLException sqlEx) {
          if(sqlEx.getErrorCode()==1146) {
            isNatureDocumentTableExists=false; 
          }
          else {
            throw sqlEx; 
          }
        }
        boolean isRepositoryTableExists=true;
        try (Statement probeSt=con.createStatement()) {
          probeSt.executeQuery("SELECT 1 FROM PAYE_REPOSITORY LIMIT 1");
        }
        catch(SQLException sqlEx) {
          if(sqlEx.getErrorCode()==1146) {
            isRepositoryTableExists=false; 
          }
          else {
            throw sqlEx; 
          }
        }

        // Tables are patched in this fixed order, all on the same connection; an exception from
        // one stops the later ones and the marker write.
        if(isEtatPayeDocumentTableExists) {
          this.patchEtatPayeDocuments(con); 
        }
        if(isNatureDocumentTableExists) {
          this.patchRepartitionDocuments(con); 
        }
        if(isRepositoryTableExists) {
          this.patchRepositoryDocuments(con); 
        }
        
        // Reached only when every existing table finished without an exception; per-row read or
        // parse errors inside the routines are logged and do not prevent this.
        impl.setParameterValue(PARAM_PAYE_PATCH_32, "applied"); 
      }
      catch(Throwable t) {
        LOGGER.error("in run()", t); 
      }
      finally {
        if(con!=null) {
          impl.releaseConnection(con);
        }
      }
    }
  }

  /**
   * Returns the named file under the cfg-paye model's base directory as text in its detected
   * encoding, or null when the model can't be loaded or the file can't be read.
   */
  private String loadXsltBuffer(String fileName) {
    String ret;
    ret=null;
    DocumentModel dm= null;
    try {
      dm=Loader.getDocumentsInfos(null).getDocumentById("cfg-paye");
    }
    catch(Throwable t) {
      
    }
    if(dm==null) {
      return null;
    }
    File f=new File(new File(dm.getBaseDirectory()), fileName);
    try {
      String xslEncoding=FileUtils.getFileEncoding(f);
      ret=FileUtils.readTextFile(f, xslEncoding);
    }
    catch(IOException ioEx) {
      LOGGER.error("in loadXsltBuffer :", ioEx);
    }

    return ret; 
  }

  private void patchEtatPayeDocuments(Connection con) throws Exception {
    LOGGER.debug("patchEtatPayeDocuments");
    this.patchTableDocuments(con, "PAYE_ETATPAYE_DOCUMENTS", "Bulletins de paye");
  }

  private void patchRepartitionDocuments(Connection con) throws Exception {
    LOGGER.debug("patchRepartitionDocuments");
    this.patchTableDocuments(con, "PAYE_NATURES_DOCUMENTS", "Répartition par nature (Paye)");
  }
  
  /**
   * Rewrites the DOC column of every row in tableName, keyed by COLLECTIVITE, BUDGET and DOC_ID.
   * tableName is concatenated into the SQL, so it must be one of the fixed names the callers pass.
   * SQL errors are held until cleanup has unlocked the table, committed and released the second
   * connection, then rethrown. Other exceptions, such as a missing model or a
   * TransformerException, propagate after the same cleanup.
   */
  private void patchTableDocuments(
      Connection con, 
      String tableName, 
      String tableLibelle) 
    throws Exception {
    Statement st=null;
    Statement st2=null;
    PreparedStatement ps=null; 
    PreparedStatement ps2=null; 
    PreparedStatement ps3=null;
    ResultSet rs=null; 
    ResultSet rs2=null;

    SQLException sqlExToThrow=null;

    Connection con2=null; 
    try {
      st=con.createStatement();
      // On compte les enregistrements
      rs=st.executeQuery("SELECT COUNT(*) FROM "+tableName);
      // COUNT(*) always yields exactly one row, so next() is not checked. The count only sizes the
      // progress display: 250 rows give a maximum of 250, matched by one push per key row below.
      rs.next(); 
      long nbRecords=rs.getLong(1); 
      PatchProgress progress=impl.getPatchProgress();
      progress.setMaxProgress(nbRecords);
      progress.startProgress(tableLibelle);

      DocumentModel dm=null;
      try {
        dm=Loader.getDocumentsInfos(null).getDocumentById("cfg-paye");
      }
      catch(Throwable t) {
        
      }
      // Without the paye model the table cannot be patched, so the method fails and run() leaves
      // the patch marker unset.
      if(dm==null)
        throw new Exception("cfg-paye document model not found");
      // The stylesheet is compiled once per table and reused for every row. The model's URI
      // resolver is set on the factory before compiling, so references made by the stylesheet
      // resolve through it.
      File xslFile = new File(new File(dm.getBaseDirectory()), "paye/patch32paye.xsl");
      TransformerFactory tFactory = FactoryProvider.getTransformerFactory(); 
      AbstractURIResolver uriResolver=dm.createUriResolver();
      tFactory.setURIResolver(uriResolver);
      Transformer t;
      try (FileInputStream xslIs=new FileInputStream(xslFile)) {
        t=tFactory.newTransformer( new StreamSource(xslIs));
      }

      // rs va être utilisé pour la recherche. Et st2 pour lancer le LOCK 
      con2=impl.getConnection();
      // The key query runs on con before con2 takes the WRITE lock. Under MySQL LOCK TABLES,
      // another session cannot read a table write-locked by one session, so the per-row read and
      // update below go through con2, the lock holder.
      rs=st.executeQuery("SELECT COLLECTIVITE, BUDGET, DOC_ID FROM "+tableName);
      st2=con2.createStatement();
      st2.executeUpdate("LOCK TABLES "+tableName+" WRITE");
      ps2=con2.prepareStatement("SELECT DOC, ENCODING FROM "+tableName+" WHERE BUDGET=? AND COLLECTIVITE=? AND DOC_ID=?");
      ps3=con2.prepareStatement("UPDATE "+tableName+" SET DOC=? WHERE BUDGET=? AND COLLECTIVITE=? AND DOC_ID=?");

      while(rs.next()) {
        String collectivite=rs.getString(1); 
        String budget=rs.getString(2);
        String docId=rs.getString(3);
        // rs returns COLLECTIVITE, BUDGET, DOC_ID, but the prepared statements bind BUDGET,
        // COLLECTIVITE, DOC_ID, so the values are reordered here and again for the update.
        ps2.setString(1, budget);
        ps2.setString(2, collectivite);
        ps2.setString(3, docId);
        rs2=ps2.executeQuery();
        // A key with no matching row under the lock is skipped, but it still counts towards
        // progress.
        if(rs2.next()) {
          String encoding=rs2.getString(2);
          try {
            byte buff[]=new byte[512]; 
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            // The column is copied into memory in 512-byte chunks and parsed from that buffer;
            // read() returns -1 at end of stream, which ends the loop.
            InputStream is=rs2.getAsciiStream(1);
            int length=is.read(buff);
            while(length>0) {
              baos.write(buff,0,length);
              length=is.read(buff);
            }
            DocumentBuilder builder=domFactory.newDocumentBuilder();
            byte byteArray[]=baos.toByteArray(); 
            InputStream bis=new ByteArrayInputStream(byteArray);
            Document ret = builder.parse(bis);
            // Called for each row before the transform, with the resolver, the parsed document,
            // the factory's current resolver and the stylesheet directory's URL.
            AbstractURIResolver.initializationHelper(
                uriResolver, 
                ret, 
                tFactory.getURIResolver(), 
                xslFile.getParentFile().toURI().toURL().toExternalForm()); 

            ByteArrayOutputStream transformedBaos=new ByteArrayOutputStream(); 
            // The output is serialised in the encoding stored in the row's ENCODING column, so the
            // rewritten bytes match what the row declares. The Transformer is shared, so this is
            // set again for every row.
            t.setOutputProperty(OutputKeys.ENCODING, encoding);
            t.transform(new DOMSource(ret), new StreamResult(transformedBaos));
            InputStream transformed=new ByteArrayInputStream(transformedBaos.toByteArray());

            // Il faut updater la table 
            ps3.setString(2, budget);
            ps3.setString(3, collectivite);
            ps3.setString(4, docId);
            // available() on a ByteArrayInputStream is the full remaining byte count, so it gives
            // the exact length of the transformed document.
            ps3.setBinaryStream(1, transformed, transformed.available());
            ps3.executeUpdate();
          }
          catch(IOException ioEx) {
            LOGGER.error("ioEx", ioEx);
          }
          catch(ParserConfigurationException pcEx) {
            LOGGER.error("pcEx", pcEx);
          }
          catch(SAXException saxEx) {
            LOGGER.error("saxEx", saxEx);
          }
        }
        // Pushed once per key, whether or not the row was found or rewritten.
        progress.pushProgress();
      }
    }
    catch(SQLException sqlEx) {
      // SQL errors are kept rather than thrown so that the finally block always unlocks the table
      // first.
      sqlExToThrow=sqlEx; 
    }
    finally {
      if(ps3!=null) {
        try {
          ps3.close();
        }
        catch(Throwable ig) {}
      }
      if(rs2!=null) {
        try {
          rs2.close(); 
        }
        catch(Throwable ig) {}
      }
      if(ps2!=null) {
        try {
          ps2.close();
        }
        catch(Throwable ig) {}
      }
      // con2 holds the table lock, so cleanup makes a fresh statement to unlock it if st2 was
      // never created. It then commits con2 and returns it to impl. Each step swallows its own
      // error so that the following steps still run.
      if(con2!=null) {
        if(st2==null) {
          try {
            st2=con2.createStatement();
          }
          catch(Throwable ig) {}
          // on a une connexion mais pas de statement. Bizarre
        }
        try {
          st2.executeUpdate("UNLOCK TABLES");
        }
        catch(Throwable ig) {}
        try {
          st2.close();
        }
        catch(Throwable ig) {}
        try {
          con2.commit();
        }
        catch(Throwable ig) {}
        impl.releaseConnection(con2);
      }
      if(rs!=null) {
        try {
          rs.close();
        }
        catch(Throwable ig) {}
      }
      if(ps!=null) {
        try {
          ps.close();
        }
        catch(Throwable ig) {}
      }
      if(st!=null) {
        try {
          st.close();
        }
        catch(Throwable ig) {}
      }
    }
    // Rethrown only after all resources are closed and the lock is released.
    if(sqlExToThrow!=null) {
      throw sqlExToThrow; 
    }
  }

  /**
   * Runs the same procedure as patchTableDocuments on PAYE_REPOSITORY, whose rows are keyed by
   * COLLECTIVITE alone and hold their XML in the REPOSITORY column. It uses patch32payeNomencl.xsl
   * from the same model directory.
   */
  private void patchRepositoryDocuments(Connection con) throws Exception {
    LOGGER.debug("patchRepositoryDocuments");
    Statement st=null;
    Statement st2=null;
    PreparedStatement ps=null; 
    PreparedStatement ps2=null; 
    PreparedStatement ps3=null;
    ResultSet rs=null; 
    ResultSet rs2=null;

    SQLException sqlExToThrow=null;

    Connection con2=null; 
    try {
      st=con.createStatement();
      // On compte les enregistrements
      rs=st.executeQuery("SELECT COUNT(*) FROM PAYE_REPOSITORY");
      rs.next(); 
      long nbRecords=rs.getLong(1); 
      PatchProgress progress=impl.getPatchProgress();
      progress.setMaxProgress(nbRecords);
      progress.startProgress("Nomenclatures paye");

      DocumentModel dm=null;
      try {
        dm=Loader.getDocumentsInfos(null).getDocumentById("cfg-paye");
      }
      catch(Throwable t) {
        
      }
      if(dm==null)
        throw new Exception("cfg-paye document model not found");
      File xslFile = new File(new File(dm.getBaseDirectory()), "paye/patch32payeNomencl.xsl");
      
      TransformerFactory tFactory = FactoryProvider.getTransformerFactory(); 
      AbstractURIResolver uriResolver=dm.createUriResolver();
      tFactory.setURIResolver(uriResolver);
      Transformer t;
      try (FileInputStream xslIs=new FileInputStream(xslFile)) {
        t=tFactory.newTransformer( new StreamSource(xslIs));
      }

      // rs va être utilisé pour la recherche. Et st2 pour lancer le LOCK 
      con2=impl.getConnection();
      // The key query runs on con before con2 locks the table, for the same reason as in
      // patchTableDocuments.
      rs=st.executeQuery("SELECT COLLECTIVITE FROM PAYE_REPOSITORY");
      st2=con2.createStatement();
      // From here until the finally block, only con2 may touch PAYE_REPOSITORY.
      st2.executeUpdate("LOCK TABLES PAYE_REPOSITORY WRITE");
      ps2=con2.prepareStatement("SELECT REPOSITORY, ENCODING FROM PAYE_REPOSITORY WHERE COLLECTIVITE=?");
      ps3=con2.prepareStatement("UPDATE PAYE_REPOSITORY SET REPOSITORY=? WHERE COLLECTIVITE=?");

      while(rs.next()) {
        String collectivite=rs.getString(1); 
        ps2.setString(1, collectivite);
        rs2=ps2.executeQuery();
        if(rs2.next()) {
          String encoding=rs2.getString(2);
          try {
            byte buff[]=new byte[512]; 
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            InputStream is=rs2.getAsciiStream(1);
            int length=is.read(buff);
            while(length>0) {
              baos.write(buff,0,length);
              length=is.read(buff);
            }
            DocumentBuilder builder=domFactory.newDocumentBuilder();
            byte byteArray[]=baos.toByteArray(); 
            InputStream bis=new ByteArrayInputStream(byteArray);
            Document ret = builder.parse(bis);
            AbstractURIResolver.initializationHelper(
                uriResolver, 
                ret, 
                tFactory.getURIResolver(), 
                xslFile.getParentFile().toURI().toURL().toExternalForm()); 
            
            // The output encoding is taken from the row's ENCODING column and set again for each
            // row because the Transformer is shared.
            t.setOutputProperty(OutputKeys.ENCODING, encoding);

            ByteArrayOutputStream transformedBaos=new ByteArrayOutputStream(); 
            t.transform(new DOMSource(ret), new StreamResult(transformedBaos));
            InputStream transformed=new ByteArrayInputStream(transformedBaos.toByteArray());

            // Il faut updater la table 
            ps3.setString(2, collectivite);
            ps3.setBinaryStream(1, transformed, transformed.available());
            ps3.executeUpdate();
          }
          catch(IOException ioEx) {
            LOGGER.error("ioEx", ioEx);
          }
          catch(ParserConfigurationException pcEx) {
            LOGGER.error("pcEx", pcEx);
          }
          catch(SAXException saxEx) {
            LOGGER.error("saxEx", saxEx);
          }
        }
        progress.pushProgress();
      }
    }
    catch(SQLException sqlEx) {
      // Held until the finally block has unlocked, committed and released con2.
      sqlExToThrow=sqlEx; 
    }
    finally {
      if(ps3!=null) {
        try {
          ps3.close();
        }
        catch(Throwable ig) {}
      }
      if(rs2!=null) {
        try {
          rs2.close(); 
        }
        catch(Throwable ig) {}
      }
      if(ps2!=null) {
        try {
          ps2.close();
        }
        catch(Throwable ig) {}
      }
      // Unlock, close and commit each swallow their own error so that con2 is always handed back
      // to impl.
      if(con2!=null) {
        if(st2==null) {
          try {
            st2=con2.createStatement();
          }
          catch(Throwable ig) {}
          // on a une connexion mais pas de statement. Bizarre
        }
        try {
          st2.executeUpdate("UNLOCK TABLES");
        }
        catch(Throwable ig) {}
        try {
          st2.close();
        }
        catch(Throwable ig) {}
        try {
          con2.commit();
        }
        catch(Throwable ig) {}
        impl.releaseConnection(con2);
      }
      if(rs!=null) {
        try {
          rs.close();
        }
        catch(Throwable ig) {}
      }
      if(ps!=null) {
        try {
          ps.close();
        }
        catch(Throwable ig) {}
      }
      if(st!=null) {
        try {
          st.close();
        }
        catch(Throwable ig) {}
      }
    }
    if(sqlExToThrow!=null) {
      throw sqlExToThrow; 
    }
  }
}
