/*
 * Helper methods for a jAlbum skin that the album engine calls while it builds pages. They read
 * variables from album objects and skin settings and turn them into escaped HTML or script text.
 * They also work out links, captions, menus, breadcrumbs, sitemaps, search data, folder images and
 * zip archives. Settings are read once into fields when the object is built, and Java runs those
 * initializers in textual order, so a field that depends on another must stay below it. Template
 * filling runs through processTemplate and getPhotoData, which look values up with getVar, getMeta
 * and filterJunk. The search index is written through one open writer in a fixed call order:
 * startSearch, then startPageSearch, addSearchItem and stopPageSearch for each page, then
 * stopSearch.
 */
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import se.datadosen.imaging.exif.ImageInfoFormatter;
import se.datadosen.jalbum.AlbumBean;
import se.datadosen.jalbum.AlbumImage;
import se.datadosen.jalbum.AlbumObject;
import se.datadosen.jalbum.AlbumObjectProperties;
import se.datadosen.jalbum.Category;
import se.datadosen.jalbum.CategoryCounters;
import se.datadosen.jalbum.CompiledBase;
import se.datadosen.jalbum.Config;
import se.datadosen.jalbum.JAlbumFrame;
import se.datadosen.jalbum.JAlbumUtilities;
import se.datadosen.jalbum.SignInManager;
import se.datadosen.jalbum.SkinProperties;
import se.datadosen.jalbum.Widget;
import se.datadosen.util.FileFilters;
import se.datadosen.util.FormattedDate;
import se.datadosen.util.IO;
import se.datadosen.util.Scope;

@SuppressWarnings({"unchecked", "rawtypes"})
public class Util extends CompiledBase {

    // The field initializers below run after super(engine) returns, so they can already use engine
    // and the other inherited fields such as rootFolder, window and style.
    public Util(AlbumBean engine) {
        super(engine);
    }

    // Most fields after this one read from skinVars, so it has to stay declared above them.
    private Map skinVars = engine.getSkinVariables();

    // Built from the engine's date pattern; folderModifiedString uses it to format folder
    // modification times.
    private DateFormat dateFormat = new SimpleDateFormat(engine.getDateFormat());
    // True only when the skin variable holds Boolean.TRUE; the text "true" does not count.
    private boolean showMetaLabel = Boolean.TRUE.equals(skinVars.get("showPhotoDataLabel"));
    private String photoDataTemplate = (String) skinVars.get("photoDataTemplate");
    // getPhotoData puts this separator between entries and then cuts it off after the last entry
    // by its length, so a change here needs no other edit.
    private String photoDataSep = " &nbsp; &middot; &nbsp; ";
    private String thumbCaptionTemplate = (String) skinVars.get("thumbCaptionTemplate");
    private String imgCaptionTemplate = (String) skinVars.get("imgCaptionTemplate");
    private SkinProperties sp = engine.getSkinProperties();

    // Both shopId and shopCurrency must be non-blank, otherwise getShop returns "" for every
    // object.
    private boolean shopValid = !isEmpty(skinVars.get("shopId")) && !isEmpty(skinVars.get("shopCurrency"));

    public String pageExt = engine.getPageExtension();
    public String indexPageName = engine.getIndexPageName();
    // For example, index page name "index" and extension ".html" give "index.html"; the
    // breadcrumb, navigation and pagination links all point at this name.
    public String indexName = indexPageName + pageExt;

    public String thumbsDir = engine.getThumbnailDirectory();
    public String slidesDir = engine.getSlideDirectory();

    public boolean isUrlEncode = engine.isUrlEncode();

    // Computed once by getBasePath, which reads skinVars and rootFolder, so this field must stay
    // below skinVars.
    public String basePath = getBasePath();

    // Exact, case-sensitive comparison with the engine's image-linking setting.
    public boolean linkOriginals = engine.getImageLinking().equals("LinkOriginals");
    public boolean copyOriginals = engine.isCopyOriginals();

    public boolean makeSlides = engine.isSlides();

    public String skinVersion = sp.getProperty("version", "0.0");
    public String skinName = sp.getProperty("title", "");
    // When the skin properties have no homePage, a page address built from skinName is used
    // instead.
    public String skinLink = sp.getProperty("homePage", "http://jalbum.net/skins/skin/" + skinName);

    // style must contain a dot; for example "dark.css" gives "dark", and a name with no dot makes
    // substring throw while the object is being built.
    public String styleName = style.substring(0,style.indexOf("."));

    // A random whole number from 0 to 999 as text, drawn again each time a Util is built.
    public String uniqueID = String.valueOf((int) Math.floor(Math.random()*1000));

    public String fotomotoAid = "&aid=YOUR_FOTOMOTO_AID";
    // Evaluated once during construction, so widgets switched on later in the run are not seen.
    public boolean hasWidgets = hasWidgets();

    // Widgets count only in the desktop frame, when the user is signed in, widget injection is on
    // and the root folder has a "widgets" property; the first active widget found returns true.
    private boolean hasWidgets() {
        if (!(window instanceof JAlbumFrame)) {
            return false;
        }
        AlbumObjectProperties props = rootFolder.getProperties();
        try {
            if (!SignInManager.getInstance().isSignedIn()
                    || !engine.isWidgetInjection()
                    || !props.containsKey("widgets")) {
                return false;
            }
            List<Widget> widgets = (List<Widget>) props.get("widgets");
             for(Widget widget : widgets){
                if (Boolean.TRUE.equals(widget.getActive())) {
                    return true;
                }
            }
        } catch (ExceptionInInitializerError e) {
            // If the sign-in machinery fails during its static initialization, the failure is
            // printed and treated as having no widgets.
            System.out.println("Exception in initializer error: " + e);
            return false;
        }
        return false;
    }

    public String locale;
    public String lang = Config.getConfig().getInterpretedLanguage();
    {
        // A blank interpreted language falls back to "en_US"; otherwise getLoc maps the code, and
        // it returns null for codes it does not list.
        locale = isEmpty(lang)?"en_US":getLoc(lang);
    }

    // For example, cols 4 and rows 3 give 12 images per page; rows 0 means a single page, so the
    // page division in getIndexName never changes page.
    public int imagesPerPage = (rows == 0) ? Integer.MAX_VALUE : (cols * rows);

    // With no uploadPath, the root folder's albumURL property is encoded and used. With an
    // uploadPath lacking a trailing slash, the encoded root folder name and a slash are appended,
    // so "gallery" with root "trip" gives "gallery/trip/". An uploadPath already ending in "/" is
    // returned unchanged.
    private String getBasePath() {
        String s = (String) skinVars.get("uploadPath");
        if (isEmpty(s)) {
            s = IO.urlEncode((String) rootFolder.getProperties().get("albumURL", ""));
        } else if (!s.endsWith("/")){
            s += "/" + IO.urlEncode(rootFolder.getName()) + "/";
        }
        return s;
    }

    // Either argument may be null; a stack trace goes to standard output together with the
    // message.
    public void log(String s, Throwable e) {
        if (s != null) {
            System.out.println(s);
        }
        if (e != null) {
            e.printStackTrace(System.out);
        }
    }

    // The debugVars skin variable holds the comma-separated names to print; nothing is printed
    // when it is missing.
    public void debug(AlbumObject ao) {
        String v = getString(skinVars.get("debugVars"));
        if (v != null) {
            debug(ao, v);
        }
    }

    // Each name is looked up with getObject, so object variables take priority over skin
    // variables; for example "title,comment" prints two lines under a header with the file name.
    public void debug(AlbumObject ao, String names) {
        if (isEmpty(names)) {
            return;
        }
        String[] ns = names.split(",");
        if (ns.length > 0) {
            System.out.println("\n------------------------------------------------------------------------------------ debug: " + getString(ao, "fileName"));
            for (String n: ns) {
                System.out.println(n + " = " + getString(getObject(ao, n)));
            }
        }
    }

    // Any object counts as empty when it is null or its text is only whitespace, so " " and an
    // empty StringBuilder are both empty.
    public boolean isEmpty(Object o) {
        return o == null || o.toString().trim().equals("");
    }

    // Only Boolean.TRUE gives true; the string "true" or any other object gives false.
    public boolean isTrue(Object o) {
        return o == null ? false : Boolean.TRUE.equals(o);
    }

    // This does the opposite of urlEncode: it encodes only when the engine does not, for places
    // where the engine's own encoding has not already been applied.
    public String urlEncodeFix(String s) {
        return isUrlEncode ? s : IO.urlEncode(s);
    }

    // Null passes through as null; the text is encoded only when the engine's URL encoding is on.
    public String urlEncode(String s) {
        return s == null ? null : isUrlEncode ? IO.urlEncode(s) : s;
    }

    // When encoding is off, single quotes get a backslash instead, so the name can sit inside a
    // single-quoted script string.
    public String urlEncodeSafe(String s) {
        return s == null ? null : isUrlEncode ? IO.urlEncode(s) : s.replaceAll("\\'", "\\\\'");
    }

    // Maps a source file name to the image format written for it: .gif becomes .png, and .tif,
    // .bmp, .mov, .avi and .mp4 become .jpg. The patterns are replaced wherever they occur in the
    // string.
    public String fixExtension(String s) {
        return s.replaceAll("\\.gif", ".png").replaceAll("\\.(tif|bmp|mov|avi|mp4)", ".jpg");
    }

    // With a dot after index 0, everything from the last dot is replaced by nx as given, so
    // ("a.gif", ".jpg") gives "a.jpg". Otherwise a dot and nx are appended, so ("README", "txt")
    // gives "README.txt". A name such as ".htaccess" counts as having no extension.
    public String replaceExt(String s, String nx) {
        int i = s.lastIndexOf(".");
        return (i > 0) ? s.substring(0, i) + nx : s + "." + nx;
    }

    // Returns the text after the last dot, or null when there is no dot past index 0; "photo.JPG"
    // gives "JPG" with its case kept.
    public String getExt(String s) {
        int i = s.lastIndexOf(".");
        return (i > 0) ? s.substring(i + 1) : null;
    }

    // The object's own variables are checked first, then the skin variables, so a per-object value
    // hides a skin setting of the same name.
    public Object getObject(AlbumObject ao, String name) {
        if (isEmpty(name)) {
            return null;
        }
        Scope vars = ao.getVars();
        Object o;
        if (((o = vars.get(name)) == null) &&
                ((o = skinVars.get(name)) == null)) {
            return null;
        }
        return o;
    }

    // The value is cast to String, so a non-string skin variable such as a Boolean throws
    // ClassCastException here.
    public String getUserVar(String name) {
        return (String) skinVars.get(name);
    }

    // Same cast rule as getUserVar, applied to the getObject lookup.
    public String getString(AlbumObject ao, String name) {
        return (String) getObject(ao, name);
    }

    private String getString(Object o) {
        return o == null ? null : o.toString();
    }

    // An Integer value is returned as it is; any other value is turned into text and parsed, so a
    // Long 5 or the text "5" gives 5. A value that does not parse, including a missing one (which
    // becomes the text "null"), is logged and gives -1.
    public Integer getInteger(AlbumObject ao, String name) {
        Object o;
        if ((o = getObject(ao, name)) instanceof Integer) {
            return (Integer) o;
        }
        String s = String.valueOf(getObject(ao, name));
        if ((s != null) && (!isEmpty(s))) {
            try {
                return Integer.valueOf(s);
            } catch (NumberFormatException e) {
                log("Number error", e);
            }
        }
        return -1;
    }

