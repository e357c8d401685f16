package fr.quanenix.finances.cp.obmevo.ui.xhtmlviewer;

import fr.quanenix.finances.cp.obmevo.ui.HtmlViewer;

import javax.swing.JOptionPane;

import org.xhtmlrenderer.swing.ScalableXHTMLPanel;

/**
 * Le panneau XHTML du visualiseur : les liens suivis passent par l'agent de navigation, qui fait la
 * page des adresses obmevo: ; un lien dont la destination s'ouvre hors du visualiseur (pièce
 * jointe...) ou qui n'en a pas laisse la page affichée.
 */
public class ObmevoXhtmlPanel extends ScalableXHTMLPanel {

	private static final long serialVersionUID = 1L;

	private final HtmlViewer viewer;

	public ObmevoXhtmlPanel(ObmevoUserAgent uac, HtmlViewer viewer) {
		super(uac);
		this.viewer = viewer;
	}

	@Override
	protected void setDocumentRelative(String uri) {
		if (uri.startsWith("#")) {
			super.setDocumentRelative(uri);
			return;
		}
		String url = getSharedContext().getUac().resolveURI(uri);
		if (url == null) {
			return;
		}
		try {
			setDocument(url);
		} catch (RuntimeException rEx) {
			JOptionPane.showMessageDialog(viewer, "La page " + url + " ne peut être affichée :\n" + rEx.getMessage(), "Erreur", JOptionPane.ERROR_MESSAGE);
		}
	}
}
