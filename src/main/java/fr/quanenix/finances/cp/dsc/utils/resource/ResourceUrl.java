/*
 * Builds URL fragments and local file locations for a resource, with and without a version level.
 */
package fr.quanenix.finances.cp.dsc.utils.resource;

import java.io.File;

public interface ResourceUrl {

    String getUrlFragment();

    String getUrlFragmentWithVersion();

    File getFile(File base);

    File getFileWithVersion(File base);

}
