/*
 * Runs each public job of Util once against the album from AlbumTestBase and asserts the exact
 * HTML, paths, files or values it yields. Each test first sets skin or object variables and then
 * builds a Util with util(), because settings are read at construction. Tests that need relative
 * links call engine.setCurrentFolder first. printed captures console output, and file jobs are
 * checked by reading back what appears under out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.junit.Test;

import se.datadosen.jalbum.AlbumObject;
import se.datadosen.jalbum.JAlbumFrame;

// One short test for each job of shared/JOBS.md, through new Util(engine) on the host stand-in.
public class UtilJobsTest extends AlbumTestBase {

    /**
     * This is one day in milliseconds, 86,400,000. The *Days methods are expected to give epoch
     * milliseconds divided by it, so 1,500,000,000,000 ms is day 17361.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * This swaps System.out for a buffer, runs r and restores the old stream in finally. Even a
     * throwing job cannot leave later tests printing into the buffer. The autoflush flag makes
     * each println reach the buffer at once.
     */
    private String printed(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    @Test
    public void setUpFromHostSettingsAndSkinVariables() {
        skinVars.put("uploadPath", "/gal");
        // The default locale is read while the Util is built. It is changed only around util() and
        // restored in finally, so other tests keep the original default.
        Locale old = Locale.getDefault();
        Locale.setDefault(Locale.GERMAN);
        Util u;
        try {
            u = util();
        } finally {
            Locale.setDefault(old);
        }
        assertEquals(".html", u.pageExt);
        assertEquals("index.html", u.indexName);
        assertEquals("thumbs", u.thumbsDir);
        assertEquals("slides", u.slidesDir);
        // uploadPath /gal gains a slash and the album folder's name, giving /gal/album/.
        assertEquals("/gal/album/", u.basePath);
        assertFalse(u.linkOriginals);
        assertFalse(u.copyOriginals);
        assertTrue(u.makeSlides);
        assertEquals("0.0", u.skinVersion);
        assertEquals("", u.skinName);
        assertTrue(u.skinLink.endsWith("/skins/skin/"));
        assertEquals("Light", u.styleName);
        assertEquals("de_DE", u.locale);
        assertEquals(12, u.imagesPerPage);
        assertFalse(u.hasWidgets);
        assertEquals("", u.license);
        assertFalse(u.excludeCredits);
    }

    @Test
    public void debugPrintsTheNamedVariables() {
        // debugVars is a comma list. Each named variable is printed as name = value, and an
        // unknown name prints null instead of being skipped.
        skinVars.put("debugVars", "fileName,imageNum,nothing");
        Util u = util();
        AlbumObject b = child(root(), "b.jpg");
        String s = printed(() -> {
            u.debug(b);
            u.log("logged", null);
        });
        assertTrue(s.contains("debug: b.jpg"));
        assertTrue(s.contains("fileName = b.jpg"));
        // b.jpg is the second image in the root, so imageNum is 2.
        assertTrue(s.contains("imageNum = 2"));
        assertTrue(s.contains("nothing = null"));
        // The logged line has to come after the debug lines and end with the platform line
        // separator.
        assertTrue(s.endsWith("logged" + System.lineSeparator()));
    }

    @Test
    public void cleansTextAndHtml() {
        Util u = util();
        assertTrue(u.isEmpty(" \n"));
        assertFalse(u.isTrue("true"));
        // The ampersand and both quote kinds become numeric entities, and the trailing newline
        // becomes <br/>.
        assertEquals("a &#38; &#39;b&#39; &#34;c&#34;<br/>", u.cleanup("a & 'b' \"c\"\n"));
        assertEquals("Hi   you", u.stripHTML("<b>Hi</b> <i>you</i>"));
        assertEquals("<p>x</p>", u.stripEmptyHTML("<p>x</p><b class=\"y\"></b>"));
        assertEquals("&#39;&#34;<br/>", u.stripQuot("'\"\n"));
        assertEquals("&apos;a", u.stripQuotes("'a\n"));
        assertEquals("it\\'s", u.escQuot("it's"));
        assertEquals("a<br/>b", u.stripLinebreak("a\nb"));
        assertEquals("sub/deep", u.cleanPath("sub%2Fdeep/"));
        assertEquals("say \\\"it\\'s\\\"", u.cleanItem("<b>say</b>\"it's\""));
        // With max 4 the text keeps its first four characters and gains an ellipsis entity,
        // because it is longer.
        assertEquals("abcd&hellip;", u.shorten("abcdefghij", 4));
        // *text* becomes strong, +text+ becomes em, a newline becomes <br>, and [label|url]
        // becomes a link.
        assertEquals("<strong>bold</strong> <em>it</em><br><a href=\"http://x.org\">link</a>",
                u.formatPlainText("*bold* +it+\n[link|http://x.org]"));
        assertEquals("<div class=\"x\">y</div>", u.wrap("div class=\"x\"", "y"));
        assertEquals(" alt=\"A\"", u.attr("alt", "A"));
        assertEquals(" hidden=\"true\"", u.attrIf("hidden", true));
        assertEquals(" data-n=\"5\"", u.data("n", 5));
        assertEquals("", u.dataIf("on", false));
    }

    @Test
    public void encodesUrlsAndFileNames() {
        Util u = util();
        // With the default engine setting, urlEncode percent-encodes the space while urlEncodeFix
        // leaves it. The rules test shows the reverse when isUrlEncode is off.
        assertEquals("my%20photo.jpg", u.urlEncode("my photo.jpg"));
        assertEquals("my photo.jpg", u.urlEncodeFix("my photo.jpg"));
        assertEquals("it%27s", u.urlEncodeSafe("it's"));
        // In a space-separated list, .gif becomes .png and .mov becomes .jpg.
        assertEquals("a.png b.jpg", u.fixExtension("a.gif b.mov"));
        assertEquals("a.png", u.replaceExt("a.jpg", ".png"));
        // Only the text after the last dot is returned, without the dot.
        assertEquals("jpg", u.getExt("a.b.jpg"));
    }

    @Test
    public void looksUpVariablesAndMetadata() {
        // color and count are skin variables, so the lookups find them through a.jpg even though
        // the image has no such variables of its own.
        skinVars.put("color", "red");
        skinVars.put("count", "7");
        Util u = util();
        AlbumObject a = child(root(), "a.jpg");
        Map<String, Object> meta = new HashMap<>();
        // getVar finds this under the bare name Lens, so prefixed metadata keys are tried as well.
        meta.put("Xmp.Lens", "50mm");
        // The test expects getVar to turn this value into an empty string.
        meta.put("Make", "ASCII");
        vars(a).put("meta", meta);
        vars(a).put("rating", 4L);
        vars(a).put("ratio", "1.5");
        assertEquals("red", u.getObject(a, "color"));
        assertEquals("red", u.getUserVar("color"));
        assertEquals("a", u.getString(a, "label"));
        assertEquals(7, u.getInteger(a, "count").intValue());
        assertEquals(4L, u.getLong(a, "rating").longValue());
        assertEquals(1.5f, u.getFloat(a, "ratio"), 0f);
        assertEquals("a", u.getVar(a, "fileLabel"));
        assertEquals("50mm", u.getVar(a, "Lens"));
        assertEquals("", u.getVar(a, "Make"));
        // 1536 bytes is 1536 / 1024 = 1.5 kB. The decimal mark follows the locale, hence the
        // regex.
        assertTrue(u.getSizeAsString(1536).matches("1[.,]50 kB"));
        // The numeric value of the named attribute is read from a raw tag string.
        assertEquals(480, u.getAttrAsInt("<img width=\"640\" height=\"480\">", "height"));
        assertEquals(new java.awt.Dimension(800, 600), u.getDim("800 x 600"));
    }

    @Test
    public void makesCssColors() {
        Util u = util();
        // Eight-digit colours put alpha first. FF is opaque, so plain #RRGGBB is given. 33 is 51
        // of 255, giving 0.2 in rgba. 00 is fully transparent.
        assertEquals("#112233", u.getCssColor("#FF112233"));
        assertEquals("rgba(255,0,0,0.2)", u.getCssColor("#33FF0000"));
        assertEquals("background-color:transparent;", u.getBgColor("#00112233"));
    }

    @Test
    public void fillsCaptionsAndTemplates() {
        // Both $name and ${name} substitute variables, and tags around them are kept.
        skinVars.put("thumbCaptionTemplate", "<b>$title</b> #$imageNum");
        skinVars.put("imgCaptionTemplate", "${fileName}: ${comment}");
        skinVars.put("photoDataTemplate", "Model|Make, Lens");
        skinVars.put("who", "World");
        Util u = util();
        AlbumObject b = child(root(), "b.jpg");
        vars(b).put("comment", "Nice");
        Map<String, Object> meta = new HashMap<>();
        meta.put("Make", "Acme");
        meta.put("Lens", "50mm");
        vars(b).put("meta", meta);
        // No title is set, so $title yields the label b.
        assertEquals("<b>b</b> #2", u.getThumbCaption(b));
        assertEquals("b.jpg: Nice", u.getCaption(b));
        // The last argument replaces imageNum, so 9 appears instead of 2.
        assertEquals("Photo 9 b", u.processTemplate(b, "Photo $imageNum $label", 9));
        // Fields are separated by commas and alternatives by |. Model is missing, so Make is used,
        // and the two fields are joined by a spaced middle dot.
        assertEquals("Acme &nbsp; &middot; &nbsp; 50mm", u.getPhotoData(b));
        assertEquals("Hello World", u.getProcessed("Hello ${who}"));
    }

    @Test
    public void linksPreviousAndNextImages() {
        Util u = util();
        // Links are anchors on the same index page. With looping off, a.jpg gets no previous link.
        // song.mp3 follows b.jpg, because the empty folder and page.htt are passed over.
        u.addImageLinks(root(), false);
        Map<String, Object> b = vars(child(root(), "b.jpg"));
        assertEquals("#a.jpg", b.get("previousImageLink"));
        assertEquals("#song.mp3", b.get("nextImageLink"));
        assertNull(vars(child(root(), "a.jpg")).get("previousImageLink"));
        assertEquals("#a.jpg", vars(root()).get("firstImageLink"));
        assertEquals("#song.mp3", vars(root()).get("lastImageLink"));
    }

    @Test
    public void readsDatesTakenAndModified() throws Exception {
        Util u = util();
        AlbumObject a = child(root(), "a.jpg");
        AlbumObject b = child(root(), "b.jpg");
        Map<String, Object> meta = new HashMap<>();
        meta.put("Date/Time Original", "2020:01:02 03:04:05");
        vars(a).put("meta", meta);
        // The expected value uses the same pattern and default time zone as the metadata text, so
        // both sides agree on the day.
        long taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2020:01:02 03:04:05").getTime();
        long newest = 1_600_000_000_000L;
        // Every root object gets one old time, so the only newer file is sub/d.jpg. b.jpg has no
        // metadata, so its taken date falls back to this file time.
        for (AlbumObject ao : root().getChildren()) {
            ao.getFile().setLastModified(1_500_000_000_000L);
        }
        new File(images, "sub/d.jpg").setLastModified(newest);
        assertEquals(taken / DAY, u.fileDateTakenDays(a));
        assertEquals(1_500_000_000_000L / DAY, u.fileDateTakenDays(b));
        // The root's taken date comes from a.jpg's metadata.
        assertEquals(taken / DAY, u.folderDateTakenDays(root()));
        // folderModified looks into subfolders, so the newest time is sub/d.jpg's.
        assertEquals(newest, u.folderModified(root()));
        assertEquals(newest / DAY, u.folderModifiedDays(root()));
        assertEquals(1_500_000_000_000L / DAY, u.fileModifiedDays(b));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(newest), u.folderModifiedString(root()));
    }

    @Test
    public void readsLocalisedTexts() {
        Util u = util();
        assertEquals("Home", u.getText("home"));
        // getTexts gives key:'text' pairs joined by commas. With a prefix, the lookup key becomes
        // month.jan, which is absent, so the key comes back quoted.
        assertEquals("home:'Home',close:'Close'", u.getTexts(new String[] { "home", "close" }));
        assertEquals("'month.jan'", u.getTexts(new String[] { "jan" }, "month"));
    }

    @Test
    public void findsFolderNeighbours() {
        Util u = util();
        AlbumObject empty = child(root(), "empty");
        // The very object from the tree is returned, hence assertSame.
        assertSame(child(root(), "a.jpg"), u.getFirstImage(root()));
        // Folder neighbours follow child order: empty precedes sub, and sub is the last folder, so
        // it has no next one.
        assertSame(empty, u.getPreviousFolder(sub()));
        assertSame(sub(), u.getNextFolder(empty));
        assertNull(u.getNextFolder(sub()));
    }

    @Test
    public void countsImagesAudioVideoAndOther() {
        Util u = util();
        // Only the folder's own children count unless the second argument is true, which adds
        // d.jpg from sub. page.htt and folders are not counted.
        assertEquals("<ul><li>2 images</li><li>1 audio file</li></ul>", u.getCounts(root()));
        assertEquals("<ul><li>3 images</li><li>1 audio file</li></ul>", u.getCounts(root(), true));
    }

    @Test
    public void paginatesIndexPages() {
        // For page 2 of 3, the previous arrow and page 1 both go to index.html, since the first
        // page has no number. Page 3 and the next arrow go to index3.html.
        assertEquals("<ul class=\"pagination\">"
                + "<li><a href=\"index.html\">&laquo;</a></li>"
                + "<li><a href=\"index.html\">1</a></li>"
                + "<li class=\"active\"><a href=\"#\">2</a></li>"
                + "<li><a href=\"index3.html\">3</a></li>"
                + "<li><a href=\"index3.html\">&raquo;</a></li>", util().getIndexPagination(2, 3));
    }

    @Test
    public void findsMapLocation() {
        Util u = util();
        AlbumObject a = child(root(), "a.jpg");
        AlbumObject b = child(root(), "b.jpg");
        // A location variable is returned as written.
        vars(a).put("location", "47.5, 19.04");
        Map<String, Object> meta = new HashMap<>();
        // Degrees, minutes and seconds become decimals: 48 + 51/60 + 24/3600 = 48.85667 and 2 +
        // 21/60 + 8/3600 = 2.35222.
        meta.put("GPS.GPS Latitude", "48°51'24\"");
        meta.put("GPS.GPS Longitude", "2°21'8\"");
        vars(b).put("meta", meta);
        assertEquals("47.5, 19.04", u.getLocation(a));
        assertEquals("48.85667,2.35222", u.getLocation(b));
        // b.jpg has GPS metadata, and sub has no location of any kind.
        assertTrue(u.checkLocation(b));
        assertFalse(u.checkLocation(sub()));
    }

    @Test
    public void givesShopAndMostphotosData() {
        skinVars.put("shopId", "shop");
        skinVars.put("shopCurrency", "EUR");
        Util u = util();
        AlbumObject a = child(root(), "a.jpg");
        // Options are one per line. They come back joined by ::, with the apostrophe as &#39;.
        vars(a).put("shopOptions", "Print=5\nCard's=2");
        // This is a property rather than a variable, and an Integer. getMostphotosId turns it into
        // text, or gives empty when it is absent.
        a.getProperties().put("mostphotosImageId", 42);
        assertEquals("Print=5::Card&#39;s=2", u.getShop(a));
        assertEquals("42", u.getMostphotosId(a));
        assertEquals("", u.getMostphotosId(child(root(), "b.jpg")));
    }

    @Test
    public void givesPagePaths() {
        // In this case getFolderPath is the uploadPath followed by the folder's path from the
        // root: /gal/ + sub/.
        skinVars.put("uploadPath", "/gal/");
        Util u = util();
        engine.setCurrentFolder(sub());
        assertEquals("sub/", u.getRelPath(sub()));
        // getRootPath climbs one level for each folder depth of the current folder: ../ from sub,
        // nothing at the root.
        assertEquals("../", u.getRootPath());
        assertEquals("/gal/sub/", u.getFolderPath(sub()));
        engine.setCurrentFolder(root());
        assertEquals("", u.getRootPath());
    }

    @Test
    public void makesFolderImageAndThumbnail() throws IOException {
        Util u = util();
        engine.setCurrentFolder(root());
        // The folder image is cut to 1200x400 and the thumbnail to the 300x300 default, both from
        // the first image a.jpg. The source is recorded in lastFolderImagePath.
        assertTrue(u.copyFolderImages(root(), "folderimage.jpg", "1200x400", u.folderThumbFileName, u.folderThumbSize));
        BufferedImage fi = ImageIO.read(new File(out, "folderimage.jpg"));
        BufferedImage ft = ImageIO.read(new File(out, "folderthumb.jpg"));
        assertEquals(1200, fi.getWidth());
        assertEquals(400, fi.getHeight());
        assertEquals(300, ft.getWidth());
        assertEquals(300, ft.getHeight());
        assertEquals("a.jpg", root().getProperties().get("lastFolderImagePath"));
    }

    @Test
    public void writesBreadcrumbs() {
        Util u = util();
        AlbumObject deep = sub();
        // The root's title property gives the home link its text.
        root().getProperties().put("title", "My album");
        engine.setCurrentFolder(deep);
        // From sub, the root index is one level up.
        String home = "<a href=\"../index.html\">My album</a>";
        assertEquals(home, u.getBreadcrumbPath(deep));
        assertEquals(home, u.getIndexBreadcrumb(deep));
        assertEquals(home + " / <a href=\"index.html\">sub</a>", u.getBreadcrumbPath(deep, "", " / "));
        // Links here climb one level more than on sub's index page, as they would from a page one
        // folder deeper.
        assertEquals("<a href=\"../../index.html\">My album</a><a href=\"../index.html\">sub</a>", u.getSlideBreadcrumb(deep));
        // Unlike getBreadcrumbPath, the page breadcrumb ends with a link to the current folder
        // itself.
        assertEquals(home + "<a href=\"index.html\">sub</a>", u.getPageBreadcrumb(deep));
    }

    @Test
    public void copiesResourcesIntoTheAlbum() throws IOException {
        File song = new File(images, "song.mp3");
        // playlist holds tab-separated paths. Only the existing file is copied into res, and only
        // its name is returned.
        skinVars.put("playlist", song.getPath() + "\t" + new File(images, "gone.mp3").getPath());
        Util u = util();
        assertEquals("song.mp3", u.copyBackgroundAudio());
        assertTrue(new File(out, "res/song.mp3").exists());
        // The image is copied into res, and its bare file name is returned.
        assertEquals("a.jpg", u.copyImage(new File(images, "a.jpg").getPath()));
        assertTrue(new File(out, "res/a.jpg").exists());
        File dst = tmp.newFolder("copy");
        u.copyDirectory(new File(images, "sub"), dst);
        assertTrue(new File(dst, "d.jpg").exists());
    }

    @Test
    public void encodesSerialText() {
        // The input and the output are fixed, so any change to the encoding fails this check.
        assertEquals("0S02C0B1C9HG", util().xEncrypt("abc"));
    }

    @Test
    public void writesTheSearchIndexScript() throws IOException {
        Util u = util();
        File f = new File(out, "res/search.js");
        // startSearch writes the Search header with its separator and texts. Each startPageSearch
        // and stopPageSearch pair writes one folder entry, with . becoming '' and sub/ becoming
        // sub. stopSearch closes the data array.
        u.startSearch(f);
        u.startPageSearch(".");
        // HTML is stripped from the fields, which leaves two spaces in Sunny  day, and the fields
        // are joined by -!-.
        u.addSearchItem("a.jpg", new String[] { "a", "<b>Sunny</b> day" });
        // The apostrophe is escaped for the single-quoted script string.
        u.addSearchItem("b'.jpg", new String[] { "b" });
        u.stopPageSearch();
        u.startPageSearch("sub/");
        u.addSearchItem("d.jpg", new String[] { "d" });
        u.stopPageSearch();
        u.stopSearch();
        String s = Files.readString(f.toPath());
        assertTrue(s.startsWith("Search={\r\n\tsep:'-!-',"));
        assertTrue(s.contains("text:{title:'Search',headln:'Search results for',notFound:'Nothing found',close:'Close'}\r\n};"));
        assertTrue(s.endsWith("Search.data=[\r\n\t[ '', [ 'a.jpg-!-a-!-Sunny  day','b\\'.jpg-!-b' ] ],"
                + "\r\n\t[ 'sub', [ 'd.jpg-!-d' ] ]\r\n];"));
        // The instance initializer runs after the Util constructor, so this bundle replaces the
        // loaded texts before startSearch reads searchBoxTip. Its apostrophe is escaped in the
        // title.
        u = new Util(engine) {{
            texts = new PropertyResourceBundle(new StringReader("searchBoxTip=Chercher l'album"));
        }};
        u.startSearch(f);
        u.stopSearch();
        assertTrue(Files.readString(f.toPath()).contains("text:{title:'Chercher l\\'album',"));
    }

    @Test
    public void writesNavigationAndSiteMap() {
        Util u = util();
        // page.htt is listed as page.html, using pageExt.
        vars(child(root(), "page.htt")).put("comment", "<p>About</p>");
        // The long folder comment is cut at a word in the site map, and its apostrophe is escaped.
        sub().getProperties().put("comment", "Ann's " + "trip ".repeat(40));
        engine.setCurrentFolder(sub());
        // From sub, every root link gains ../. The home link uses the Home text, and sub is marked
        // actual.
        assertEquals("<a href=\"../index.html\" class=\"home\">Home</a> | <a href=\"../empty/index.html\">empty</a>"
                + " | <a href=\"../page.html\">page</a> | <a href=\"../sub/index.html\" class=\"actual\">sub</a>",
                u.getRootNavigation(sub()));
        assertEquals("<ul><li><a href=\"../page.html\">page</a></li></ul>", u.getNavigation(sub(), false, true));
        assertEquals("<ul><li><a href=\"../empty/index.html\">empty</a></li><li><a href=\"../page.html\">page</a>"
                + "<small>About</small></li>"
                + "<li><a href=\"../sub/index.html\">sub</a><small>Ann&#39;s " + "trip ".repeat(29) + "trip&hellip;</small>"
                + "</li></ul>", u.getSitemap());
    }

    @Test
    public void copiesSubfolderThumbnails() throws IOException {
        Util u = util();
        // The thumbnail is placed where sub's pages keep their thumbnails.
        File thumb = new File(out, "sub/thumbs/d.jpg");
        thumb.getParentFile().mkdirs();
        image(thumb, 40, 30);
        // sub's thumbnail is copied into the root's thumbs folder with the folder name and _ in
        // front, the same mapping getCopiedFolderThumbPath applies to a/thumbs/b.jpg.
        u.copyFolderThumbs(root());
        assertTrue(new File(out, "thumbs/sub_d.jpg").exists());
        assertEquals("thumbs/a_b.jpg", u.getCopiedFolderThumbPath("a/thumbs/b.jpg"));
    }

    @Test
    public void readsFaceRegions() {
        Util u = util();
        AlbumObject a = child(root(), "a.jpg");
        // Area x and y give the centre. left = 0.5 - 0.25/2 = 0.375 and top = 0.5 - 0.5/2 = 0.25,
        // so a region is written as name;left;top;w;h.
        String p = "mwg-rs:Regions/mwg-rs:RegionList";
        Map<String, Object> xmp = new HashMap<>();
        xmp.put(p, "");
        xmp.put(p + "[1]/mwg-rs:Name", "Ann");
        xmp.put(p + "[1]/mwg-rs:Area/stArea:x", "0.5");
        xmp.put(p + "[1]/mwg-rs:Area/stArea:y", "0.5");
        xmp.put(p + "[1]/mwg-rs:Area/stArea:w", "0.25");
        xmp.put(p + "[1]/mwg-rs:Area/stArea:h", "0.5");
        vars(a).put("xmp", xmp);
        String regions = u.getRegions(a);
        assertEquals("Ann;0.375;0.25;0.25;0.5", regions);
        // Only the names are kept from the region string.
        assertEquals("Ann", u.getRegionNames(regions));
    }

    @Test
    public void zipsTheAlbumAndRestoresTheStatusBar() throws IOException {
        // Through this frame, zipIt can use the status bar, whose text has to be back to Ready
        // afterwards.
        JAlbumFrame frame = new JAlbumFrame();
        frame.statusBar.setText("Ready");
        engine.setWindow(frame);
        Util u = util();
        engine.setCurrentFolder(root());
        // A generated page is written first, so the zip has a built file to include besides the
        // resources.
        Files.writeString(new File(out, "index.html").toPath(), "<html></html>");
        int n = u.zipIt(root(), "album.zip", "album");
        try (ZipFile zip = new ZipFile(new File(out, "album.zip"))) {
            // The returned count equals the number of entries in the archive.
            assertEquals(n, zip.size());
            assertTrue(zip.getEntry("index.html") != null);
            assertTrue(zip.getEntry("res/htt.png") != null);
        }
        // For originals, three files of this album are counted.
        assertEquals(3, u.zipIt(root(), "originals.zip", "originals"));
        assertEquals("Ready", frame.statusBar.getText());
    }
}