    // Same steps as getInteger, but for Long values, with -1L as the result when parsing fails.
    public Long getLong(AlbumObject ao, String name) {
        Object o;
        if ((o = getObject(ao, name)) instanceof Long) {
            return (Long) o;
        }
        String s = String.valueOf(getObject(ao, name));
        if ((s != null) && (!isEmpty(s))) {
            try {
                return Long.valueOf(s);
            } catch (NumberFormatException e) {
                log("Number error", e);
            }
        }
        return -1L;
    }

    // Same steps as getInteger, but for Float values, with 0f as the result when parsing fails;
    // any exception from parsing is caught.
    public Float getFloat(AlbumObject ao, String name) {
        Object o;
        if ((o = getObject(ao, name)) instanceof Float) {
            return (Float) o;
        }
        String s = String.valueOf(getObject(ao, name));
        if ((s != null) && (!isEmpty(s))) {
            try {
                return Float.valueOf(s);
            } catch (Exception e) {
                log("Number error", e);
            }
        }
        return 0f;
    }

    // Parses the object's text form; null and text that is not a number are logged and give 0f, so
    // the result is never null.
    public Float getFloat(Object o) {
        if (o instanceof Float) {
            return (Float) o;
        }
        try {
            return Float.valueOf(String.valueOf(o));
        } catch (Exception e) {
            log("Number error", e);
        }
        return 0f;
    }

