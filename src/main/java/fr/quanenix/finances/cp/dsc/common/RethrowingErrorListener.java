/*
 * Collects every warning, error and fatal error a transformation reports, logging each through
 * SLF4J with line and column when a locator is present, and keeps them in arrival order for later
 * inspection. None of the three callbacks throws, so whether the transformation continues is left
 * to the transformer. getSize and getDetailReport read the recorded list by position. The valid
 * flag is independent of that list: the callbacks never change it, only setValid and reset do.
 */
package fr.quanenix.finances.cp.dsc.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RethrowingErrorListener implements ErrorListener {

    /**
     * Stays null until the first report, so readers treat null as an empty list.
     */
    private List<TransformerException> exceptionList = null;
    protected static Logger log = LoggerFactory.getLogger(RethrowingErrorListener.class);
    private boolean valid = true;

    /**
     * Only restores valid to true; recorded exceptions are kept, so getSize still counts them
     * afterwards.
     */
    public void reset() {
        setValid(true);
    }

    public synchronized int getSize() {
        return exceptionList == null ? 0 : exceptionList.size();
    }

    @Override
    public void warning(TransformerException exception) {
        report(exception);
        log.warn("Warning: " + exception.getMessageAndLocation());
        if (exception.getLocator() != null) {
            log.warn(" at line " + exception.getLocator().getLineNumber()
                    + ", column " + exception.getLocator().getColumnNumber());
        }
    }

    @Override
    public void error(TransformerException exception) {
        report(exception);

        log.error("Error: " + exception.getMessageAndLocation());
        if (exception.getLocator() != null) {
            log.error(" at line " + exception.getLocator().getLineNumber()
                    + ", column " + exception.getLocator().getColumnNumber());
        }
    }

    @Override
    public void fatalError(TransformerException exception) {
        report(exception);
        log.error("Fatal Error: " + exception.getMessageAndLocation());
        if (exception.getLocator() != null) {
            log.error(" at line " + exception.getLocator().getLineNumber()
                    + ", column " + exception.getLocator().getColumnNumber());
        }
    }

    public String getDetailReport(int row) {
        // With no list yet or an out-of-range row the result is an empty string; with two recorded
        // exceptions, row 1 gives the second and row 2 gives "".
        if (exceptionList != null && (row >= 0 && row < exceptionList.size())) {
            TransformerException te = exceptionList.get(row);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);

            pw.println(te.getClass().getName());
            pw.println("-----------------------------------------------------");

            if (te.getLocator() != null) {
                pw.println("Line Number  : " + te.getLocator().getLineNumber());
                pw.println("Column Number: " + te.getLocator().getColumnNumber());
                pw.println("Public ID    : " + te.getLocator().getPublicId());
                pw.println("System ID    : " + te.getLocator().getSystemId());
            }
            pw.println("Message            : " + te.getMessageAndLocation());
            pw.println("Exception          : " + te.getException());
            if (te.getException() != null) {
                te.getException().printStackTrace(pw);
            }
            pw.println("Cause              : " + te.getCause());
            // The cause trace is skipped when it is the same object as the wrapped exception,
            // whose trace was already printed above.
            if (te.getCause() != null && te.getCause() != te.getException()) {
                te.getCause().printStackTrace(pw);
            }
            return sw.toString();
        }
        return "";

    }

    /**
     * Procède à la mise à jour de la liste des erreurs du transformateur. la première rencontrée établit sa propre liste
     * des exceptions.
     *
     * @param te
     */
    private void report(TransformerException te) {
        // The first report creates the list; both branches append, so list order follows callback
        // order.
        if (exceptionList == null) {
            exceptionList = new ArrayList<>();
            exceptionList.add(te);
        } else {
            exceptionList.add(te);
        }
    }

    /**
     * retourne si le transformateur a rencontré une erreur ou pas
     *
     * @return true, si le transformateur n'a pas rencontré d'erreur.
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * positionne la propriété valid.
     *
     * @param valid
     */
    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
