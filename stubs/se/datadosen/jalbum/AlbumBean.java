// Stand-in of the host program's API: the album engine. It holds the settings, the skin
// variables and the current page variables, and builds the album object tree. It renders
// nothing: no thumbnails, slides or pages.
package se.datadosen.jalbum;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.datadosen.util.IO;

public class AlbumBean {

    private final File imageDirectory;
    private final File outputDirectory;
    private final File skinDirectory;
    private final Map<String, Object> skinVariables = new HashMap<>();
    private final Map<String, Object> pageVariables = new HashMap<>();
    private final SkinProperties skinProperties;
    private AlbumObject rootFolder;

    /**
     * These settings have fixed values in this stub, and only rows and cols have setters. In the
     * host engine they come from the album's project settings.
     */
    private String dateFormat = "yyyy-MM-dd HH:mm";
    private String pageExtension = ".html";
    private String indexPageName = "index";
    private String thumbnailDirectory = "thumbs";
    private String slideDirectory = "slides";
    private boolean urlEncode = true;
    private String imageLinking = "LinkSlides";
    private boolean copyOriginals = false;
    private boolean slides = true;
    private boolean widgetInjection = false;
    private String style = "Light.css";
    private int rows = 3;
    private int cols = 4;
    private JAlbumFrame window;

    // Makes the output folder and its res/ folder, with the skin folder's res/ copied in.
    public AlbumBean(File imageDirectory, File outputDirectory, File skinDirectory) {
        this.imageDirectory = imageDirectory;
        this.outputDirectory = outputDirectory;
        this.skinDirectory = skinDirectory;
        skinProperties = new SkinProperties(skinDirectory);
        File res = new File(outputDirectory, "res");
        res.mkdirs();
        try {
            IO.copyDirectoryContent(new File(skinDirectory, "res"), res, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Built from the image folder when first asked for.
    public AlbumObject getRootFolder() {
        if (rootFolder == null) {
            rootFolder = new AlbumObject(this, imageDirectory, null);
        }
        return rootFolder;
    }

    // Points the page variables at the folder whose pages are written next.
    public void setCurrentFolder(AlbumObject folder) {
        String path = folder.getPathFromRoot();
        File dir = path.isEmpty() ? outputDirectory : new File(outputDirectory, path);
        dir.mkdirs();
        int level = path.isEmpty() ? 0 : path.split("/").length;
        pageVariables.put("outputDirectory", dir);
        pageVariables.put("level", level);
        pageVariables.put("rootPath", level == 0 ? "." : ".." + "/..".repeat(level - 1));
    }

    public Object getPageVariable(String name) {
        return pageVariables.get(name);
    }

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

    // Replaces each ${name} with the page or skin variable of that name.
    public String processTemplate(String template) {
        Matcher m = VARIABLE.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            if (!pageVariables.containsKey(name) && !skinVariables.containsKey(name)) {
                throw new IllegalArgumentException("Unknown variable: " + name);
            }
            Object v = pageVariables.containsKey(name) ? pageVariables.get(name) : skinVariables.get(name);
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(v)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public Map<String, Object> getSkinVariables() {
        return skinVariables;
    }

    public SkinProperties getSkinProperties() {
        return skinProperties;
    }

    public File getOutputDirectory() {
        return outputDirectory;
    }

    public File getSkinDirectory() {
        return skinDirectory;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getPageExtension() {
        return pageExtension;
    }

    public String getIndexPageName() {
        return indexPageName;
    }

    public String getThumbnailDirectory() {
        return thumbnailDirectory;
    }

    public String getSlideDirectory() {
        return slideDirectory;
    }

    public boolean isUrlEncode() {
        return urlEncode;
    }

    public String getImageLinking() {
        return imageLinking;
    }

    public boolean isCopyOriginals() {
        return copyOriginals;
    }

    public boolean isSlides() {
        return slides;
    }

    public boolean isWidgetInjection() {
        return widgetInjection;
    }

    // An unlicensed host: backlinks are never excluded.
    public boolean isExcludeBacklinks() {
        return false;
    }

    public String getStyle() {
        return style;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getCols() {
        return cols;
    }

    public void setCols(int cols) {
        this.cols = cols;
    }

    public JAlbumFrame getWindow() {
        return window;
    }

    public void setWindow(JAlbumFrame window) {
        this.window = window;
    }
}