    // Finds the pattern name="digits" without regard to case, so ("<img WIDTH=\"640\">", "width")
    // gives 640. attr is used as a regex fragment, and a missing or unparsable attribute gives 0.
    public int getAttrAsInt(String code, String attr) {
        Pattern p = Pattern.compile(attr + "\\=\"(\\d++)\"", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(code);
        if (m.find(1)) {
            try {
                return Integer.parseInt(m.group(1));
            } catch (NumberFormatException e) {
                log("Number error", e);
                return 0;
            }
        }
        return 0;
    }

    // The map must hold fileSize as a Long; any other type throws ClassCastException.
    public String getSizeAsString(Map vars) {
        return getSizeAsString(((Long) vars.get("fileSize")).longValue());
    }

    // A single static formatter shared by every Util instance; "0.00" always prints two decimals,
    // with the separator of the default locale.
    private static NumberFormat twoDec = new DecimalFormat("0.00");

    // The steps are 1024-based, and 1024*1024*1024 still fits in an int. For example, 1536 gives
    // 1.5, printed "1.50 kB"; 5,242,880 gives "5.00 MB"; 500 gives "500.00 B".
    public String getSizeAsString(long s) {
        double n;
        String p;
        if (s >= 1024 * 1024 * 1024) {
            n = (double) s / (1024 * 1024 * 1024);
            p = "GB";
        } else if (s >= 1024 * 1024) {
            n = (double) s / (1024 * 1024);
            p = "MB";
        } else if (s >= 1024) {
            n = (double) s / 1024;
            p = "kB";
        } else {
            n = s;
            p = "B";
        }
        return twoDec.format(n) + " " + p;
    }

    public String filterJunk(int s) {
        return Integer.toString(s);
    }

    // Blank text, the single letter "x" and texts starting with the listed software signatures
    // become "". Values starting with "Flash did not fire" are replaced by the localized noFlash
    // text, and any other value comes back trimmed.
    public String filterJunk(String s) {
        if (s == null) {
            return s;
        }
        s = s.trim();
        if ((s.length() == 0) ||
                (s.equals("x")) ||
                (s.startsWith("ACD Systems Digital Imaging")) ||
                (s.startsWith("LEAD Technologies")) ||
                (s.startsWith("AppleMark")) ||
                (s.startsWith("Intel(R) JPEG Library")) ||
                (s.startsWith("Created with The GIMP")) ||
                (s.startsWith("ASCII")) ||
                (s.startsWith("OLYMPUS DIGITAL CAMERA")) ||
                (s.startsWith("File written by Adobe Photoshop"))) {
            return "";
        }
        if (s.startsWith("Flash did not fire")) {
            return texts.getString("noFlash");
        }
        return s;
    }

    // Uses the 160-character default, the same limit that processTemplate and getSitemap check
    // before they call it.
    public String shorten(String s) {
        return shorten(s, 160);
    }

    // Tags are removed before cutting, so no tag is cut in half; a text that then fits is returned
    // uncut. The cut goes at the last space at or before max. If that space lies in the first
    // half, the cut is made at max instead. For example, max 160 with the last space at 70 cuts at
    // 160.
    public String shorten(String s, int max) {
        // Null gives "" rather than null, so callers can append the result directly.
        if (s == null) {
            return "";
        }
        if (s.length() > max) {
            int i;
            if (s.indexOf("<") >= 0) {
                s = stripHTML(s);
                if (s.length() <= max) {
                    return s;
                }
            }
            // lastIndexOf gives -1 when there is no space, which is below max/2, so such text is
            // also cut hard at max.
            if ((i = s.lastIndexOf(' ', max)) < (max / 2)) {
                i = max;
            }
            // The result may be up to max characters plus the "&hellip;" entity.
            return s.substring(0, i) + "&hellip;";
        }
        return s;
    }

    // Looks up the object's "meta" map and returns null when the key, the map or the value is
    // missing.
    public String getMeta(Scope vars, String key) {
        if ((key == null) || (vars == null)) {
            return null;
        }
        Map m = (Map) vars.get("meta");
        if (m == null) {
            return null;
        }
        Object o = m.get(key);
        // Tries the bare key first, then the "Xmp.", "Iptc." and "Windows XP " prefixed forms, and
        // takes the first one that is present.
        if ((o == null) &&
                ((o = m.get("Xmp." + key)) == null) &&
                ((o = m.get("Iptc." + key)) == null) &&
                ((o = m.get("Windows XP " + key)) == null)) {
            return null;
        }
        String v = o.toString();
        // Aperture keys are reformatted: "F2.8" or "2.8" both become "f/2.8", and this value skips
        // filterJunk.
        if ("F-Number".equals(key) || "FNumber".equals(key) || key.toLowerCase().startsWith("aperture")) {
            if (v.charAt(0) == 'F') {
                v = v.substring(1);
            }
            return "f/" + v;
        }
        return filterJunk(v);
    }

    // A blank name gives "" before the object's variables are touched.
    public String getVar(AlbumObject ao, String name) {
        if (isEmpty(name)) {
            return "";
        }
        return getVar(ao.getVars(), name);
    }

    // Every branch gives a non-null string, so template code can append the result without checks.
    public String getVar(Scope vars, String name) {
        if (isEmpty(name)) {
            return "";
        }
        String s;
        // A scope that holds a "folder" key is treated as a folder; folder values are printed as
        // they are, without junk filtering or metadata fallback.
        if (vars.containsKey("folder")) {
            if (name.equals("description")) {
                Object o;
                // The folder description is read from the scope's map through getMap() rather than
                // through vars.get.
                s = ((o = vars.getMap().get("description")) == null) ? "" : String.valueOf(o);
            } else {
                Object o;
                if ((o = vars.get(name)) != null) {
                    s = String.valueOf(o);
                } else {
            s = "";
                }
            }
        } else {
            if (name.equals("fileLabel")) {
                // fileLabel prefers fileTitle and otherwise uses label with underscores turned
                // into spaces, so "my_trip" gives "my trip"; with neither present the result is
                // null.
                if ((s = (String) vars.get("fileTitle")) == null) {
                    if ((s = (String) vars.get("label")) != null) {
                        s = s.replaceAll("_", " ");
                    }
                }
            } else if (name.equals("fileSize")) {
                // The fileSize variable must exist as a Long, otherwise this throws.
                s = getSizeAsString(((Long) vars.get("fileSize")).longValue());
            } else {
                Object o;
                if ((o = vars.get(name)) != null) {
                    // Other names use the object variable if one exists; otherwise getMeta
                    // searches the metadata, and a miss gives "".
                    s = filterJunk(String.valueOf(o));
                } else {
                    if ((s = getMeta(vars, name)) == null) {
                        s = "";
                    }
                }
            }
        }
        return s;
    }

    // A null image gives null instead of a 0 by 0 dimension.
    public Dimension getDim(BufferedImage bi) {
        return (bi == null) ? null : new Dimension(bi.getWidth(), bi.getHeight());
    }

    // A single number means a width only; height 0.
    public Dimension getDim(int i) {
        return new Dimension(i, 0);
    }

    // Whitespace is removed first, so " 800 x 600 " gives 800 by 600, "x600" gives 0 by 600 and
    // "800" gives 800 by 0. Null or blank input gives 0 by 0, and parts that are not numbers throw
    // NumberFormatException.
    public Dimension getDim(String s) {
        int x, y;
        if (s == null) {
            return new Dimension(0, 0);
        }
        s = s.replaceAll("\\s", "");
        if (s.length() == 0) {
            return new Dimension(0, 0);
        }
        int i = s.toLowerCase().indexOf("x");
        if (i > 0) { //Format "##x##"
            x = Integer.parseInt(s.substring(0, i));
            y = (i + 1 < s.length()) ? Integer.parseInt(s.substring(i + 1)) : 0;
        } else if (i == 0) { //Format "x##"
            x = 0;
            y = (s.length() > 1) ? Integer.parseInt(s.substring(1)) : 0;
        } else { //Format "##"
            x = Integer.parseInt(s);
            y = 0;
        }
        return new Dimension(x, y);
    }

    public String cleanup(int s) {
        return String.valueOf(s);
    }

    // The ampersand is replaced first; doing it later would turn the "&#39;" and "&#34;" just
    // added into "&#38;#39;". Each \r and each \n becomes its own "<br/>", so "\r\n" gives two.
    public String cleanup(String s) {
        if (s == null) {
            return "";
        }
        s = s.replaceAll("&", "&#38;").replaceAll("\'", "&#39;")
                .replaceAll("\"", "&#34;").replaceAll("(\n|\r)", "<br/>");
        return s;
    }

    public String stripHTML(int s) {
        return String.valueOf(s);
    }

    // Tags and line breaks become spaces before cleanup escapes the rest, so "<b>A&B</b>" gives
    // "A&#38;B" after trimming.
    public String stripHTML(String s) {
        if (s == null) {
            return "";
        }
        s = cleanup(s.replaceAll("\\<[^>]*>", " ").replaceAll("(\n|\r)", " "));
        return s.trim();
    }

    // Removes elements that are empty and whose closing tag matches the opening name, in one pass,
    // so "<p><b></b></p>" becomes "<p></p>" and is not removed further.
    public String stripEmptyHTML(String s) {
        if (s == null) {
            return "";
        }
        return s.replaceAll("\\<([A-Za-z0-9]+)[^>]*></\\1>", "").trim();
    }

    public String stripQuot(int s) {
        return String.valueOf(s);
    }

    // Like cleanup but leaves ampersands as they are, for text that may already hold entities.
    public String stripQuot(String s) {
        if (s == null) {
            return "";
        }
        s = s.replaceAll("\'", "&#39;")
                .replaceAll("\"", "&#34;").replaceAll("(\n|\r)", "<br/>");
        return s;
    }

    // Adds a backslash before each single quote for single-quoted script strings; null stays null.
    public String escQuot(String s) {
        return s == null ? null : s.replaceAll("\\'", "\\\\'");
    }

    public String stripQuotes(int s) {
        return String.valueOf(s);
    }

    // Turns single quotes into "&apos;" and drops line breaks entirely, as getTexts needs for its
    // single-quoted list items.
    public String stripQuotes(String s) {
        if (s == null) {
            return "";
        }
        s = s.replaceAll("\'", "&apos;").replaceAll("(\n|\r)", "");
        return s;
    }

    // Turns each \r and each \n into "<br/>" and leaves all other characters alone.
    public String stripLinebreak(String s) {
        if (s == null) {
            return "";
        }
        s = s.replaceAll("(\n|\r)", "<br/>");
        return s;
    }

    // "." stands for the root and becomes "". Otherwise encoded slashes are decoded and one
    // trailing slash is dropped, so "a%2Fb/" gives "a/b".
    public String cleanPath(String p) {
        if (p.equals(".")) {
            p = "";
        } else {
            p = p.replaceAll("%2F", "/");
            if (p.endsWith("/")) {
                p = p.substring(0, p.length() - 1);
            }
        }
        return p;
    }

    // Prepares search keywords for the single-quoted search data: tags and line breaks become
    // spaces, and both kinds of quote get a backslash.
    public String cleanItem(String s) {
        if (s == null) {
            return "";
        }
        s = s.replaceAll("\\<[^>]*>", " ").replaceAll("(\n|\r)", " ")
                .replaceAll("\'", "\\\\'")
                .replaceAll("\"", "\\\\\"");
        return s.trim();
    }

    // Light markup: *text* becomes bold, +text+ italic and _text_ underlined, and line breaks
    // become "<br>". A bracketed address becomes a link showing itself, and [label|address]
    // becomes a link with that label. The markers only match runs of word characters and spaces.
    public String formatPlainText(String s) {
        if (s == null) {
            return "";
        }
        return s
                .replaceAll("\\*([\\w\\s]+)\\*", "<strong>$1</strong>")
                .replaceAll("\\+([\\w\\s]+)\\+", "<em>$1</em>")
                .replaceAll("\\_([\\w\\s]+)\\_", "<u>$1</u>")
                .replaceAll("(\n|\r)", "<br>")
                .replaceAll("\\!(http\\:[\\w\\./\\-]+[png|gif|jpg])\\!", "<img src=\"$1\">")
                .replaceAll("\\[((?:http|https|ftp){1}\\:[\\w\\./\\-]+)\\]", "<a href=\"$1\">$1</a>")
                .replaceAll("\\[([^\\|]+)\\|((?:http|https|ftp){1}\\:[\\w\\./\\-]+)\\]", "<a href=\"$2\">$1</a>");
    }

    // Runs the engine's template processor; blank input gives "", and on failure the input is
    // logged and returned unprocessed.
    public String getProcessed(String s) {
        String s1 = "";
        if (!isEmpty(s)) {
            try {
                s1 = engine.processTemplate(s);
            } catch (Exception e) {
                log("Error processing string: " + s, e);
                return s;
            }
        }
        return s1;
    }

    // Gives "" when both positions fall on the same index page, so the link is only an anchor.
    // Otherwise it names the target's page: with 12 per page, target 30 is on page 3 and gives
    // indexPageName + "3" + pageExt, while a target below 12 gives indexName on page 1. Java
    // integer division turns -1 into page 0.
    private String getIndexName(int from, int to) {
        return ((from / imagesPerPage) == (to / imagesPerPage)) ? "" :
                indexPageName + ((to >= imagesPerPage) ? (to / imagesPerPage + 1) : "") + pageExt;
    }

    // Stores previousImageLink and nextImageLink in the variables of each included, visible child
    // that is not a folder or web page. Each link is the target's index page (or "") plus "#" and
    // its encoded file name. With loop set, the last item links on to the first and back. The
    // folder gets firstImageLink and lastImageLink.
    public void addImageLinks(AlbumObject folder, boolean loop) {
        int fi = Integer.MAX_VALUE;
        int pi = 0;
        int ci = 0;
        Map fvars = null;
        Map pvars = null;
        for (AlbumObject ao : folder.getChildren()) {
            // ci counts every included, visible child, folders and web pages too, so page numbers
            // match the thumbnail positions on the index pages.
            if (ao.isIncluded() && !ao.isHidden()) {
                Category cat = ao.getCategory();
                if ((cat != Category.folder) && (cat != Category.webPage)) {
                    Map vars = ao.getVars().getMap();
                    // The first linked item is remembered for the loop and for firstImageLink.
                    if (fvars == null) {
                        fvars = vars;
                        fi = ci;
                    }
                    // Each item is linked with the one before it, in both directions, in the same
                    // step.
                    if (pvars != null) {
                        vars.put("previousImageLink",
                                getIndexName(ci, pi) + "#" + urlEncode(pvars.get("fileName").toString()));
                        pvars.put("nextImageLink",
                                getIndexName(pi, ci) + "#" + urlEncode(vars.get("fileName").toString()));
                    }
                    pvars = vars;
                    pi = ci;
                }
                ci++;
            }
        }
        if ((fvars != null) && (pvars != null) && (ci > fi)) {
            if (loop) {
                pvars.put("nextImageLink",
                        getIndexName(pi, fi) + "#" + urlEncode(fvars.get("fileName").toString()));
                fvars.put("previousImageLink",
                        getIndexName(fi, pi) + "#" + urlEncode(pvars.get("fileName").toString()));
            }
            // getIndexName(-1, x) gives "" for a target on the first page and that page's file
            // name otherwise.
            Map vars = folder.getVars().getMap();
            vars.put("firstImageLink",
                    getIndexName(-1, fi) + "#" + urlEncode(fvars.get("fileName").toString()));
            vars.put("lastImageLink",
                    getIndexName(-1, pi) + "#" + urlEncode(pvars.get("fileName").toString()));
        }
    }

    // t may carry attributes; only its first word closes the element, so ("p class=\"x\"", "hi")
    // gives "<p class=\"x\">hi</p>". A blank tag or content gives "".
    public String wrap(String t, String s) {
        return (isEmpty(s) || isEmpty(t)) ? "" : "<" + t + ">" + s + "</" + t.split(" ")[0] + ">";
    }

    // Gives a leading space plus name="value", or "" when either part is blank; the value is
    // inserted without escaping.
    public String attr(String a, Object o) {
        return (isEmpty(o) || isEmpty(a)) ? "" : " " + a + "=\"" + o + "\"";
    }

    // A true flag gives a="true" through attr; false gives "".
    public String attrIf(String a, Boolean b) {
        return b ? attr(a, String.valueOf(b)) : "";
    }

    // Adds the "data-" prefix to the name; a blank value gives "".
    public String data(String n, Object o) {
        return (isEmpty(n) || isEmpty(o)) ? "" : attr("data-" + n, "" + o);
    }

    public String dataIf(String n, Boolean b) {
        return attrIf("data-" + n, b);
    }

    // Takes "#AARRGGBB" colours. Shorter values are returned as they are. Alpha FF drops to
    // "#RRGGBB", alpha 00 gives "transparent", and anything else gives rgba, for example
    // "#80FF0000" gives "rgba(255,0,0,0.5019607843137255)".
    public String getCssColor(String c) {
        if (c.length() < 8) {
            return c;
        }
        if (c.startsWith("#FF") || c.startsWith("#ff")) {
            return "#" + c.substring(3);
        }
        if (c.startsWith("#00")) {
            return "transparent";
        }
        return "rgba(" + Integer.parseInt(c.substring(3, 5), 16) + "," +
                Integer.parseInt(c.substring(5, 7), 16) + "," +
                Integer.parseInt(c.substring(7, 9), 16) + "," +
                ((float) Integer.parseInt(c.substring(1, 3), 16) / 255.0) + ")";
    }

    // For a "#AARRGGBB" value with partial alpha, two declarations are written: a plain hex colour
    // first, then an rgba one. A browser that ignores rgba keeps the first. Values not starting
    // with "#" or not longer than 7 characters are used as given.
    public String getBgColor(String c) {
        String bc = "background-color:";
        if (c.charAt(0) == '#' && c.length() > 7) {
            if (c.startsWith("#FF") || c.startsWith("#ff")) {

                return new StringBuilder()
                        .append(bc).append("#").append(c.substring(3)).append(";")
                        .toString();
            }
            if (c.startsWith("#00")) {
                return bc + "transparent;";
            }
            return new StringBuilder()
                    .append(bc).append("#").append(c.substring(3)).append("; ")
                    .append(bc).append("rgba(").append(Integer.parseInt(c.substring(3, 5), 16)).append(",")
                    .append(Integer.parseInt(c.substring(5, 7), 16)).append(",")
                    .append(Integer.parseInt(c.substring(7, 9), 16)).append(",")
                    .append((float) Integer.parseInt(c.substring(1, 3), 16) / 255.0).append(")").append(";")
                    .toString();
        } else {
            return bc + c + ";";
        }
    }

    // Walks included children and descends into subfolders; web pages are skipped. A file's time
    // comes from the "Date/Time Original" metadata, is 0 when that is absent or unparsable, and is
    // the file's last modification time only when the object has no variable scope. The largest
    // value is kept, and an empty folder gives 0.
    private long deepLastTaken(AlbumObject folder) throws IOException {
        long lastTaken = 0;
        for (AlbumObject ao : folder.getChildren()) {
            long lt;
            Category cat = ao.getCategory();
            if (ao.isIncluded() && (cat != Category.webPage)) {
                if (cat == Category.folder) {
                    lt = deepLastTaken(ao);
                } else {
                    Scope vars = ao.getVars();
                    if (vars != null) {
                        Map met;
                        String ds;
                        Date d;
                        if ((met = (Map)vars.get("meta")) != null &&
                            (ds = (String)met.get("Date/Time Original")) != null &&
                            (d = ImageInfoFormatter.parseExifDate(ds)) != null) {
                            lt = d.getTime();
                        } else {
                            lt = 0;
                        }
                    } else {
                        lt = ao.getLastModified();
                    }
                }
                if (lt > lastTaken) {
                    lastTaken = lt;
                }
            }
        }
        return lastTaken;
    }

    //Returns last media dateTaken of folder in days
    public int folderDateTakenDays(AlbumObject folder) {
        // The 86,400,000 milliseconds per day turn the time into whole days since the epoch, so
        // dates can be compared by day; an IO error gives 0.
        long lt;
        try {
            lt = deepLastTaken(folder);
        } catch (IOException e) {
            log("IO Error:", e);
            return 0;
        }
        return (int)(lt / (24 * 3600 * 1000));
    }

    //Returns dateTaken of file in days
    public long fileDateTakenDays(AlbumObject ao) {
        // With "Date/Time Original" present, an unparsable date counts as 0. Only a missing
        // metadata map or tag falls back to the file's last modification time.
        Map met = (Map)ao.getVars().get("meta");
        long m;
        String s;
        if (met != null &&
                (s = (String)met.get("Date/Time Original")) != null) {
            Date d = ImageInfoFormatter.parseExifDate(s);
            m = (d == null) ? 0 : d.getTime();
        } else {
            m = ao.getLastModified();
        }
        return (int)(m / (24 * 3600 * 1000));
    }

    // Same walk as deepLastTaken but using each file's last modification time; web pages and
    // excluded objects are ignored.
    public long deepLastModifiedObject(AlbumObject folder)
            throws IOException {
        long lastModified = 0;

        for (AlbumObject ao : folder.getChildren()) {
            long lm;
            Category cat = ao.getCategory();
            if (ao.isIncluded() && (cat != Category.webPage)) {
                if (cat == Category.folder) {
                    lm = deepLastModifiedObject(ao);
                } else {
                    lm = ao.getLastModified();
                }
                if (lm > lastModified) {
                    lastModified = lm;
                }
            }
        }
        return lastModified;
    }

    // An IO error while walking is logged and gives 0, the same as an empty folder.
    public long folderModified(AlbumObject folder) {
        try {
            return deepLastModifiedObject(folder);
        } catch (IOException e) {
            log("IO Error:", e);
        }
        return 0;
    }

    public String folderModifiedString(AlbumObject folder) {
        FormattedDate lastMod = new FormattedDate(folderModified(folder), dateFormat);
        return lastMod.toString();
    }

    //Returns last media modification of folder in days (for comparison)
    public long folderModifiedDays(AlbumObject folder) {
        // Whole days since the epoch, for day-level comparison with fileModifiedDays.
        return (int)(folderModified(folder) / (24 * 3600 * 1000));
    }

    //Returns file modification of file in days (for comparison)
    public long fileModifiedDays(AlbumObject ao) {
        return (int)(ao.getLastModified() / (24 * 3600 * 1000));
    }

    // A missing text key gives the key itself, so callers always get something to show.
    public String getText(String name) {
        try {
            return texts.getString(name);
        } catch (MissingResourceException e) {
            return name;
        }
    }

    // Returns the first included, visible child that is not a folder, or null when there is none
    // or folder is null.
    public AlbumObject getFirstImage(AlbumObject folder) {
        if (folder != null) {
            for (AlbumObject ao : folder.getChildren()) {
                if (!ao.isFolder() && ao.isIncluded() && !ao.isHidden()) {
                    return ao;
                }
            }
        }
        return null;
    }

    // Walks the parent's included, visible subfolders in order and returns the one just before
    // folder; the first folder and the root give null.
    public AlbumObject getPreviousFolder(AlbumObject folder) {
        if (folder != null) {
            AlbumObject parent = folder.getParent(),
                    prev = null;
            if(parent != null) {
                for (AlbumObject ao : parent.getChildren()) {
                    if (ao.isFolder() && ao.isIncluded() && !ao.isHidden()) {
                        if (ao == folder) {
                            return prev;
                        }
                        prev = ao;
                    }
                }
            }
        }
        return null;
    }

    // Sets a flag at folder and returns the next included, visible subfolder after it; the last
    // folder and the root give null.
    public AlbumObject getNextFolder(AlbumObject folder) {
        if (folder != null) {
            AlbumObject parent = folder.getParent();
            boolean found = false;
            if(parent != null) {
                for (AlbumObject ao : parent.getChildren()) {
                    if (ao.isFolder() && ao.isIncluded() && !ao.isHidden()) {
                        if (found) {
                                return ao;
                        }
                        if (ao == folder) {
                            found = true;
                        }
                    }
                }
            }
        }
        return null;
    }

    // Builds a script object body such as close:'text',home:'text' from the localized texts,
    // escaped with cleanup, and removes the final comma. Blank texts are left out.
    public String getTexts(String[] names) {
        StringBuilder sb = new StringBuilder(1024);
        String s;

        if (names.length==0) {
            return "";
        }
        for (String n : names) {
            s = cleanup(getText(n)); //getText falls back to the key itself if the text is missing
            if (!isEmpty(s)) {
                sb.append(n).append(":'").append(s).append("',");
            }
        }
        sb.setLength(sb.length()-1);
        return sb.toString();
    }

    // Looks up each name under prefix plus "." and writes only the quoted texts, such as
    // 'one','two', with quotes turned into entities by stripQuotes.
    public String getTexts(String[] names, String prefix) {
        StringBuilder sb = new StringBuilder(1024);
        String s;

        if (names.length==0) {
            return "";
        }
        for (String n : names) {
            s = getText(prefix + "." + n);
            if (!isEmpty(s)) {
                sb.append("'").append(stripQuotes(s)).append("',");
            }
        }
        sb.setLength(sb.length()-1);
        return sb.toString();
    }

    public String getCounts(AlbumObject ao) {
        return getCounts(ao, false);
    }

    // Lists non-zero counts for images, audio, video and other files, each number followed
    // directly by its singular or plural text. Any exception from counting is logged and gives "".
    public String getCounts(AlbumObject ao, boolean recursive) {
        StringBuilder sb = new StringBuilder(256);
            int i;
        CategoryCounters count;
        try {
            count = JAlbumUtilities.countCategories(ao, recursive);
        } catch (Exception e) {
            log("Circular folder reference error:", e);
            return "";
        }
            sb.append("<ul>");
            if ((i=count.getCount(Category.image))>0) {
                sb.append("<li>").append(i).append(getText((i>1)?"images":"image")).append("</li>");
            }
            if ((i=count.getCount(Category.audio))>0) {
                sb.append("<li>").append(i).append(getText((i>1)?"audios":"audio")).append("</li>");
            }
            if ((i=count.getCount(Category.video))>0) {
                sb.append("<li>").append(i).append(getText((i>1)?"videos":"video")).append("</li>");
            }
            if ((i=count.getCount(Category.other))>0) {
                sb.append("<li>").append(i).append(getText((i>1)?"others":"other")).append("</li>");
            }
            sb.append("</ul>");
        // "<ul></ul>" is exactly 9 characters, so a list with no items gives "".
        return (sb.length()>9) ? sb.toString() : "";
    }

    // Page 1, and anything below 2, uses indexName; page 3 gives indexPageName + "3" + pageExt.
    private String getIndexPageName(int i) {
        if (i<2) {
            return indexName;
        }
        return indexPageName + i + pageExt;
    }

    // Pages are 1-based. For curr 1 and max 3 the back arrow is disabled, page 1 is active with
    // "#", pages 2 and 3 link to their index pages, and the forward arrow links to page 2.
    public String getIndexPagination(int curr, int max) {
        StringBuilder sb = new StringBuilder(512);
        sb.append("<ul class=\"pagination\">");
        if (curr==1) {
            sb.append("<li class=\"disabled\"><a href=\"#\">&laquo;</a></li>");
        } else {
            sb.append("<li><a href=\"").append(getIndexPageName(curr-1)).append("\">&laquo;</a></li>");
        }
        for (int i=1; i<=max; i++) {
            if (i==curr) {
                sb.append("<li class=\"active\"><a href=\"#\">").append(i).append("</a></li>");
            } else {
                sb.append("<li><a href=\"").append(getIndexPageName(i)).append("\">").append(i).append("</a></li>");
            }
        }
        if (curr==max) {
            sb.append("<li class=\"disabled\"><a href=\"#\">&raquo;</a></li>");
        } else {
            sb.append("<li><a href=\"").append(getIndexPageName(curr+1)).append("\">&raquo;</a></li>");
        }
        return sb.toString();
    }

    // Splits on degree signs, quotes and spaces into at most four parts. It then adds minutes/60
    // and seconds/3600 to the degrees. For example "48°51'30\"" gives 48 + 3090/3600, printed
    // "48.85833". The format shows between 2 and 5 decimals with a dot, and null or unparsable
    // parts give null.
    private String formatGps(String coord) {
        if (coord == null) {
            return null;
        }
        String[] s = coord.split("[\u00b0\'\" ]", 4);
        if (s == null || s.length < 1) {
            return null;
        }
        double degrees;
        float minutes = 0.0f;
        float seconds = 0.0f;
        try {
            degrees = Double.parseDouble(s[0]);
            if (s.length > 1) {
                minutes = Float.parseFloat(s[1]);
            }
            if (s.length > 2) {
                seconds = Float.parseFloat(s[2]);
            }
        } catch (NumberFormatException e) {
            log("Number format error \"" + coord + "\"", e);
            return null;
        }
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        df.setDecimalSeparatorAlwaysShown(false);
        df.setMaximumFractionDigits(5);
        return df.format(degrees+(minutes*60+seconds)/3600).replace(',','.');
    }
    /*
     * In case of error, returns ""
     */
    public String getLocation(AlbumObject ao) {
        // The order is: a "location" variable already in "lat,lon" number form, then a non-blank
        // "gpsLocation" variable, then the GPS latitude and longitude metadata.
        String loc;
        Map met;
        Scope vars = ao.getVars();
        if (vars == null) {
            return "";
        }
        if (!isEmpty(loc = (String)vars.get("location"))) {
            if (loc.matches("([-\\d.]+),\\s*([-\\d.]+)")) {
                return loc;
            }
        }
        if ((loc = (String)vars.get("gpsLocation")) != null &&
                !isEmpty(loc)) {
            return loc;
        }
        String lat;
        String lon;
        if ((met = (Map)vars.get("meta")) != null &&
                (lat = formatGps((String)met.get("GPS.GPS Latitude"))) != null &&
                (lon = formatGps((String)met.get("GPS.GPS Longitude"))) != null) {
            String latr = (String)met.get("GPS.GPS Latitude Ref");
            String lonr = (String)met.get("GPS.GPS Longitude Ref");
            // A value is negated for the south or west reference by prefixing "-" and then
            // removing "--", so a value that was already negative comes out positive.
            if ((latr != null) && (latr.equals("S")))
                lat = ("-" + lat).replaceAll("--", "");
            if ((lonr != null) && (lonr.equals("W")))
                lon = ("-" + lon).replaceAll("--", "");
            return lat + "," + lon;
        }
        return "";
    }

    // Uses the same location and metadata sources as getLocation, but checks the "gpsLatitude"
    // variable rather than "gpsLocation", and only tests for presence.
    public Boolean checkLocation(AlbumObject ao) {
        String loc;
        Map met;
        Scope vars = ao.getVars();
        if (vars == null) {
            return false;
        }
        if (!isEmpty(loc = (String)vars.get("location"))) {
            if (loc.matches("([-\\d.]+),\\s*([-\\d.]+)")) {
                return true;
            }
        }
        if (vars.get("gpsLatitude") != null) {
            return true;
        }
        if ((met = (Map)vars.get("meta")) != null &&
                met.get("GPS.GPS Latitude") != null) {
            return true;
        }
        return false;
    }

    // Maps one makernote tag name to the text key "lens" so that getPhotoData can find a label for
    // it.
    private String remapKey(String s) { return s
                .replace("Canon Makernote.Unknown tag (0x0095)", "lens");
    }

    // With no photoDataTemplate set, no metadata line is built.
    public String getPhotoData(AlbumObject ao) {
        return isEmpty(photoDataTemplate) ? "" : getPhotoData(ao, photoDataTemplate);
    }

    // Entries are separated by "," or ";", and each may list alternatives joined by "|"; the first
    // key with a non-blank value wins and ends that entry. For example "model|Camera Model; #iso;
    // FNumber" tries two model keys, skips the commented "#iso" and formats the f-number through
    // getMeta.
    public String getPhotoData(AlbumObject ao, String templ) {
        StringBuilder sb = new StringBuilder(1024);
        Scope vars = ao.getVars();
        String[] lines = templ.split("[,;]");
        for (String s : lines) {
            String[] keys = s.split("\\|");
            String val;
            for (String key : keys) {
                key = key.trim();
                if (key.length() != 0 && key.charAt(0) != '#') {
                    Object o = vars.get(key);
                    if (((o != null) && (!isEmpty(val = getString(o))))
                            || (((val = getMeta(vars, key)) != null) && (val.length() > 0))) {
                        // A resolution of " x " means both sizes are missing, so that key is
                        // passed over and the next alternative is tried.
                        if (key.equals("resolution") && (val.equals(" x "))) {
                            continue;
                        }
                        if (val.equals("Flash did not fire, auto")) {
                            val = "No";
                        }
                        if (showMetaLabel) {
                            // getText falls back to the key itself, so the label shows the raw key
                            // when no localized text exists.
                            String lbl = getText(remapKey(key));
                            sb.append("<b>").append(isEmpty(lbl) ? key : lbl).append("</b> ").append(val);
                        } else {
                            sb.append(val);
                        }
                        sb.append(photoDataSep);
                        break;
                    }
                }
            }
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - photoDataSep.length());
        }
        return sb.toString();
    }

