package fr.quanenix.finances.cp.dsc.utils.resource;

public class ResourceDecider {

    private static ResourceDecider instance = new ResourceDecider();

    public static ResourceDecider getInstance() {
        return instance;
    }

    /**
     * On determine ici si la ressource a telecharger l'a ete sur un srveur HTTP ou une cartographie de dossier reseau.
     * @return résultat de type {@link ResourceCaseEnum}
     */
    public ResourceCaseEnum getResourceCase(String source) {
        ResourceCaseEnum[] resourceCaseEnums = ResourceCaseEnum.values();
        for (ResourceCaseEnum resourceCaseEnum : resourceCaseEnums) {
            if(source.startsWith(resourceCaseEnum.getId())) {
                return(resourceCaseEnum);
            }
        }
        // No prefix matched: plain paths are treated as local.
        return ResourceCaseEnum.LOCAL_FOLDER;
    }
}
