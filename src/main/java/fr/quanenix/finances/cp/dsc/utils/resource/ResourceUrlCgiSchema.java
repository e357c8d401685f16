/*
 * Versioned layout that places a version directory under the repository. For SCHEMAS with version
 * "2.1", the URL fragments are "/schemas/" and "/schemas/2.1/".
 */
package fr.quanenix.finances.cp.dsc.utils.resource;

import java.io.File;

public class ResourceUrlCgiSchema implements ResourceUrl {

    private ResourceEnum resourceEnum;

    private String version;

    public ResourceUrlCgiSchema(ResourceEnum resourceEnum, String version){
        this.resourceEnum = resourceEnum;
        this.version = version;
    }

    @Override
    public String getUrlFragment() {
        return "/"+resourceEnum.getRepository()+"/";
    }

    @Override
    public String getUrlFragmentWithVersion() {
        return this.getUrlFragment() + this.version + "/";
    }

    @Override
    public File getFile(File base) {
        return new File(base, resourceEnum.getRepository());
    }

    @Override
    public File getFileWithVersion(File base) {
        // The version is joined directly under the given base, without the repository name, so the
        // caller decides which base to pass.
        return new File(base, version);
    }
}