    // The image number comes from the "imageNum" variable, and is -1 when it is missing or not a
    // number.
    public String processTemplate(AlbumObject ao, String templ, boolean shorten) {
        return processTemplate(ao, templ, getInteger(ao, "imageNum").intValue(), shorten);
    }

    public String processTemplate(AlbumObject ao, String templ, int num) {
        return processTemplate(ao, templ, num, false);
    }

    public String processTemplate(AlbumObject ao, String templ) {
        return processTemplate(ao, templ, getInteger(ao, "imageNum").intValue(), false);
    }

    // Copies literal text and replaces each $name or ${name}. A bare name runs over letters,
    // digits, ".", "-" and "_", so "$title - ${fileLabel}!" fills in both variables and keeps " -
    // " and "!". A "$" at the very end is dropped. A "$" followed by any other character gives an
    // empty name and an empty value. A "{" with no closing "}" takes the rest of the template as
    // the name.
    public String processTemplate(AlbumObject ao, String templ, int num, boolean shorten) {
        if (isEmpty(templ))
            return "";
        StringBuilder sb = new StringBuilder(1024);
        int from;
        int to = 0;
        int len = templ.length();
        int i;
        do {
            i = templ.indexOf('$', to);
            if (i < 0) {
                sb.append(templ.substring(to));
            } else {
                sb.append(templ.substring(to, i));
                if ((from = i + 1) < len) {
                    String k;
                    if (templ.charAt(from) != '{') {
                        for (to = from; to < len; to++) {
                            char c = templ.charAt(to);
                            if (!Character.isLetterOrDigit(c) && (c != '.') &&  (c != '-') &&  (c != '_')) {
                                break;
                            }
                        }
                        k = templ.substring(from, to);
                    } else {
                        if ((to = templ.indexOf('}', from)) == -1) {
                            to = len;
                        }
                        k = templ.substring(from + 1, to);
                        to++;
                    }
                    String v;
                    // imageNum is taken from the num argument, not looked up.
                    if (k.equals("imageNum")) {
                        v = String.valueOf(num);
                    } else {
                        v = getVar(ao, k);
                        // Only comment and description values longer than 160 characters are
                        // stripped of tags and shortened, and only when shorten is set.
                        if (shorten && (k.equals("comment") || k.equals("description")) &&
                                (v.length() > 160)) {
                            v = shorten(stripHTML(v));
                        }
                    }
                    sb.append(v);
                } else {
                    to = from;
                }
            }
        }
        while ((i >= 0) && (to < len));
        // Variables that came out empty can leave elements such as "<span></span>"; these are
        // removed before the result is trimmed.
        return stripEmptyHTML(sb.toString()).trim();
    }

