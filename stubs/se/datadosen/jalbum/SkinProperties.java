// Stand-in of the host program's API: the skin folder's skin.properties, if there is one.
package se.datadosen.jalbum;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class SkinProperties {

    private final Properties props = new Properties();

    public SkinProperties(File skinDirectory) {
        File f = new File(skinDirectory, "skin.properties");
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                props.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public String getProperty(String key, String def) {
        return props.getProperty(key, def);
    }
}
