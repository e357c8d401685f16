package fr.quanenix.finances.dgfip.obmevo.common.config.customLinks;

import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.utils.NavigationContext;

import java.util.Properties;

import javax.xml.transform.Result;

/**
 * Résout un lien "obmevo:/customLink?..." d'un document : écrit la page destination dans le
 * résultat et rend le contexte de navigation de cette page. Instancié par son nom de classe
 * (attribut custom-link-resolver du document).
 */
public abstract class CustomLinkResolver {

	/** les paramètres xsl:param du lien, à passer à la transformation */
	protected Properties xslParameters = new Properties ();

	public void setXslParameters (Properties xslParameters) {
		this.xslParameters = xslParameters;
	}

	public abstract NavigationContext resolve (CustomLinkParameters parameters, Result result, NavigationContext ctx,
			ObmevoUser user) throws UnresolvedException, Exception;
}
