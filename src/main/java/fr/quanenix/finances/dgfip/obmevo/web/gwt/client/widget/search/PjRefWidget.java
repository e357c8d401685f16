/*
 * Shows one attachment as an icon followed by a link carrying its name. The icon is chosen from
 * the attachment's support code. For codes 01, 03 and 10, the widget starts with a placeholder
 * icon and asks the server whether the file is present. The icon is then switched to available or
 * unavailable. Only an available file makes the link open the attachment in a new window and hide
 * the owning dialog.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search;

import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.PjRefInfoDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.service.ServiceLocator;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.utils.GWTUtils;

public class PjRefWidget extends HorizontalPanel {

    private Image image;

    private Hyperlink hLink;

    /**
     * Dialog that is hidden after an available attachment is opened.
     */
    private ShowAvailablesPJsDialogBox db;

    private static final String IMG_WIDTH = "16";

    private static final String IMG_HEIGHT = "16";

    private static final String IMG_DEFAULT_URL = "pj_notcomputed.gif";

    public static final transient String SUPPORT_ONLINE = "00";

    public static final transient String SUPPORT_LOCAL1 = "01";

    public static final transient String SUPPORT_PAPIER = "02";

    public static final transient String SUPPORT_CD_DVD = "03";

    public static final transient String SUPPORT_LOCAL2 = "10";

    /**
     * Builds the icon and link from the DTO, then starts the availability check if the support
     * code calls for one.
     */
    public PjRefWidget(final PjRefInfoDTO dto, ShowAvailablesPJsDialogBox db) {
        super();
        this.db = db;
        image = new Image(getImageUrl(dto.getSupport()));
        image.setSize(IMG_WIDTH, IMG_HEIGHT);
        add(image);
        hLink = new Hyperlink();
        hLink.setText(dto.getNom());
        add(hLink);
        postProcess(dto, hLink);
    }

    /**
     * Maps codes 00 and 02 to fixed images, and codes 01, 03 and 10 to the placeholder image until
     * the check replies. The result is always prefixed with the context path and the attachment
     * image folder.
     */
    private String getImageUrl(String support) {
        String ret = null;
        if (SUPPORT_ONLINE.equals(support)) {
            ret = "pj-online.png";
        }
        else if (SUPPORT_PAPIER.equals(support)) {
            ret = "pj-paper.png";
        }
        else if (SUPPORT_CD_DVD.equals(support) || SUPPORT_LOCAL1.equals(support)
                || SUPPORT_LOCAL2.equals(support)) {
            ret = IMG_DEFAULT_URL;
        }
        return GWTUtils.getContextPath() + "/img/pjs/" + ret;
    }

    /**
     * Only the three codes that use the placeholder trigger the server check. For any other code,
     * the link gets no click handler here.
     */
    private void postProcess(final PjRefInfoDTO dto, Hyperlink hLink) {
        String support = dto.getSupport();
        if (SUPPORT_CD_DVD.equals(support) || SUPPORT_LOCAL1.equals(support)
                || SUPPORT_LOCAL2.equals(support)) {
            ServiceLocator.getObmevoService().isPjAvailable(dto.getCollectivite(), dto.getNom(),
                    new AsyncCallback<Boolean>() {

                        public void onFailure(Throwable caught) {
                            GWTUtils.handleRPCError(caught);
                        }

                        public void onSuccess(Boolean result) {
                            // A reply of true switches the icon to the available image and makes
                            // the link open the file.
                            if (result) {
                                image.setUrl(
                                        GWTUtils.getContextPath() + "/img/pjs/pj-available.png");
                                hLink.addClickListener(new ClickListener() {

                                    public void onClick(Widget sender) {
                                        openPj(dto.getCollectivite(), dto.getNom());
                                        db.hide();
                                    }
                                });

                            }
                            else {
                                image.setUrl(
                                        GWTUtils.getContextPath() + "/img/pjs/pj-unavailable.png");
                            }
                        }
                    }
            );
        }
    }

    /**
     * Both values are URL-encoded, so names with spaces or ampersands stay within their own query
     * parameter.
     */
    public static void openPj(String collectivite, String pjName) {
        String url = GWTUtils.getContextPath() + "/attachment.do?"
                + "collectivite=" + URL.encodeComponent(collectivite)
                + "&pjId=" + URL.encodeComponent(pjName)
                + "&method=byNom";
        Window.open(url, "_blank", "");
    }
}
