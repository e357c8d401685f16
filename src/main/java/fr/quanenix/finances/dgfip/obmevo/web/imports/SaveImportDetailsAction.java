/*
 * Struts action that saves the details a user gives for an import awaiting them. It loads the
 * import named by the "importId" parameter through ImportVOWrapper and overwrites its file type,
 * collectivite and budget codes and labels from request parameters. It then resets the status to
 * pending, lets determinateStatus recompute it, and writes the import back on the same connection.
 * SQL errors are printed and rethrown, and the connection is always released.
 */
package fr.quanenix.finances.dgfip.obmevo.web.imports;

import fr.quanenix.finances.dgfip.obmevo.batch.imports.utils.ImportVOFull;
import fr.quanenix.finances.dgfip.obmevo.batch.imports.utils.ImportVOPK;
import fr.quanenix.finances.dgfip.obmevo.batch.imports.utils.ImportVOWrapper;
import fr.quanenix.finances.dgfip.obmevo.data.impl.pool.PoolManager;
import fr.quanenix.finances.dgfip.obmevo.web.AttributeHelper;
import fr.quanenix.finances.dgfip.obmevo.web.utils.StdDispatchAction;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SaveImportDetailsAction extends StdDispatchAction {

	@Override
	protected ActionForward unspecified(ActionMapping mapping,
			ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		
		// The returned user is not used here.
		AttributeHelper.getUser(request.getSession());
		
		String importId = request.getParameter("importId");
		Connection con = null;
		try {
			con = PoolManager.getInstance().getConnection();
			ImportVOPK pk = new ImportVOPK(importId);
			ImportVOFull ip = ImportVOWrapper.getImportVOFullByPk(con, pk);
			
			String fileType = request.getParameter("fileType");
			// "---" is the form's "no choice" value, and like an empty or absent parameter it
			// leaves the stored value unchanged.
			if (fileType != null && !fileType.equals("---") && fileType.length() > 0) {
				ip.setFileType(fileType);
			}
			String collectiviteCode = request.getParameter("collectiviteCode");
			if (collectiviteCode != null && collectiviteCode.length() > 0 && !"---".equals(collectiviteCode)) {
				ip.setCollectivite(collectiviteCode);
			}
			String collectiviteLib = request.getParameter("collectiviteLib");
			// The label is gated on the code parameter, not on itself. With collectiviteCode "---"
			// and collectiviteLib "X", neither the code nor the label changes; the budget label
			// below follows the same rule.
			if (collectiviteLib != null && collectiviteLib.length() > 0 && !"---".equals(collectiviteCode)) {
				ip.setCollectiviteLib(collectiviteLib);
			}
			
			String budgetCode= request.getParameter("budgetCode");
			if (budgetCode != null && budgetCode.length() > 0 && !"---".equals(budgetCode)) {
				ip.setBudget(budgetCode);
			}
			String budgetLib = request.getParameter("budgetLib");
			if (budgetLib != null && budgetLib.length() > 0 && !"---".equals(budgetCode)) {
				ip.setBudgetLib(budgetLib);
			}
			// Pending is set first so that determinateStatus starts from a known state and works
			// from the values just applied; which status it settles on is decided there.
			ip.setStatus(ImportHelper.IMPORT_STATUS_PENDING);
			ip.determinateStatus();
			ImportVOWrapper.updateImportVO(con, ip);
		} catch (SQLException sqlEx) {
			sqlEx.printStackTrace();
			throw sqlEx;
		} finally {
			if (con != null) {
				PoolManager.getInstance().releaseConnection(con);
			}
		}
		return mapping.findForward("success");
	}

}
