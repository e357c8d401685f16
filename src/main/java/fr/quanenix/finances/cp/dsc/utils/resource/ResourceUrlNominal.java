/*
 * Unversioned layout, in which both URL fragments are identical and the versioned file is the base
 * itself.
 */
package fr.quanenix.finances.cp.dsc.utils.resource;

import java.io.File;

public class ResourceUrlNominal implements ResourceUrl {

    private ResourceEnum resourceEnum;

    public ResourceUrlNominal(ResourceEnum resourceEnum){
        this.resourceEnum = resourceEnum;
    }

    @Override
    public String getUrlFragment() {
        // The leading "/../" moves up one level from the base URL. For NORMES the fragment is
        // "/../normes/".
        return "/../"+resourceEnum.getRepository()+"/";
    }

    @Override
    public String getUrlFragmentWithVersion() {
        return getUrlFragment();
    }

    @Override
    public File getFile(File base) {
        return new File(base, resourceEnum.getRepository());
    }

    @Override
    public File getFileWithVersion(File base) {
        return base;
    }
}
