/*
 * Kinds of resource location, each holding the prefix that ResourceDecider matches at the start of
 * a source.
 */
package fr.quanenix.finances.cp.dsc.utils.resource;

public enum ResourceCaseEnum {
    HTTP("http"),
    LOCAL_FOLDER("file");

    ResourceCaseEnum(String id){
        this.id = id;
    }

    private String id;

    public String getId() {
        return id;
    }

}