    // With no template set, the raw comment variable is returned, unescaped and possibly null.
    public String getThumbCaption(AlbumObject ao) {
        if (isEmpty(thumbCaptionTemplate)) {
            Scope vars = ao.getVars();
            return (String) vars.get("comment");
        }
        return processTemplate(ao, thumbCaptionTemplate);
    }

    // Same fallback as getThumbCaption, using the image caption template.
    public String getCaption(AlbumObject ao) {
        if (isEmpty(imgCaptionTemplate)) {
            Scope vars = ao.getVars();
            return (String) vars.get("comment");
        }
        return processTemplate(ao, imgCaptionTemplate);
    }

    // A blank value or "-" means no shop options; otherwise line breaks become "::" and the text
    // is escaped with cleanup for use in an attribute.
    public String getShop(AlbumObject ao) {
        if (!shopValid) return "";
        String so;
        Scope vars = ao.getVars();
        return (isEmpty(so = (String) vars.get("shopOptions")) || so.equals("-")) ? "" : cleanup(so.replaceAll("\\n", "::"));
    }

    // Returns the mostphotosImageId property as text, or "" when it is not set.
    public String getMostphotosId(AlbumObject ao) {
        Object id = ao.getProperties().get("mostphotosImageId");
        return (id==null) ? "" : id.toString();
    }

    // The result is the current page's outputDirectory relative to rootOutputDirectory, read
    // through get().
    public String getRelPath(AlbumObject folder) {
        String relPath = "";
        // Pages at level 0 get ""; deeper pages get the page folder's path from the root output
        // directory, ending in "/".
        if (((Integer) get("level")) > 0) {
            File outDir = (File) get("outputDirectory");
            relPath = IO.relativePath(outDir, rootOutputDirectory);
            if ((relPath != null) && (!relPath.equals("./"))) {
                relPath += "/";
            } else
                relPath = "";
        }
        return relPath;
    }

    // The rootPath variable "." means the page is at the root and gives ""; any other value gets a
    // trailing "/", such as "../../".
    public String getRootPath() {
        String rp = (String) get("rootPath");
        if (rp.equals(".")) {
            rp = "";
        } else {
            rp += "/";
        }
        return rp;
    }

    // basePath plus the page folder's relative path, URL-encoded only when the engine encodes
    // URLs.
    public String getFolderPath(AlbumObject folder) {
        return urlEncode(basePath + getRelPath(folder));
    }

    // Also written into the search data by startSearch, so script code can find each folder's
    // thumbnail.
    public String folderThumbFileName = "folderthumb.jpg";
    public String folderThumbSize = "300x300";

    // Same as the full version with blur turned off.
    public boolean copyFolderImages(AlbumObject folder, 
                                    String folderImageFileName, 
                                    String folderImageSize, 
                                    String folderThumbFileName, 
                                    String folderThumbSize) {
        return copyFolderImages(folder, folderImageFileName, folderImageSize, folderThumbFileName, folderThumbSize, false);
    }

    // Writes a cropped folder image and folder thumbnail, made from the folder's representing
    // object, into the page's output directory. It returns false when the representing object, a
    // name or a size is missing or has a zero width or height, or when no source picture can be
    // found. It returns true once the files are current, even when saving fails.
    public boolean copyFolderImages(AlbumObject folder, 
                                   String folderImageFileName, 
                                   String folderImageSize, 
                                   String folderThumbFileName, 
                                   String folderThumbSize,
                                   boolean blur) {
        AlbumObject rep = folder.getRepresentingAlbumObject(true);
        Dimension di, dt;
        if ((rep == null) || 
            isEmpty(folderImageSize) || isEmpty(folderThumbSize) || 
            isEmpty(folderImageFileName) || isEmpty(folderThumbFileName) ||
            (di = getDim(folderImageSize)) == null || (dt = getDim(folderThumbSize)) == null ||
            (di.width == 0) || (di.height == 0) ||
            (dt.width == 0) || (dt.height == 0)) {
            return false;
        }
        File outDir = (File)get("outputDirectory");
        File src = null;
        File dsti = new File(outDir, folderImageFileName);
        File dstt = new File(outDir, folderThumbFileName);
        AlbumObjectProperties props = folder.getProperties();
        AlbumImage ai = null;
        String s;
        Boolean b;
        String folderImagePath = rep.getPathFromRoot();

        // The images are rebuilt only when a file is missing, the source is newer than the folder
        // image, or the source path, either size or the blur setting differ from those saved in
        // the folder's properties after the last build.
        if (!dsti.exists() || !dstt.exists() || 
                rep.getLastModified() > dsti.lastModified() || // Representing album image changed
                ((s = (String)props.get("lastFolderImagePath")) == null || !s.equals(folderImagePath)) || // Image selection changed
                ((s = (String)props.get("lastFolderImageSize")) == null || !s.equals(folderImageSize)) || //Folder image size changed
                ((s = (String)props.get("lastFolderThumbSize")) == null || !s.equals(folderThumbSize)) || //Folder thumb size changed
                ((b = (Boolean) props.get("lastFolderImageBlur")) == null || (blur != b.booleanValue()))) { //Check if blur has changed
            try {
                // Creating an AlbumImage fails with IOException for objects that are not images.
                // In that case a poster from the skin's res folder is used for audio and video,
                // and the file's icon for anything else.
                ai = new AlbumImage(rep);
            } catch (IOException e) {
                //Fallback for an audio video check if we can find an icon anyway
                Category cat = rep.getCategory();
                if (cat == Category.audio) {
                    src = new File(skinDirectory, "res/audio.poster.jpg");
                } else if (cat == Category.video) {
                    src = new File(skinDirectory, "res/video.poster.jpg");
                }
                if (src == null) {
                    src = FileFilters.getIconFor(rep.getFile());
                }
                if (src == null) {
                    return false;
                }
                try {
                    ai = new AlbumImage(src, engine);
                } catch (IOException ex) {
                    log("Fail to create folder image", ex);
                }
            }
            if (ai == null) {
                return false;
            }
            // d1 is the source size before scaling; both outputs compare its aspect ratio with
            // their target's.
            Dimension d1 = getDim(ai.getImage());

            AlbumImage a = ai.applyFilters(1);
            // Scales to cover, not to fit: a source wider than the target is fitted to the target
            // height with unlimited width, otherwise to the width. A 4000x3000 source for a
            // 1200x400 target is narrower (1.33 against 3.0), so it becomes 1200x900 before the
            // crop.
            if ((float)d1.width / (float)d1.height > (float)di.width / (float)di.height) {
                a = a.scaleToFit(new Dimension(Integer.MAX_VALUE, di.height));
            } else {
                a = a.scaleToFit(new Dimension(di.width, Integer.MAX_VALUE));
            }
            CropFilter cf = new CropFilter();
            cf.setBounds(di);
            // The crop keeps more of the top: the spare height is split so about 38.2% of it is
            // removed above and the rest below.
            cf.setYWeight(0.382f);
            a = a.applyFilter(cf);
            // Blur is applied only to the large folder image, never to the thumbnail.
            if (blur) {
                BlurFilter bf = new BlurFilter();
                bf.setRadius(80);
                a = a.applyFilter(bf);
            }
            a = a.applyFilters(2);
            try {
                a.saveImage(dsti);
            } catch (IOException e) {
                log("Can't save folder image file", e);
            }

            // The thumbnail starts again from the unscaled source with the first filter stage, so
            // it is not made from the already cropped folder image.
            a = ai.applyFilters(1);
            if ((float)d1.width / (float)d1.height > (float)dt.width / (float)dt.height) {
                a = a.scaleToFit(new Dimension(Integer.MAX_VALUE, dt.height));
            } else {
                a = a.scaleToFit(new Dimension(dt.width, Integer.MAX_VALUE));
            }
            cf = new CropFilter();
            cf.setBounds(dt);
            cf.setYWeight(0.382f);
            a = a.applyFilter(cf);
            a = a.applyFilters(2);
            try {
                a.saveImage(dstt);
            } catch (IOException e) {
                log("Can't save folder thumb file", e);
            }

            // The settings used are saved with the folder so that the check above can skip the
            // work on the next run.
            props.put("lastFolderImagePath", folderImagePath);
            props.put("lastFolderImageSize", folderImageSize);
            props.put("lastFolderThumbSize", folderThumbSize);
            props.put("lastFolderImageBlur", blur);
            props.save(true);
        }
        return true;
    }

