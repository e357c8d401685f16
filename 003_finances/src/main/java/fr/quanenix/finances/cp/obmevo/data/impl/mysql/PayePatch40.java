/*
 * Applies a one-time XSLT rewrite to the REPOSITORY column of PAYE_REPOSITORY when the parameter
 * named by PARAM_PAYE_PATCH_40 has no value. run() checks that the table exists, calls
 * patchRepositoryDocuments, then stores the marker. patchRepositoryDocuments reads each
 * COLLECTIVITE key on the caller's connection and locks the table on a second connection. Row by
 * row, it then parses the XML, transforms it with paye/nomenclature-import.xsl from the
 * documentPaye model and writes the result back under the lock.
 */
package fr.quanenix.finances.cp.obmevo.data.impl.mysql;

import fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer;
import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

@Deprecated
public class PayePatch40 {

  /**
   * Any stored value for this key makes run() skip the patch; only null triggers it.
   */
  public final static transient String PARAM_PAYE_PATCH_40 = "paye.patch.4.0.applied";
  
  private static final Logger LOGGER = LoggerFactory.getLogger(PayePatch40.class);

  private final DocumentBuilderFactory domFactory;
  
  private MySqlDataLayer impl=null;
  
  @Deprecated
  public PayePatch40(
      MySqlDataLayer impl) {
    LOGGER.debug("instanciating");
    this.impl = impl;
    
    domFactory=DocumentBuilderFactory.newInstance();
    domFactory.setNamespaceAware(true);
  }

  /**
   * Failures are logged and swallowed, leaving the marker unset so that a later call retries; the
   * connection is released whenever it was obtained.
   */
  public void run() {
    LOGGER.debug("run");
    String paramValue=impl.getParameterValue(PARAM_PAYE_PATCH_40); 
    if(paramValue==null) {
      Connection con=null; 
      try {
        con=impl.getConnection();
        boolean isRepositoryTableExists=true;
        // MySQL error 1146 (table doesn't exist) marks the table as absent, and the marker is then
        // set without patching; other SQL errors abort the run. probe is closed in the inner
        // finally whether or not the query succeeds.
        try {
          Statement probe=con.createStatement();
          try {
            probe.executeQuery("SELECT 1 FROM PAYE_REPOSITORY LIMIT 1");
          }
          finally {
            probe.close();
          }
        }
        catch(SQLException sqlEx) {
          if(sqlEx.getErrorCode()==1146) {
            isRepositoryTableExists=false; 
          }
          else {
            throw sqlEx; 
          }
        }

        if(isRepositoryTableExists) {
          this.patchRepositoryDocuments(con); 
        }
        
        impl.setParameterValue(PARAM_PAYE_PATCH_40, "applied"); 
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
   * Opens the named file under the documentPaye model's base directory. It returns null when the
   * model can't be loaded, logging the failure, and throws FileNotFoundException when the file is
   * missing. The caller closes the stream.
   */
  private InputStream loadXslt(String fileName) throws FileNotFoundException {
    String ret;
    ret=null;
    DocumentModel dm= null;
    try {
      dm=Loader.getDocumentsInfos(null).getDocumentById("documentPaye");
    }
    catch(Throwable t) {
      LOGGER.error("in loadXslt()", t);
    }
    if(dm==null) {
      return null;
    }
    File f=new File(new File(dm.getBaseDirectory()), fileName);
    return new FileInputStream(f);
  }

  /**
   * Rewrites the REPOSITORY column of each PAYE_REPOSITORY row. SQL errors are held until con2 has
   * been unlocked, committed and released, then rethrown; other exceptions propagate after the
   * same cleanup.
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
      // COUNT(*) always returns one row; the value only sets the progress maximum, e.g. 40 keys
      // give a maximum of 40 and 40 pushes below.
      long nbRecords=rs.getLong(1); 
      PatchProgress progress=impl.getPatchProgress();
      progress.setMaxProgress(nbRecords);
      progress.startProgress("Nomenclatures paye");

      // rs va être utilisé pour la recherche. Et st2 pour lancer le LOCK 
      con2=impl.getConnection();
      // The key query runs on con before con2 takes the WRITE lock, because under MySQL LOCK
      // TABLES another session cannot read a write-locked table; the per-row reads and updates go
      // through con2.
      rs=st.executeQuery("SELECT COLLECTIVITE FROM PAYE_REPOSITORY");
      st2=con2.createStatement();
      st2.executeUpdate("LOCK TABLES PAYE_REPOSITORY WRITE");
      ps2=con2.prepareStatement("SELECT REPOSITORY, ENCODING FROM PAYE_REPOSITORY WHERE COLLECTIVITE=?");
      ps3=con2.prepareStatement("UPDATE PAYE_REPOSITORY SET REPOSITORY=? WHERE COLLECTIVITE=?");

      // Compiled once, after the lock is taken, and reused for every row; the stylesheet stream is
      // closed as soon as compilation ends, whether it succeeds or fails.
      TransformerFactory factory=FactoryProvider.getTransformerFactory();
      InputStream xslt=loadXslt("paye/nomenclature-import.xsl");
      Transformer repositoryTrans;
      try {
        repositoryTrans = factory.newTransformer(
            new StreamSource(xslt)); 
      }
      finally {
        if(xslt!=null) {
          xslt.close();
        }
      }
      
      while(rs.next()) {
        String collectivite=rs.getString(1); 
        ps2.setString(1, collectivite);
        rs2=ps2.executeQuery();
        if(rs2.next()) {
          try {
            // The column stream is parsed directly, and no output encoding is set per row.
            InputStream is=rs2.getAsciiStream(1);
            DocumentBuilder builder=domFactory.newDocumentBuilder();
            Document ret = builder.parse(is);
            ByteArrayOutputStream baos=new ByteArrayOutputStream(); 
            Result result=new StreamResult(baos); 
            repositoryTrans.transform(new DOMSource(ret), result);
            ByteArrayInputStream transformed=new ByteArrayInputStream(baos.toByteArray());
            // Il faut updater la table 
            ps3.setString(2, collectivite);
            // available() on a ByteArrayInputStream is the full byte count of the transformed
            // document.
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
        // One push per key, found or not.
        progress.pushProgress();
      }
    }
    catch(SQLException sqlEx) {
      // Held so that the finally block can unlock, commit and release con2 before the SQL error is
      // rethrown.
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
      // Unlocking needs a statement on con2 even if st2 was never created; unlock, close and
      // commit each swallow their own error so that the release always happens.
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
