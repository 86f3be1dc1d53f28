// Stand-in of the host program's API: the host's configuration.
package se.datadosen.jalbum;

import java.util.Locale;

public class Config {

    private static final Config config = new Config();

    public static Config getConfig() {
        return config;
    }

    // The interface language: the two-letter code of the JVM's default locale.
    public String getInterpretedLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