    // An empty separator, so breadcrumb links follow one another with no text between them.
    private String defPathSep = "";

    // Recurses up to the root before adding this folder, so links run from root down to folder.
    // Each level up adds another "../" to the prefix. From a page two levels deep, starting at its
    // parent with "../", the root link gets "../../" and the parent link "../". An empty title
    // falls back to the folder name.
    public String getBreadcrumbPath(AlbumObject folder, String prefix, String pathSep) {

        StringBuilder sb = new StringBuilder();

        if (folder == null) {
            return "";
        }

        sb.append(getBreadcrumbPath(folder.getParent(), prefix + "../", pathSep));

        String title = folder.getTitle();
        if ("".equals(title)) {
            title = folder.getName();
        }

        if ((pathSep.length() > 0) && (sb.length() > 0)) {
            sb.append(pathSep);
        }

        sb.append("<a href=\"").append(prefix).append(indexName).append("\">").append(title).append("</a>");
        return sb.toString();
    }

    // Pages at level 0 get ""; deeper pages list the ancestors starting from the parent folder.
    public String getBreadcrumbPath(AlbumObject folder) {
        return ((Integer) get("level")) > 0 ? getBreadcrumbPath(folder.getParent(), "../", defPathSep) : "";
    }

    // Same result as the one-argument getBreadcrumbPath.
    public String getIndexBreadcrumb(AlbumObject folder) {
        return (((Integer) get("level")) > 0) ? getBreadcrumbPath(folder.getParent(), "../", defPathSep) : "";
    }

    // Includes folder itself, reached with "../" as from a page one directory below it.
    public String getSlideBreadcrumb(AlbumObject folder) {
        return (folder == null) ? "" : getBreadcrumbPath(folder, "../", defPathSep);
    }

    // Includes folder itself, linked with no prefix, as from a page in that folder.
    public String getPageBreadcrumb(AlbumObject folder) {
        return (folder == null) ? "" : getBreadcrumbPath(folder, "", defPathSep);
    }

    // Reads the playlist skin variable; when it is blank nothing is copied.
    public String copyBackgroundAudio() {
        String pl;
        return isEmpty(pl = (String) skinVars.get("playlist")) ? "" : copyBackgroundAudio(pl);
    }

    // The playlist holds file paths separated by tabs. Each file that exists is copied into
    // resDirectory, and the URL-encoded names are joined with "::". Failed copies are logged and
    // left out of the result.
    public String copyBackgroundAudio(String pl) {

        StringBuilder sb = new StringBuilder();
        if (isEmpty(pl)) {
            return "";
        }
        String[] list = pl.split("\t");

        for (String f : list) {
            File src = new File(f);
            if (src.exists() && resDirectory.exists()) {
                try {
                    IO.copyFile(src, resDirectory);
                    sb.append(sb.length() > 0 ? "::" : "").append(urlEncode(src.getName()));
                } catch (IOException e) {
                    log("Error copying background audio file(s):", e);
                }
            }
        }

        return sb.toString();
    }

    // Copies one file into resDirectory and returns its encoded name; a blank name, a missing file
    // or a copy error gives "".
    public String copyImage(String name) {
        if (isEmpty(name)) {
            return "";
        }
        File src = new File(name);

        if (src.exists() && resDirectory.exists()) {
            try {
                IO.copyFile(src, resDirectory);
                return urlEncode(src.getName());
            } catch (IOException e) {
                log("Error copying image:", e);
                return "";
            }
        }
        return "";
    }

    // Copies only when both directories already exist; errors are logged, not thrown.
    public void copyDirectory(File src, File dst) {
        if (src.exists() && dst.exists()) {
            try {
                IO.copyDirectoryContent(src, dst, true);
            } catch (IOException e) {
                log("Error copying directory:", e);
            }
        }
    }

    //XOR-ed bytes are encoded 5 bits per output character
    private int[] xSalt = { 0, 0, 0, 0, 0, 0, 0, 0 };

    // Builds a byte list with a 4-byte header, the total length sl and the sum of the character
    // codes, each stored low byte first, followed by the characters. Each value is XOR-ed with
    // xSalt, repeating every 8 bytes. The bits are then read 5 at a time and written as "0"-"9"
    // for 0 to 9 and "A"-"V" for 10 to 31. For "ab", sl is 6 and the output has (48+4)/5 = 10
    // characters.
    public String xEncrypt(String s) {
        int sl = s.length() + 4;
        int cl = (sl * 8 + 4) / 5;
        int[] src = new int[sl];
        int v = 0, i, j, k;
        String c = "";
        s += " ";
        for (i = 0; i < sl - 4; i++) {
            src[i + 4] = s.charAt(i);
            v += s.charAt(i);
        }
        src[0] = sl & 0xFF;
        src[1] = (sl >> 8) & 0xFF;
        src[2] = v & 0xFF;
        src[3] = (v >> 8) & 0xFF;
        for (i = 0; i < sl; i++) {
            src[i] ^= xSalt[i%8];
        }
        for (i=0, j=0; i<cl; i++, j+=5) {
            k = j/8;
            v = src[k] << 8;
            if (k < sl-1) v += src[k+1];
            // A 16-bit window over two neighbouring bytes is shifted right by 11 minus the bit
            // offset, so exactly the 5 bits starting at bit j end up at the bottom.
            v = (v >> (11 - j%8)) & 0x1F;
            c += (char)(v + (v>0x09 ? 0x37 : 0x30));
        }
        return c;
    }

    // Reads a 32-character serial from chameleonSerial, or from turtleSerial when that is blank;
    // shorter input gives "". Each character becomes a 5-bit value, and the 160 bits are packed
    // into 20 bytes, which are XOR-ed with x. The first 18 bytes must sum to byte 18 plus 256
    // times byte 19; if they do, the first 14 characters are returned, otherwise "".
    private String chSer() {

        final int codeLength = 32;

        final int sLength = 20;
        final int[] x = { 0, 0, 0, 0, 0, 0, 0, 0 };
        int[] src = new int[sLength];
        int v = 0, i, j, k;
        String r = "";

        String s = getUserVar("chameleonSerial");
        if (isEmpty(s)) {
            s = getUserVar("turtleSerial");
        }

        if (isEmpty(s) || (s.length() < codeLength)) {
            return "";
        }
        for (i = 0, j = 0; i < codeLength; i++, j += 5) {
            if ((v = s.charAt(i) - 48) > 9) {
                v -= 8;
            }
            // Each 5-bit value is shifted to its bit position inside a 16-bit window, then its
            // high and low halves are OR-ed into two neighbouring bytes.
            v <<= 11 - j%8;
            k = j/8;
            if (k < sLength) {
                src[k] |= v >> 8;
                if (++k < sLength) {
                    src[k] |= v & 0xFF;
                }
            }
        }
        for (i = 0; i < sLength; i++) {
            src[i] ^= x[i%8];
        }
        for (i = 0, v = 0; i < sLength - 2; i++) {
            r += (char)src[i];
            v += src[i];
        }
        if (v == (src[sLength - 2] % 256) + (src[sLength - 1] * 256)) {
            return r.substring(0, 14);
        }
        return "";
    }

    // Computed during construction; license and excludeCredits below read it, so it must stay
    // above them.
    private String wmk = chSer().trim();

    // A code from the license manager takes priority; without one, the serial from chSer is used,
    // which may be "".
    private String getLicense() {
        String s;
        if ((licenseManager != null) &&
                ((s = licenseManager.getLicenseCode()) != null)) {
            return s;
        }
        return wmk;
    }

    public String license = getLicense();
    // Credits are left out when the engine excludes backlinks or when chSer accepted a serial.
    public boolean excludeCredits = engine.isExcludeBacklinks() || wmk.length() > 0;
    // Comma bookkeeping for the search writer: pages written so far, and items written on the
    // current page.
    private int searchPageCount = 0;
    private int searchItemCount = 0;
    private Writer searchStream;
    private String searchSep = "-!-";

    // Opens a UTF-8 writer and writes a Search settings object followed by the opening of the
    // Search.data array. Any IO error is logged and gives null. The extension is written without
    // its leading dot, so ".html" becomes "html".
    public Writer startSearch(File f) {
        if (f == null) {
            return null;
        }
        try {
            searchStream = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF8"));
            searchStream.write("Search={");
            searchStream.write("\r\n\tsep:\'" + searchSep + "\',");
            searchStream.write("\r\n\tmakeSlides:" + makeSlides + ",");
            searchStream.write("\r\n\tfolderThumb:\'" + folderThumbFileName + "\',");
            searchStream.write("\r\n\tindexName:\'" + indexName + "\',");
            searchStream.write("\r\n\tthumbs:\'" + thumbsDir + "\',");
            searchStream.write("\r\n\tslides:\'" + slidesDir + "\',");
            searchStream.write("\r\n\text:\'" + pageExt.substring(1) + "\',");
            searchStream.write("\r\n\turlEncode:" + (isUrlEncode ? "true" : "false") + ",");
            searchStream.write("\r\n\ttext:{title:\'" + escQuot(getText("searchBoxTip")) + "\'," + "headln:\'" + escQuot(getText("searchResultsFor")) + "\',"
                + "notFound:\'" + escQuot(getText("notFound")) + "\',close:\'" + escQuot(getText("close")) + "\'}");
            searchStream.write("\r\n};");
            searchStream.write("\r\nSearch.data=[");
        } catch (IOException e) {
            log("Error writing file:", e);
            return null;
        }
        return searchStream;
    }

    // Closes the data array and the writer; does nothing if startSearch was not called or failed.
    public void stopSearch() {
        if (searchStream == null) {
            return;
        }
        try {
            searchStream.write("\r\n];");
            searchStream.close();
        } catch (IOException e) {
            log("Error writing file:", e);
        }
    }

    // Opens one page entry as a path followed by an item list. From the second page on it is
    // preceded by a comma, and the item counter restarts for the page. Quotes in the path get
    // backslashes.
    public void startPageSearch(String path) {
        if (searchStream == null) {
            return;
        }
        try {
            searchStream.write((searchPageCount > 0 ? "," : "") + "\r\n\t[ \'" + cleanPath(path).replaceAll("\'","\\\\'").replaceAll("\"","\\\\\"") + "\', [ ");
            searchItemCount = 0;
        } catch (IOException e) {
            log("Error writing file:", e);
        }
    }

