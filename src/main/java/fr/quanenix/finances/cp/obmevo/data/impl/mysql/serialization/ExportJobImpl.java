/*
 * Builds an ExportJob from the current row of a JDBC ResultSet, reading columns by position. The
 * full flag selects between two layouts that share the first fifteen columns. The full layout then
 * skips a class-name column, reads the serialized drs bytes and reads the owner last. Callers must
 * position the cursor on a row and select columns in exactly this order, because an extra or
 * missing column shifts every later index.
 */
package fr.quanenix.finances.cp.obmevo.data.impl.mysql.serialization;

import fr.quanenix.finances.dgfip.obmevo.export.ExportJob;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ExportJobImpl
        extends ExportJob {

    public ExportJobImpl(ResultSet rs, boolean full) throws SQLException {
        super();
        // JDBC column indexes start at 1; each read advances the index by one.
        int i = 1;
        if (full) {
            setIdExport(rs.getLong(i++));
            setFileName(rs.getString(i++));
            setExportName(rs.getString(i++));
            setDocumentId(rs.getString(i++));
            setEtatId(rs.getString(i++));
            setElementId(rs.getString(i++));
            setExportConfigId(rs.getLong(i++));
            setSize(rs.getInt(i++));
            setPriority(rs.getInt(i++));
            setStatus(rs.getInt(i++));
            setSubmitDate(rs.getTimestamp(i++));
            // wasNull refers to the column just read, the submit date.
            if (rs.wasNull()) {
                setSubmitDate(null);
            }
            // The column is first read as a string only to test it for SQL NULL; a non-null value
            // is then read again as a timestamp, and any failure leaves the run date unset.
            try {
                rs.getString(i);
                if (!rs.wasNull()) {
                    setRunDate(rs.getTimestamp(i));
                }
            } catch (Throwable th) {
            }
            // The index advances outside the try, so a failed read still moves on to the next
            // column.
            i++;
            try {
                rs.getString(i);
                if (!rs.wasNull()) {
                    setDownloadDate(rs.getTimestamp(i));
                }
            } catch (Throwable th) {
            }
            i++;
            setErrorMessage(rs.getString(i++));
            setGeneratedFileName(rs.getString(i++));
            InputStream is;
            // skip the drs class name column
            i++;
            try {
                // read the serialized drs bytes
                is = rs.getBinaryStream(i++);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int read = 0;
                byte[] buffer = new byte[1024];
                // Copies the stream in 1024-byte chunks until read returns -1 at end of stream.
                while ((read = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, read);
                }
                setDrs(baos.toByteArray());
            } catch (IOException ex) {
                // An I/O failure while reading the bytes is reported as an SQLException carrying
                // the cause.
                throw new SQLException("Unable to read the serialized drs column", ex);
            }
            setOwner(rs.getString(i++));
        } else {
            // Short layout: columns 1 to 15 as in the full one, then the owner at column 16
            // instead of 18, since the class-name and drs columns are absent.
            setIdExport(rs.getLong(i++));
            setFileName(rs.getString(i++));
            setExportName(rs.getString(i++));
            setDocumentId(rs.getString(i++));
            setEtatId(rs.getString(i++));
            setElementId(rs.getString(i++));
            setExportConfigId(rs.getLong(i++));
            setSize(rs.getInt(i++));
            setPriority(rs.getInt(i++));
            setStatus(rs.getInt(i++));
            setSubmitDate(rs.getTimestamp(i++));
            if (rs.wasNull()) {
                setSubmitDate(null);
            }
            try {
                rs.getString(i);
                if (!rs.wasNull()) {
                    setRunDate(rs.getTimestamp(i));
                }
            } catch (Throwable th) {
            }
            i++;
            try {
                rs.getString(i);
                if (!rs.wasNull()) {
                    setDownloadDate(rs.getTimestamp(i));
                }
            } catch (Throwable th) {
            }
            i++;
            setErrorMessage(rs.getString(i++));
            setGeneratedFileName(rs.getString(i++));
            setOwner(rs.getString(i++));
        }
    }
}
