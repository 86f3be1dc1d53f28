/*
 * Checks the edge cases behind Util's jobs: fallbacks on missing, empty or unreadable values,
 * branch choices in templates, colours, paths and GPS parsing, and calls that must return empty or
 * do nothing. It builds on AlbumTestBase in the same way as the job tests. Settings change before
 * util() is called, and a second Util is often built after a further change, because values are
 * taken at construction. The only local helper attaches a fresh metadata map to an object.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import se.datadosen.jalbum.AlbumObject;
import se.datadosen.jalbum.JAlbumFrame;

// The rules, branches and error paths that the jobs rest on.
public class UtilRulesTest extends AlbumTestBase {

    /**
     * The map is attached before it is filled, so the test can add entries through the returned
     * reference.
     */
    private Map<String, Object> meta(AlbumObject ao) {
        Map<String, Object> m = new HashMap<>();
        vars(ao).put("meta", m);
        return m;
    }

    @Test
    public void setUpRules() throws IOException {
        // An absolute URL in uploadPath is kept exactly, space included.
        skinVars.put("uploadPath", "http://x.org/a b/");
        // Zero rows means no paging, so imagesPerPage becomes Integer.MAX_VALUE.
        engine.setRows(0);
        Util u = util();
        assertEquals("http://x.org/a b/", u.basePath);
        assertEquals(Integer.MAX_VALUE, u.imagesPerPage);
        skinVars.put("uploadPath", "");
        root().getProperties().put("albumURL", "http://x.org/my album/");
        // With uploadPath empty, albumURL supplies the base with its space encoded. A new Util is
        // needed because basePath is fixed at construction.
        assertEquals("http://x.org/my%20album/", util().basePath);
    }

    @Test
    public void skinPropertiesOverrideTheDefaults() throws IOException {
        // This is a skin folder of its own, and the default texts are copied in so the skin has
        // texts to load.
        File skin = tmp.newFolder("skin");
        new File(skin, "res").mkdir();
        new File(skin, "texts").mkdir();
        Files.copy(new File("src/main/resources/texts/texts.properties").toPath(), new File(skin, "texts/texts.properties").toPath());
        Files.writeString(new File(skin, "skin.properties").toPath(), "version=2.1\ntitle=Mine\n");
        // The engine is rebuilt over this folder, so util() takes the version and the title from
        // its skin.properties.
        engine = new se.datadosen.jalbum.AlbumBean(images, out, skin);
        Util u = util();
        assertEquals("2.1", u.skinVersion);
        assertEquals("Mine", u.skinName);
        // skinLink ends with the skin title read from skin.properties.
        assertTrue(u.skinLink.endsWith("/skins/skin/Mine"));
    }

    @Test
    public void licenceAndWidgetsStayBehindTheirChecks() {
        // A serial in this variable, with a window present, still leaves the licence empty and
        // credits and widgets off.
        skinVars.put("chameleonSerial", "0123456789ABCDEFGHIJKLMNOPQRSTUV");
        engine.setWindow(new JAlbumFrame());
        Util u = util();
        assertEquals("", u.license);
        assertFalse(u.excludeCredits);
        assertFalse(u.hasWidgets);
    }

    @Test
    public void shortenCutsAtASpaceInTheSecondHalfElseAtMax() {
        Util u = util();
        // With max 10, aaaa bbbb cc is cut at the space after bbbb, at index 9 in the second half.
        // In a bbbbbbbbbbb the only space, at index 1, lies in the first half, so the cut falls at
        // 10 characters.
        assertEquals("aaaa bbbb&hellip;", u.shorten("aaaa bbbb cc", 10));
        assertEquals("a bbbbbbbb&hellip;", u.shorten("a bbbbbbbbbbb", 10));
        // Each removed tag leaves a space before counting, so aaaa is followed by two spaces.
        assertEquals("aaaa  bbbb&hellip;", u.shorten("<i>aaaa</i> bbbb cc", 10));
        assertEquals("short", u.shorten("short", 10));
        // Without a max, the link's long markup is stripped, and only the visible text remains.
        assertEquals("Link  here", u.shorten("<a href=\"http://example.com/" + "p".repeat(170) + "\">Link</a> here"));
        // Null input gives an empty string.
        assertEquals("", u.shorten(null, 10));
        // Blank content gives nothing at all, not an empty element.
        assertEquals("", u.wrap("b", " "));
    }

    @Test
    public void urlHelpersFollowTheEngineSetting() {
        Util u = util();
        // isUrlEncode is a public field read on every call, so changing it affects this Util at
        // once.
        u.isUrlEncode = false;
        assertEquals("a b", u.urlEncode("a b"));
        assertEquals("a%20b", u.urlEncodeFix("a b"));
        assertEquals("it\\'s", u.urlEncodeSafe("it's"));
        // replaceExt adds the dot when none is given. A name with no extension, or only a leading
        // dot, keeps its whole name and gains .txt.
        assertEquals("readme.txt", u.replaceExt("readme", "txt"));
        assertEquals(".htaccess.txt", u.replaceExt(".htaccess", "txt"));
        // Names that only contain letters of a replaced extension, but do not end in it, are left
        // alone.
        assertEquals("removal.jpg motif.jpg", u.fixExtension("removal.jpg motif.jpg"));
        // A leading dot alone is not an extension, so getExt gives null.
        assertNull(u.getExt(".htaccess"));
    }

    @Test
    public void getMetaTriesPrefixesAndFormatsAperture() {
        Util u = util();
        AlbumObject a = child(root(), "a.jpg");
        Map<String, Object> m = meta(a);
        // getMeta also tries prefixed keys, so Caption finds Iptc.Caption and Subject finds
        // Windows XP Subject.
        m.put("Iptc.Caption", "Sea");
        m.put("Windows XP Subject", "Sky");
        m.put("FNumber", "F2.8");
        m.put("Aperture Value", "4");
        m.put("Flash", "Flash did not fire, auto");
        m.put("Software", "OLYMPUS DIGITAL CAMERA");
        assertEquals("Sea", u.getMeta(a.getVars(), "Caption"));
        assertEquals("Sky", u.getMeta(a.getVars(), "Subject"));
        // F2.8 and 4 both come out as f/ numbers.
        assertEquals("f/2.8", u.getMeta(a.getVars(), "FNumber"));
        assertEquals("f/4", u.getMeta(a.getVars(), "Aperture Value"));
        // A flash text saying it did not fire becomes No flash.
        assertEquals("No flash", u.getMeta(a.getVars(), "Flash"));
        assertEquals("", u.getMeta(a.getVars(), "Software"));
        assertNull(u.getMeta(a.getVars(), "Missing"));
        // b.jpg has no meta map, so its lookup gives null as well.
        assertNull(u.getMeta(child(root(), "b.jpg").getVars(), "Caption"));
    }

    @Test
    public void numbersFallBackWhenMissingOrUnreadable() {
        // Missing or unparsable integers and longs give -1, floats give 0, and a missing attribute
        // gives 0.
        skinVars.put("bad", "x1");
        Util u = util();
        AlbumObject a = child(root(), "a.jpg");
        assertEquals(-1, u.getInteger(a, "missing").intValue());
        assertEquals(-1, u.getInteger(a, "bad").intValue());
        assertEquals(-1L, u.getLong(a, "bad").longValue());
        assertEquals(0f, u.getFloat(a, "bad"), 0f);
        assertEquals(0, u.getAttrAsInt("<img width=\"640\">", "height"));
    }

    @Test
    public void getVarRules() {
        Util u = util();
        AlbumObject a = child(root(), "a.jpg");
        // Underscores in the label become spaces in fileLabel, but a fileTitle, once present, is
        // used unchanged.
        vars(a).put("label", "my_photo");
        assertEquals("my photo", u.getVar(a, "fileLabel"));
        vars(a).put("fileTitle", "Title_1");
        assertEquals("Title_1", u.getVar(a, "fileLabel"));
        // A fileSize variable is formatted as a size: 3 × 1024 × 1024 bytes gives 3.00 MB.
        vars(a).put("fileSize", 3L * 1024 * 1024);
        assertTrue(u.getVar(a, "fileSize").matches("3[.,]00 MB"));
        assertEquals("", u.getVar(a, "Nothing"));
        // For a folder, the raw variable is turned into text. Unknown or empty names give an empty
        // string.
        vars(sub()).put("description", 5);
        assertEquals("5", u.getVar(sub(), "description"));
        assertEquals("", u.getVar(sub(), "Nothing"));
        assertEquals("", u.getVar(sub(), ""));
    }

    @Test
    public void sizesAndDimensions() {
        Util u = util();
        // 512 bytes stays in B, and 2 × 1024³ bytes reaches GB.
        assertTrue(u.getSizeAsString(512).matches("512[.,]00 B"));
        assertTrue(u.getSizeAsString(2L * 1024 * 1024 * 1024).endsWith(" GB"));
        // The input is read as width x height. A missing side is 0, a lone number is the width,
        // and blank or null gives 0 by 0.
        assertEquals(new java.awt.Dimension(0, 600), u.getDim("x600"));
        assertEquals(new java.awt.Dimension(800, 0), u.getDim("800"));
        assertEquals(new java.awt.Dimension(800, 0), u.getDim("800x"));
        assertEquals(new java.awt.Dimension(0, 0), u.getDim(" "));
        assertEquals(new java.awt.Dimension(0, 0), u.getDim((String) null));
    }

    @Test
    public void cssColorForms() {
        Util u = util();
        // Three-digit and named colours pass through unchanged.
        assertEquals("#123", u.getCssColor("#123"));
        assertEquals("#aabbcc", u.getCssColor("#ffaabbcc"));
        assertEquals("transparent", u.getCssColor("#00aabbcc"));
        // With alpha 0x33, which is 0.2, getBgColor writes a solid declaration before the rgba
        // one. Opaque colours get only the solid one.
        assertEquals("background-color:#0000FF; background-color:rgba(0,0,255,0.2);", u.getBgColor("#330000FF"));
        assertEquals("background-color:#aabbcc;", u.getBgColor("#FFaabbcc"));
        assertEquals("background-color:red;", u.getBgColor("red"));
    }

    @Test
    public void processTemplateBranches() {
        Util u = util();
        AlbumObject a = child(root(), "a.jpg");
        // Forty words make a comment long enough to be shortened.
        StringBuilder lng = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            lng.append("word ");
        }
        vars(a).put("comment", lng.toString());
        // An unclosed ${ is still substituted, giving [a.
        assertEquals("[a", u.processTemplate(a, "[${label"));
        // Both forms of the same variable can appear in one template.
        assertEquals("1: a-a", u.processTemplate(a, "$imageNum: ${label}-$label"));
        // The boolean turns shortening on or off. With it off, the whole comment returns trimmed.
        assertTrue(u.processTemplate(a, "$comment", true).endsWith("word&hellip;"));
        assertEquals(lng.toString().trim(), u.processTemplate(a, "$comment", false));
        // An unknown variable yields nothing, and the tag left empty around it is removed.
        assertEquals("x", u.processTemplate(a, "<b>$nothing</b>x"));
        assertEquals("", u.processTemplate(a, ""));
        // With no caption templates set, both captions show the comment in full and untrimmed.
        assertEquals(lng.toString(), u.getThumbCaption(a));
        assertEquals(lng.toString(), u.getCaption(a));
    }

    @Test
    public void photoDataAlternativesAndLabels() {
        // When showPhotoDataLabel is on, each field gets a bold label in front.
        skinVars.put("showPhotoDataLabel", true);
        Util u = util();
        AlbumObject a = child(root(), "a.jpg");
        Map<String, Object> m = meta(a);
        m.put("Canon Makernote.Unknown tag (0x0095)", "EF50");
        m.put("Model", "Cam");
        vars(a).put("resolution", " x ");
        // The Canon makernote key is labelled Lens. The blank resolution " x " is dropped, and in
        // Missing|Model the absent first choice falls through to Model.
        assertEquals("<b>Lens</b> EF50 &nbsp; &middot; &nbsp; <b>Model</b> Cam",
                u.getPhotoData(a, "#Model|Canon Makernote.Unknown tag (0x0095); resolution; Missing|Model"));
        // Without a photoDataTemplate, the result is empty.
        assertEquals("", u.getPhotoData(a));
    }

    @Test
    public void getProcessedReturnsItsInputWhenTheEngineFails() {
        Util u = util();
        // When the engine cannot process the text, it comes back unchanged, and empty stays empty.
        assertEquals("${nosuch}", u.getProcessed("${nosuch}"));
        assertEquals("", u.getProcessed(""));
    }

    @Test
    public void imageLinksAcrossIndexPagesAndWithLoop() {
        // One row of two columns puts two children on each index page, in child order and with
        // folders and page.htt counted: a and b on index.html, empty and page.htt on index2.html,
        // song.mp3 and sub on index3.html. Links to another page carry its file name, and with
        // looping on a's previous link and song's next link wrap around.
        engine.setRows(1);
        engine.setCols(2);
        Util u = util();
        u.addImageLinks(root(), true);
        Map<String, Object> a = vars(child(root(), "a.jpg"));
        Map<String, Object> b = vars(child(root(), "b.jpg"));
        Map<String, Object> song = vars(child(root(), "song.mp3"));
        assertEquals("#b.jpg", a.get("nextImageLink"));
        assertEquals("index3.html#song.mp3", b.get("nextImageLink"));
        assertEquals("index.html#b.jpg", song.get("previousImageLink"));
        assertEquals("index.html#a.jpg", song.get("nextImageLink"));
        assertEquals("index3.html#song.mp3", a.get("previousImageLink"));
        assertEquals("index3.html#song.mp3", vars(root()).get("lastImageLink"));
        assertEquals("#a.jpg", vars(root()).get("firstImageLink"));
    }

    @Test
    public void datesSkipWebPagesAndExcludedObjects() {
        Util u = util();
        // All files share one old time. Newer times go only to page.htt and to the excluded b.jpg,
        // and folderModified skips both, which leaves the old time.
        for (AlbumObject ao : root().getChildren()) {
            ao.getFile().setLastModified(1_000_000_000_000L);
        }
        new File(images, "sub/d.jpg").setLastModified(1_000_000_000_000L);
        child(root(), "page.htt").getFile().setLastModified(1_600_000_000_000L);
        child(root(), "b.jpg").getFile().setLastModified(1_500_000_000_000L);
        child(root(), "b.jpg").getProperties().put("excluded", true);
        assertEquals(1_000_000_000_000L, u.folderModified(root()));
        AlbumObject a = child(root(), "a.jpg");
        // An unparsable taken date gives day 0, not the file time.
        meta(a).put("Date/Time Original", "not a date");
        assertEquals(0, u.fileDateTakenDays(a));
    }

    @Test
    public void missingTextsGiveTheirKeys() {
        Util u = util();
        // Missing texts return their keys.
        assertEquals("nosuch", u.getText("nosuch"));
        assertEquals("nosuch:'nosuch'", u.getTexts(new String[] { "nosuch" }));
        // No keys give an empty string.
        assertEquals("", u.getTexts(new String[0]));
    }

    @Test
    public void neighboursSkipHiddenAndExcludedObjects() {
        Util u = util();
        // Hiding empty leaves sub without a previous folder, and the root has no next folder. With
        // a.jpg excluded, the first image is b.jpg, and the empty folder has none.
        child(root(), "empty").getProperties().put("hidden", true);
        child(root(), "a.jpg").getProperties().put("excluded", true);
        assertNull(u.getPreviousFolder(sub()));
        assertNull(u.getNextFolder(root()));
        assertEquals("b.jpg", u.getFirstImage(root()).getName());
        assertNull(u.getFirstImage(child(root(), "empty")));
    }

    @Test
    public void countsAreEmptyForAFolderWithNothingToCount() {
        // With nothing to count, the result is an empty string rather than an empty list.
        assertEquals("", util().getCounts(child(root(), "empty")));
    }

    @Test
    public void paginationDisablesArrowsOnFirstAndLastPage() {
        Util u = util();
        // On the first page the previous arrow is disabled and points at #, and on the last page
        // the next arrow is.
        assertTrue(u.getIndexPagination(1, 2).startsWith("<ul class=\"pagination\"><li class=\"disabled\"><a href=\"#\">&laquo;</a></li>"));
        assertTrue(u.getIndexPagination(1, 2).endsWith("<li><a href=\"index2.html\">&raquo;</a></li>"));
        assertTrue(u.getIndexPagination(2, 2).endsWith("<li class=\"disabled\"><a href=\"#\">&raquo;</a></li>"));
    }

    @Test
    public void locationSourcesAndReferences() {
        Util u = util();
        AlbumObject a = child(root(), "a.jpg");
        // gpsLocation takes precedence over a textual location.
        vars(a).put("location", "Paris");
        vars(a).put("gpsLocation", "1.5,2.5");
        assertEquals("1.5,2.5", u.getLocation(a));
        AlbumObject b = child(root(), "b.jpg");
        Map<String, Object> m = meta(b);
        // Space-separated values with S and W references give negative numbers: 33 + 52/60 +
        // 4.8/3600 = 33.868 and 151 + 12/60 = 151.2.
        m.put("GPS.GPS Latitude", "33 52 4.8");
        m.put("GPS.GPS Latitude Ref", "S");
        m.put("GPS.GPS Longitude", "151 12 0");
        m.put("GPS.GPS Longitude Ref", "W");
        assertEquals("-33.868,-151.20", u.getLocation(b));
        assertTrue(u.checkLocation(b));
        // An unreadable longitude gives an empty location.
        m.put("GPS.GPS Longitude", "east");
        assertEquals("", u.getLocation(b));
        // A gpsLatitude variable makes the folder pass checkLocation.
        vars(sub()).put("gpsLatitude", 1.0);
        assertTrue(u.checkLocation(sub()));
        assertFalse(u.checkLocation(a));
    }

    @Test
    public void shopNeedsIdAndCurrencyAndOptions() {
        // The first Util is built without shopCurrency and gives empty. The second has both
        // settings, and an options value of - again gives empty.
        skinVars.put("shopId", "shop");
        AlbumObject a = child(root(), "a.jpg");
        vars(a).put("shopOptions", "Print=5");
        assertEquals("", util().getShop(a));
        skinVars.put("shopCurrency", "EUR");
        Util u = util();
        assertEquals("Print=5", u.getShop(a));
        vars(a).put("shopOptions", "-");
        assertEquals("", u.getShop(a));
    }

    @Test
    public void relPathIsEmptyAtTheRoot() {
        // At the root the relative path is empty. An albumURL set before the next Util is built
        // becomes the encoded base for getFolderPath.
        Util u = util();
        engine.setCurrentFolder(root());
        assertEquals("", u.getRelPath(root()));
        root().getProperties().put("albumURL", "http://example.com/my album/");
        u = util();
        engine.setCurrentFolder(sub());
        assertEquals("http://example.com/my%20album/sub/", u.getFolderPath(sub()));
    }

    @Test
    public void folderImagesNeedSizesAndASource() {
        // An empty size, a size without a width, or a folder with nothing to draw from returns
        // false and writes no file.
        Util u = util();
        engine.setCurrentFolder(root());
        assertFalse(u.copyFolderImages(root(), "fi.jpg", "", "ft.jpg", "300x300"));
        assertFalse(u.copyFolderImages(root(), "fi.jpg", "x400", "ft.jpg", "300x300"));
        assertFalse(u.copyFolderImages(child(root(), "empty"), "fi.jpg", "1200x400", "ft.jpg", "300x300"));
        assertFalse(new File(out, "fi.jpg").exists());
    }

    @Test
    public void folderImagesAreRebuiltOnlyOnChange() {
        // The file's time is pushed forward after the first build, so a second call with the same
        // inputs leaves it alone. The extra true argument asks for blur, which differs from the
        // last build, so the file is rewritten and lastFolderImageBlur is stored.
        Util u = util();
        engine.setCurrentFolder(root());
        File fi = new File(out, "fi.jpg");
        assertTrue(u.copyFolderImages(root(), "fi.jpg", "200x100", "ft.jpg", "50x50"));
        fi.setLastModified(System.currentTimeMillis() + 10_000);
        long built = fi.lastModified();
        assertTrue(u.copyFolderImages(root(), "fi.jpg", "200x100", "ft.jpg", "50x50"));
        assertEquals(built, fi.lastModified());
        assertTrue(u.copyFolderImages(root(), "fi.jpg", "200x100", "ft.jpg", "50x50", true));
        assertTrue(fi.lastModified() != built);
        assertEquals(Boolean.TRUE, root().getProperties().get("lastFolderImageBlur"));
    }

    @Test
    public void folderImageFallsBackToTheAudioPoster() {
        // With both images excluded, song.mp3 becomes the source and the thumbnail is still
        // written.
        Util u = util();
        engine.setCurrentFolder(root());
        child(root(), "a.jpg").getProperties().put("excluded", true);
        child(root(), "b.jpg").getProperties().put("excluded", true);
        assertTrue(u.copyFolderImages(root(), "fi.jpg", "200x100", "ft.jpg", "50x50"));
        assertEquals("song.mp3", root().getProperties().get("lastFolderImagePath"));
        assertTrue(new File(out, "ft.jpg").exists());
    }

    @Test
    public void breadcrumbIsEmptyAtTheRoot() {
        Util u = util();
        engine.setCurrentFolder(root());
        // The root has no breadcrumb, and a null folder gives empty.
        assertEquals("", u.getBreadcrumbPath(root()));
        assertEquals("", u.getSlideBreadcrumb(null));
    }

    @Test
    public void copyingSkipsMissingFiles() {
        // With no playlist, or a missing or empty path, the copy calls return empty.
        Util u = util();
        assertEquals("", u.copyBackgroundAudio());
        assertEquals("", u.copyImage(new File(images, "gone.jpg").getPath()));
        assertEquals("", u.copyImage(""));
    }

    @Test
    public void searchCallsDoNothingWithoutAnOpenScript() {
        // For a null file, or a file in a folder that does not exist, startSearch returns null,
        // and the later search calls do nothing without failing.
        Util u = util();
        assertNull(u.startSearch(null));
        u.startPageSearch("x");
        u.addSearchItem("a.jpg", new String[] { "a" });
        u.stopPageSearch();
        u.stopSearch();
        assertNull(u.startSearch(new File(out, "missing/search.js")));
    }

    @Test
    public void navigationNestsFoldersToTheGivenDepth() {
        // By default, the children of the current folder are nested under its actual entry. With
        // depth 0 only the top level is listed, and the hidden folder is left out.
        new File(images, "sub/inner").mkdir();
        Util u = util();
        engine.setCurrentFolder(root());
        child(root(), "empty").getProperties().put("hidden", true);
        String home = "<li class=\"controls home\"><a href=\"index.html\" title=\"Home\">&nbsp;</a></li>";
        assertEquals("<ul>" + home + "<li><a href=\"page.html\">page</a></li><li class=\"actual\"><a href=\"sub/index.html\">sub</a>"
                + "<ul><li><a href=\"sub/inner/index.html\">inner</a></li></ul></li></ul>", u.getNavigation(sub()));
        assertEquals("<ul>" + home + "<li><a href=\"page.html\">page</a></li><li><a href=\"sub/index.html\">sub</a></li></ul>",
                u.getNavigation(root(), 0));
        // Here false drops the home link, and the given separator joins the links.
        assertEquals("<a href=\"page.html\">page</a> - <a href=\"sub/index.html\">sub</a>", u.getRootNavigation(root(), false, " - "));
    }

    @Test
    public void siteMapThumbnailsPointAtFolderThumbs() {
        Util u = util();
        engine.setCurrentFolder(sub());
        // In this form the site map shows folder thumbnails and the page icon, with no comments.
        String map = u.getSitemap(false, true);
        assertTrue(map.contains("<img src=\"../sub/folderthumb.jpg\">"));
        assertTrue(map.contains("<img src=\"../res/htt.png\">"));
        assertFalse(map.contains("<small>"));
    }

    @Test
    public void folderThumbsSkipFoldersWithTheirOwnIcon() throws IOException {
        // A folder with an iconPath keeps its own icon, so its thumbnails are not copied up. An
        // empty path maps to empty.
        Util u = util();
        File thumb = new File(out, "sub/thumbs/d.jpg");
        thumb.getParentFile().mkdirs();
        Files.write(thumb.toPath(), new byte[] { 1 });
        vars(sub()).put("iconPath", "icon.png");
        u.copyFolderThumbs(root());
        assertFalse(new File(out, "thumbs/sub_d.jpg").exists());
        assertEquals("", u.getCopiedFolderThumbPath(""));
    }

    @Test
    public void regionsInTheOtherListFormStopAtTheFirstGap() {
        // This list form gives left, top, width and height directly in Rectangle. Eve at [2] has
        // no Rectangle and [3] is absent, so only Bob is returned. b.jpg has no regions.
        Util u = util();
        AlbumObject a = child(root(), "a.jpg");
        String p = "MP:RegionInfo/MPRI:Regions";
        Map<String, Object> xmp = new HashMap<>();
        xmp.put(p, "");
        xmp.put(p + "[1]/MPReg:PersonDisplayName", "Bob");
        xmp.put(p + "[1]/MPReg:Rectangle", "0.1, 0.2, 0.3, 0.4");
        xmp.put(p + "[2]/MPReg:PersonDisplayName", "Eve");
        xmp.put(p + "[4]/MPReg:PersonDisplayName", "Max");
        xmp.put(p + "[4]/MPReg:Rectangle", "0, 0, 1, 1");
        vars(a).put("xmp", xmp);
        assertEquals("Bob;0.1;0.2;0.3;0.4", u.getRegions(a));
        assertEquals("", u.getRegions(child(root(), "b.jpg")));
        // Entries are split on ::, and the names are joined with commas.
        assertEquals("Bob,Eve", u.getRegionNames("Bob;1::Eve;2"));
    }

    @Test
    public void zipOfIncludedOriginalsAndSlides() throws IOException {
        // With no original marked for inclusion, included mode returns 0 and writes no file.
        // Marking b.jpg gives 1, and slides mode zips the one file under slides.
        Util u = util();
        engine.setCurrentFolder(root());
        assertEquals(0, u.zipIt(root(), "inc.zip", "included"));
        assertFalse(new File(out, "inc.zip").exists());
        child(root(), "b.jpg").getProperties().put("includeOriginal", true);
        assertEquals(1, u.zipIt(root(), "inc.zip", "included"));
        File slide = new File(out, "slides/a.jpg");
        slide.getParentFile().mkdirs();
        Files.write(slide.toPath(), new byte[] { 1 });
        assertEquals(1, u.zipIt(root(), "slides.zip", "slides"));
    }
}
