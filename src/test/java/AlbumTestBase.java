/*
 * Builds a small album on disk before each test and hands subclasses an engine over it plus
 * helpers to reach its objects. makeAlbum writes real JPEG, audio and page files, so the tests see
 * real dimensions and file times. Subclasses change skinVars or object variables first and only
 * then call util(). A Util reads its settings when it is constructed, so values added after
 * construction are not seen.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import se.datadosen.jalbum.AlbumBean;
import se.datadosen.jalbum.AlbumObject;

// An album in a temporary folder, with the engine of the host stand-in over it and the skin
// folder src/main/resources:
//   album/a.jpg, b.jpg, empty/, page.htt, song.mp3, sub/d.jpg
public abstract class AlbumTestBase {

    /**
     * JUnit makes a fresh temporary folder for each test and deletes it afterwards, so no test
     * sees another's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected File images;
    protected File out;
    /**
     * This is rebuilt for every test; a test may replace it with an engine over another skin
     * before calling util().
     */
    protected AlbumBean engine;
    /**
     * This is the engine's own map, not a copy, so entries put here reach any Util built
     * afterwards.
     */
    protected Map<String, Object> skinVars;

    /**
     * The images, with their sizes, define the cases the tests rely on: a.jpg is landscape, b.jpg
     * is portrait, empty has no children, and sub holds one image for recursive cases.
     */
    @Before
    public void makeAlbum() throws IOException {
        images = tmp.newFolder("album");
        image(new File(images, "a.jpg"), 800, 600);
        image(new File(images, "b.jpg"), 600, 800);
        new File(images, "empty").mkdir();
        Files.writeString(new File(images, "page.htt").toPath(), "<p>Page</p>");
        Files.write(new File(images, "song.mp3").toPath(), new byte[] { 'I', 'D', '3', 0 });
        new File(images, "sub").mkdir();
        image(new File(images, "sub/d.jpg"), 400, 300);
        out = new File(tmp.getRoot(), "out");
        engine = new AlbumBean(images, out, new File("src/main/resources"));
        // This is taken after the engine exists so that it is the same map the Util will read.
        skinVars = engine.getSkinVariables();
    }

    protected Util util() {
        return new Util(engine);
    }

    protected AlbumObject root() {
        return engine.getRootFolder();
    }

    /**
     * This searches only the direct children of the folder and matches the exact name.
     */
    protected AlbumObject child(AlbumObject folder, String name) {
        for (AlbumObject ao : folder.getChildren()) {
            if (ao.getName().equals(name)) {
                return ao;
            }
        }
        // An unknown name fails the test at once with that name, instead of passing null on.
        throw new IllegalArgumentException(name);
    }

    protected AlbumObject sub() {
        return child(root(), "sub");
    }

    protected static Map<String, Object> vars(AlbumObject ao) {
        return ao.getVars().getMap();
    }

    // A black picture with a red box in its upper left quarter.
    protected static void image(File f, int w, int h) throws IOException {
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(Color.RED);
        // The box always covers width/2 by height/2, so it fills the upper left quarter at any
        // size.
        g.fillRect(0, 0, w / 2, h / 2);
        g.dispose();
        ImageIO.write(bi, "jpg", f);
    }
}