    // Closes the page entry and counts it, so the next page gets a leading comma.
    public void stopPageSearch() {
        if (searchStream == null) {
            return;
        }
        try {
            searchStream.write(" ] ]");
            searchPageCount++;
        } catch (IOException e) {
            log("Error writing file:", e);
        }
    }

    // Writes one quoted item: the escaped file name followed by each keyword, each keyword
    // prefixed with searchSep, so "a.jpg" with keys "Sea" and "Sun" gives 'a.jpg-!-Sea-!-Sun'.
    public void addSearchItem(String fn, String[] keys) {
        if (searchStream == null) {
            return;
        }
        try {
            searchStream.write((searchItemCount>0 ? "," : "") + "\'" + fn.replaceAll("\'","\\\\'").replaceAll("\"","\\\\\""));
            for (String k: keys) {
                searchStream.write(searchSep + cleanItem(k));
            }
            searchStream.write("\'");
            searchItemCount++;
        } catch (IOException e) {
            log("Error writing file:", e);
        }
    }

    // Defaults: a home link and " | " between links.
    public String getRootNavigation(AlbumObject co) {
        return getRootNavigation(co, true, " | ");
    }

    public String getRootNavigation(AlbumObject co, String sep) {
        return getRootNavigation(co, true, sep);
    }

    public String getRootNavigation(AlbumObject co, boolean home) {
        return getRootNavigation(co, home, " | ");
    }

    // The home link appears only when the root path is non-empty, meaning the page is below the
    // root. Then each included, visible top-level folder or web page is linked through its
    // closeupPath, and the one containing co is marked "actual".
    public String getRootNavigation(AlbumObject co, boolean home, String sep) {
        StringBuilder sb = new StringBuilder(1024);
        String root = getRootPath();

        if (home && !isEmpty(root)) {
            sb.append("<a href=\"").append(root).append(indexName).append("\" class=\"home\">")
                    .append(getText("home")).append("</a>");
        }

        for (AlbumObject ao : rootFolder.getChildren()) {
            if (ao.isIncluded() && !ao.isHidden()) {
                Category cat = ao.getCategory();
                if ((cat == Category.folder) || (cat == Category.webPage)) {
                    Scope vars = ao.getVars();
                    sb.append(sb.length() > 0 ? sep : "")
                            .append("<a href=\"").append(root).append(vars.get("closeupPath")).append("\"")
                            .append(co.isWithin(ao) ? " class=\"actual\"" : "").append(">")
                            .append(vars.get("title")).append("</a>");
                }
            }
        }

        return sb.toString();
    }

    // Default depth 3 gives up to four nested levels, because folders at depth 0 are still listed
    // but not expanded.
    public String getNavigation(AlbumObject co) {
        return getNavigation(rootFolder, co, "", 3, true, false);
    }

    public String getNavigation(AlbumObject co, boolean home) {
        return getNavigation(rootFolder, co, "", 3, home, false);
    }

    public String getNavigation(AlbumObject co, boolean home, boolean excludeFolders) {
        return getNavigation(rootFolder, co, "", 3, home, excludeFolders);
    }

    public String getNavigation(AlbumObject co, int depth) {
        return getNavigation(rootFolder, co, "", depth, true, false);
    }

    // Builds nested lists of web pages and, unless excludeFolders is set, folders, linked from the
    // root path plus relPath. Items whose closeupPath is the index page itself are skipped. Nested
    // calls get depth - 1 and no home item. A non-empty result is wrapped in ul.
    public String getNavigation(AlbumObject folder, AlbumObject co, String relPath, int depth, boolean home, boolean excludeFolders) {
        StringBuilder sb = new StringBuilder(2048);
        String root = getRootPath();

        String relp = relPath.length() == 0 ? "" : relPath + "/";

        if (home) {
            sb.append("<li class=\"controls home\"><a href=\"").append(root).append(indexName).append("\" title=\"")
                    .append(getText("home")).append("\">&nbsp;</a></li>");
        }

        for (AlbumObject ao : folder.getChildren()) {
            if (ao.isIncluded() && !ao.isHidden()) {
                Category cat = ao.getCategory();
                boolean isFolder = (cat == Category.folder);
                if ((cat == Category.webPage) || (excludeFolders ? false : isFolder)) {
                    Scope vars = ao.getVars();
                    String path = (String)vars.get("closeupPath");
                    if (path != null && !indexName.equals(path) ) {
                        sb.append("<li").append(co.isWithin(ao) ? " class=\"actual\"" : "").append(">");
                        sb.append("<a href=\"").append(root).append(relp).append(path).append("\">")
                          .append(vars.get("title")).append("</a>");
                        if (isFolder && depth > 0) {
                            // The child's path loses its trailing "/" plus index name, so
                            // "trips/index.html" gives "trips" as the next relPath.
                            sb.append(getNavigation(ao, co, relp + path.substring(0, path.length() - indexName.length() - 1), depth - 1, false, false));
                        }
                        sb.append("</li>");
                    }
                }
            }
        }
        if (sb.length() > 0) {
            sb.insert(0, "<ul>");
            sb.append("</ul>");
        }

        return sb.toString();
    }

    // Defaults: descriptions shown, no thumbnails.
    public String getSitemap() {
        return getSitemap(rootFolder, "", true, false);
    }

    public String getSitemap(boolean desc) {
        return getSitemap(rootFolder, "", desc, false);
    }

    public String getSitemap(boolean desc, boolean thumbs) {
        return getSitemap(rootFolder, "", desc, thumbs);
    }

    // Lists folders and web pages recursively, skipping any whose label is "Sitemap". With thumbs,
    // each entry gets an image: the folder's folderthumb.jpg or a fixed icon for web pages. With
    // desc, a tag-free comment of 160 characters or fewer is added.
    public String getSitemap(AlbumObject folder, String relPath, boolean desc, boolean thumbs) {
        StringBuilder sb = new StringBuilder(2048);
        String root = getRootPath();

        boolean isFolder;
        String lbl, caption;

        String relp = relPath.length() == 0 ? "" : relPath + "/";

        for (AlbumObject ao : folder.getChildren()) {
            if (ao.isIncluded() && !ao.isHidden()) {
                Category cat = ao.getCategory();
                if ((isFolder = (cat == Category.folder)) || (cat == Category.webPage)) {
                    Scope vars = ao.getVars();
                    String path = relp + vars.get("closeupPath");
                    if (!"Sitemap".equals(lbl = (String)vars.get("label"))) {
                        sb.append("<li>");
                        if (thumbs) {
                            String tpath = root;
                            if (isFolder) {
                                tpath += relp + urlEncode(lbl) + "/folderthumb.jpg";
                            } else {
                                tpath += "res/htt.png";
                            }
                            sb.append("<a href=\"").append(root).append(path).append("\" class=\"thumb\">")
                              .append("<img src=\"").append(tpath).append("\"></a><div>");
                        }
                        sb.append("<a href=\"").append(root).append(path).append("\">")
                          .append(vars.get("title")).append("</a>");
                        if (desc) {
                            // Web pages take their comment from the variables, while folders use
                            // getComment() on the object.
                            caption = stripHTML((cat == Category.webPage) ? (String)vars.get("comment") : ao.getComment());
                            if (caption.length() > 160) {
                                caption = shorten(caption);
                            }
                            if (!isEmpty(caption)) {
                                sb.append("<small>").append(caption).append("</small>");
                            }
                        }
                        if (isFolder) {
                            // The folder path loses a trailing index page name before recursing,
                            // so nested entries build on the folder's directory.
                            sb.append(getSitemap(ao, path.endsWith(indexName) ? path.substring(0, path.length() - indexName.length() - 1) : path, desc, thumbs));
                        }
                        if (thumbs) {
                            sb.append("</div>");
                        }
                        sb.append("</li>");
                    }
                }
            }
        }
        if (sb.length() > 0) {
            sb.insert(0, "<ul>");
            sb.append("</ul>");
        }

        return sb.toString();
    }

    // Flattens a thumbnail path into one file in thumbsDir. With "thumbs", "sub/thumbs/img.jpg"
    // loses "/thumbs/" to become "sub/img.jpg", then slashes become underscores, giving
    // "thumbs/sub_img.jpg". Blank input gives "".
    public String getCopiedFolderThumbPath(String orig) {
        return isEmpty(orig) ? "" : thumbsDir + "/" + orig.replace("/" + thumbsDir + "/", "/").replaceAll("/", "_");
    }

    // For each included, visible subfolder with no iconPath, finds the thumbnail of its
    // representing object in the output tree. It then copies that thumbnail into this folder's
    // thumbs directory under a flattened name. Missing thumbnails are printed and skipped.
    public void copyFolderThumbs(AlbumObject folder) {
        String rp = folder.getPathFromRoot();
        File outDir = new File(rootOutputDirectory, rp);
        if (rp.length() > 0) {
            rp += "/";
        }
        for (AlbumObject ao : folder.getChildren()) {
            if (ao.getCategory() == Category.folder && ao.isIncluded() && !ao.isHidden()) {
                Scope vars = ao.getVars();
                String s;
                //First choice is the icon specified in JAlbum. 
                if ((s = (String)vars.get("iconPath")) == null) {
                    AlbumObject rao;
                    //Otherwise use the thumbnail of the representing object
                    if ((rao = ao.getRepresentingAlbumObject()) != null) {
                        File src = new File(rootOutputDirectory, rao.getPathFromRoot());
                        // The thumbnail sits in thumbsDir next to the object's output path, named
                        // through fixExtension, since thumbnails are written in the mapped image
                        // format.
                        src = new File(src.getParentFile(), thumbsDir + "/" + fixExtension(src.getName()));
                        if (src.exists()) {
                            File dst = new File(outDir, thumbsDir);
                            if (!dst.exists()) {
                                try {
                                    dst.mkdirs();
                                } catch (SecurityException e) {
                                    log("Can't create \"thumbs\" folder:", e);
                                    continue;
                                }
                            }
                            // The object's path is taken relative to this folder before
                            // flattening, so names stay short and unique within it.
                            dst = new File(outDir, getCopiedFolderThumbPath(fixExtension(rao.getPathFromRoot().substring(rp.length()))));
                            try {
                                IO.copyFile(src, dst, true);
                            } catch (IOException e) {
                                log("Error copying folder thumbnail:", e);
                            }
                        } else {
                            System.out.println("Missing thumb: " + src.toString());
                        }
                    }
                }
            }
        }
    }

    // XMP path prefixes for the two region lists read by getRegions; entries are numbered from 1
    // inside them.
    private String regionsPrefixPicasa = "mwg-rs:Regions/mwg-rs:RegionList";
    private String regionsPrefixMS = "MP:RegionInfo/MPRI:Regions";

