// Stand-in of the host program's API: file type icons. The stand-in host has no icon set.
package se.datadosen.util;

import java.io.File;

public class FileFilters {

    public static File getIconFor(File file) {
        return null;
    }
}
