/*
 * Chooses the URL layout for a repository from the kind of base URL. Only the SCHEMAS repository
 * on a local-folder base gets the versioned layout.
 */
package fr.quanenix.finances.cp.dsc.utils.resource;

public class ResourceUrlProvider {

    private static ResourceUrlProvider instance = new ResourceUrlProvider();

    private static ResourceDecider resourceDecider = ResourceDecider.getInstance();

    public static ResourceUrlProvider getInstance() {
        return instance;
    }

    public ResourceUrl getResourceUrl(ResourceEnum resourceEnum, String baseUrl, String schemaVersion){
        ResourceCaseEnum resourceCase = resourceDecider.getResourceCase(baseUrl);
        // A base starting with "http" yields the nominal layout even for SCHEMAS, and in that case
        // the schema version is ignored.
        if (resourceCase == ResourceCaseEnum.LOCAL_FOLDER && resourceEnum == ResourceEnum.SCHEMAS) {
            return new ResourceUrlCgiSchema(resourceEnum, schemaVersion);
        } else {
            return new ResourceUrlNominal(resourceEnum);
        }
    }
}