    // Returns "name;x;y;w;h" entries joined by "::", or "" when there is no XMP map. For each
    // list, reading starts at index 1 and stops at the first missing name.
    public String getRegions(AlbumObject ao) {
        StringBuilder sb = new StringBuilder(512);
        Scope vars = ao.getVars();
        String name;
        Float x, y, w, h;
        String p;
        Map xmp;
        if (vars != null && (xmp = (Map)vars.get("xmp")) != null) {
            if (xmp.containsKey(regionsPrefixPicasa)) {
                int i=1;
                while((name = (String)xmp.get(regionsPrefixPicasa + "[" + i + "]/mwg-rs:Name")) != null) {
                    p = regionsPrefixPicasa + "[" + i + "]/mwg-rs:Area/stArea:";
                    // Centre-based areas become top-left based: x=0.5 with w=0.2 gives about 0.4.
                    if ((x = getFloat(xmp.get(p + "x"))) != null &&
                        (y = getFloat(xmp.get(p + "y"))) != null &&
                        (w = getFloat(xmp.get(p + "w"))) != null &&
                        (h = getFloat(xmp.get(p + "h"))) != null) {
                        //Convert from center-based to top-left-based geometry
                        sb.append(name).append(";").append(String.valueOf(x - w/2.0)).append(";").append(String.valueOf(y - h/2.0));
                        sb.append(";").append(String.valueOf(w)).append(";").append(String.valueOf(h)).append("::");
                        
                    }
                    i++;
                }
            }
            if (xmp.containsKey(regionsPrefixMS)) {
                int i=1;
                while((name = (String)xmp.get(regionsPrefixMS + "[" + i + "]/MPReg:PersonDisplayName")) != null) {
                    if ((p = (String)xmp.get(regionsPrefixMS + "[" + i + "]/MPReg:Rectangle")) != null) {
                        // The rectangle text is copied with commas turned into semicolons and
                        // spaces removed, matching the same name;x;y;w;h layout.
                        sb.append(name).append(";").append(p.replaceAll(",",";").replaceAll(" ","")).append("::");
                    }
                    i++;
                }
            }
            // Removes the final "::" separator.
            if (sb.length() > 1) {
                sb.setLength(sb.length() - 2);
            }
            return sb.toString();
        }
        return "";
    }

    // Keeps the name part of each entry, so "Ann;0.1;0.2;0.3;0.4::Bob;..." gives "Ann,Bob"; empty
    // input gives "".
    public String getRegionNames(String s) {
        StringBuilder sb = new StringBuilder(256);
        for (String r : s.split("::")) {
            sb.append(r.split(";")[0]).append(",");
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    // Compress the current folder listing to "out"
    // Type "originals": all originals, "included": originals marked for inclusion, else slide images
    public int zipCurrentFolder(AlbumObject folder, ZipOutputStream out, String type) throws IOException {
        // Entries are named by file name only, without folders. Only included, visible media are
        // zipped; folders and web pages are left out.
        byte[] buff = new byte[2048];
        FileInputStream in;
        int len, added = 0;
        File file = null;
        boolean inc;
        // Any type other than "originals" or "included" selects slide images.
        boolean orig = type.equals("originals");
        boolean incl = type.equals("included");
        AlbumObjectProperties props;
        Category cat;
        
        
        File outDir = new File(rootOutputDirectory, folder.getPathFromRoot());
        
        for (AlbumObject ao : folder.getChildren()) {
            if (ao.isIncluded() && !ao.isHidden() && 
                    ((cat = ao.getCategory()) != Category.webPage) && (cat != Category.folder)) {
                file = null;
                if (orig) {
                    file = ao.getFile();
                } else if (incl) {
                    props = ao.getProperties();
                    // Only originals whose includeOriginal property is true are added; a missing
                    // property counts as false.
                    inc = (Boolean)props.get("includeOriginal", Boolean.FALSE);
                    file = inc ? ao.getFile() : null;
                } else if (cat == Category.image) {
                    // Slide mode zips only images, reading them from the slides directory below
                    // this folder's output directory.
                    file = new File(outDir, slidesDir + "/" + ao.getName());
                }
                if (file != null) {
                    in = null;
                    try {
                        in = new FileInputStream(file);
                    } catch (IOException e) {
                        System.out.println("File not added to ZIP: " + file.getName());
                    }
                    if (in != null) {
                        try {
                            out.putNextEntry(new ZipEntry(file.getName()));
                            while ((len = in.read(buff)) > 0) {
                                out.write(buff, 0, len);
                            }
                            added++;
                        } catch (IOException e) {
                            log("IO Exception", e);
                        } finally {
                            in.close();
                        }
                        // The entry is closed even when copying it failed part way, but only whole
                        // copies are counted.
                        out.closeEntry();
                    }
                }
            }
        }
        return added;
    }
    
    // Compress the contents of the rootOutputDirectory (excluding the zip file) 
    // And all its subdirectories recursively

    private int zipFolder(File folder, ZipOutputStream out, String base)
            throws IOException {

        // Recurses through all subdirectories. Each entry's name is its absolute path with the
        // base path and one separator removed, so base "/out" and file "/out/a/b.jpg" give
        // "a/b.jpg".
        byte[] buff = new byte[2048];
        FileInputStream in;
        String name;
        int baselen = base.length()+1, len, added = 0;

        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                added += zipFolder(file, out, base);
            } else {
                name = file.getName();
                // Files named like the zip being written are skipped at every depth, so the
                // archive never includes itself.
                if (!name.equals(zipName)) {
                    name = file.getAbsolutePath();
                    if (baselen > 0) {
                        name = name.substring(baselen);
                    }
                    in = null;
                    try {
                        in = new FileInputStream(file);
                    } catch (IOException e) {
                        System.out.println("File not added to ZIP: " + file.getName());
                    }
                    if (in != null) {
                        try {
                            out.putNextEntry(new ZipEntry(name));
                            while ((len = in.read(buff)) > 0) {
                                out.write(buff, 0, len);
                            }
                            added++;
                        } catch (IOException e) {
                            log("IO Exception", e);
                        } finally {
                            in.close();
                        }
                        out.closeEntry();
                    }
                }
            }
        }
        return added;
    }
    
    // Set by zipIt before zipFolder runs, since zipFolder reads it to skip the archive.
    private String zipName;

    /**
     * Compress a folder or the whole album to a zip file.
     * If type is "album", zips the whole output directory.
     * If type is "originals", zips all orig files in the folder.
     * If type is "included", zips the originals marked for inclusion in the folder.
     * Else zips the slide images of the folder.
     * The zip file is removed if nothing was added.
     * Returns number of compressed files added
     */
    public int zipIt(AlbumObject folder, String name, String type) {
        // The status bar text is saved and restored around the work when a window exists. zipName
        // must be set before zipFolder reads it.
        zipName = name;
        String oldStatus = "";
        int added = 0;

        File outDir = (File) get("outputDirectory");

        //Save status bar
        if (window != null) {
            oldStatus = window.statusBar.getText();
            window.statusBar.setText(type.equals("album") ? "Zipping album..." : "Zipping images...");
        }

        try {
            // A whole-album zip goes in the root output directory; any other zip goes in the
            // current page's output directory. An existing writable file of the same name is
            // removed first.
            File zip = new File(type.equals("album") ? rootOutputDirectory : outDir, name);
            // Delete zip file if exist in target folder
            if (zip.exists() && zip.canWrite()) {
                zip.delete();
            }
            // The zip is closed even when zipping fails, and removed if nothing was added by then.
            try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zip))) {
                if (type.equals("album")) {
                    added = zipFolder(rootOutputDirectory, zout, rootOutputDirectory.getAbsolutePath());
                } else {
                    added = zipCurrentFolder(folder, zout, type);
                }
                zout.flush();
            } finally {
                if (added == 0) {
                    zip.delete();
                }
            }
        } catch (IOException e) {
            log("IO Error:", e);
        }

        //Restore status bar
        if (window != null) {
            window.statusBar.setText(oldStatus);
        }

        return added;
    }

    // Maps a two-letter language code to a locale name and returns null for codes not listed. When
    // a code is put more than once, the last value put is the one returned, so "en" gives "en_US"
    // and "zh" gives "zh_TW".
    private String getLoc(String lan) {
        HashMap _loc = new HashMap();
        _loc.put("af", "af_ZA");
        _loc.put("ar", "ar_AR");
        _loc.put("az", "az_AZ");
        _loc.put("be", "be_BY");
        _loc.put("bg", "bg_BG");
        _loc.put("bn", "bn_IN");
        _loc.put("bs", "bs_BA");
        _loc.put("ca", "ca_ES");
        _loc.put("cs", "cs_CZ");
        _loc.put("cy", "cy_GB");
        _loc.put("da", "da_DK");
        _loc.put("de", "de_DE");
        _loc.put("el", "el_GR");
        _loc.put("en", "en_GB");
        _loc.put("en", "en_PI"); // English (Pirate)
        _loc.put("en", "en_UD"); // English (Upside-Down)
        _loc.put("en", "en_US"); // English (United States)
        _loc.put("eo", "eo_EO");
        _loc.put("es", "es_ES");
        _loc.put("es", "es_LA");
        _loc.put("et", "et_EE");
        _loc.put("eu", "eu_ES");
        _loc.put("fa", "fa_IR");
        _loc.put("fb", "fb_LT");
        _loc.put("fi", "fi_FI");
        _loc.put("fo", "fo_FO");
        _loc.put("fr", "fr_CA");
        _loc.put("fr", "fr_FR");
        _loc.put("fy", "fy_NL");
        _loc.put("ga", "ga_IE");
        _loc.put("gl", "gl_ES");
        _loc.put("he", "he_IL");
        _loc.put("hi", "hi_IN");
        _loc.put("hr", "hr_HR");
        _loc.put("hu", "hu_HU");
        _loc.put("hy", "hy_AM");
        _loc.put("id", "id_ID");
        _loc.put("is", "is_IS");
        _loc.put("it", "it_IT");
        _loc.put("ja", "ja_JP");
        _loc.put("ka", "ka_GE");
        _loc.put("km", "km_KH");
        _loc.put("ko", "ko_KR");
        _loc.put("ku", "ku_TR");
        _loc.put("la", "la_VA");
        _loc.put("lt", "lt_LT");
        _loc.put("lv", "lv_LV");
        _loc.put("mk", "mk_MK");
        _loc.put("ml", "ml_IN");
        _loc.put("ms", "ms_MY");
        _loc.put("nb", "nb_NO");
        _loc.put("ne", "ne_NP");
        _loc.put("nl", "nl_NL");
        _loc.put("nn", "nn_NO");
        _loc.put("pa", "pa_IN");
        _loc.put("pl", "pl_PL");
        _loc.put("ps", "ps_AF");
        _loc.put("pt", "pt_BR");
        _loc.put("pt", "pt_PT");
        _loc.put("ro", "ro_RO");
        _loc.put("ru", "ru_RU");
        _loc.put("sk", "sk_SK");
        _loc.put("sl", "sl_SI");
        _loc.put("sq", "sq_AL");
        _loc.put("sr", "sr_RS");
        _loc.put("sv", "sv_SE");
        _loc.put("sw", "sw_KE");
        _loc.put("ta", "ta_IN");
        _loc.put("te", "te_IN");
        _loc.put("th", "th_TH");
        _loc.put("tl", "tl_PH");
        _loc.put("tr", "tr_TR");
        _loc.put("uk", "uk_UA");
        _loc.put("vi", "vi_VN");
        _loc.put("zh", "zh_CN");
        _loc.put("zh", "zh_HK");
        _loc.put("zh", "zh_TW");
        return (String) _loc.get(lan);
    }
}
