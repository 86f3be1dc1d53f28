// Stand-in of the host program's API: the base of a skin's compiled helper class, filled from
// the engine.
package se.datadosen.jalbum;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class CompiledBase {

    protected AlbumBean engine;
    protected String style;
    protected JAlbumFrame window;
    protected AlbumObject rootFolder;
    protected int rows;
    protected int cols;
    protected File rootOutputDirectory;
    protected File skinDirectory;
    protected File resDirectory;
    protected ResourceBundle texts;
    protected LicenseManager licenseManager = new LicenseManager();

    public CompiledBase(AlbumBean engine) {
        this.engine = engine;
        style = engine.getStyle();
        window = engine.getWindow();
        rootFolder = engine.getRootFolder();
        rows = engine.getRows();
        cols = engine.getCols();
        rootOutputDirectory = engine.getOutputDirectory();
        skinDirectory = engine.getSkinDirectory();
        resDirectory = new File(rootOutputDirectory, "res");
        try (InputStream in = new FileInputStream(new File(skinDirectory, "texts/texts.properties"))) {
            texts = new PropertyResourceBundle(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // The engine's current page variable.
    public Object get(String name) {
        return engine.getPageVariable(name);
    }
}
