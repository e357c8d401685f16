/*
 * Resource repositories, each carrying the directory name that ResourceUrl implementations insert
 * into URL fragments and file paths.
 */
package fr.quanenix.finances.cp.dsc.utils.resource;

public enum ResourceEnum {
    DSC_COMMON("dsc-common"),
    SCHEMAS("schemas"),
    NORMES("normes"),
    REMAT("remat");

    private String repository;

    ResourceEnum(String repository){
        this.repository = repository;
    }

    public String getRepository() {
        return repository;
    }

}
