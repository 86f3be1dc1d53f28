// Stand-in of the host program's API: one file or folder of the album object tree.
package se.datadosen.jalbum;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import se.datadosen.util.IO;
import se.datadosen.util.Scope;

public class AlbumObject {

    private final AlbumBean engine;
    private final File file;
    private final AlbumObject parent;
    private List<AlbumObject> children;
    private AlbumObjectProperties properties;
    private Scope vars;

    AlbumObject(AlbumBean engine, File file, AlbumObject parent) {
        this.engine = engine;
        this.file = file;
        this.parent = parent;
    }

    // The folder's files and subfolders by name, leaving out names that start with ".".
    public List<AlbumObject> getChildren() {
        if (children == null) {
            children = new ArrayList<>();
            String[] names = file.isDirectory() ? file.list() : new String[0];
            // Children come out in plain name order here, while jAlbum orders them by the album's
            // sort settings.
            Arrays.sort(names);
            for (String name : names) {
                if (!name.startsWith(".")) {
                    children.add(new AlbumObject(engine, new File(file, name), this));
                }
            }
        }
        return children;
    }

    public AlbumObject getParent() {
        return parent;
    }

    public String getName() {
        return file.getName();
    }

    public File getFile() {
        return file;
    }

    public long getLastModified() {
        return file.lastModified();
    }

    public boolean isFolder() {
        return file.isDirectory();
    }

    public Category getCategory() {
        if (isFolder()) {
            return Category.folder;
        }
        String name = getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "tif": case "tiff": case "webp":
                return Category.image;
            case "mp3": case "m4a": case "wav": case "ogg": case "flac":
                return Category.audio;
            case "mp4": case "mov": case "avi": case "m4v": case "webm":
                return Category.video;
            case "htt":
                return Category.webPage;
            default:
                return Category.other;
        }
    }

    // "" for the root, then "sub", "sub/img.jpg".
    public String getPathFromRoot() {
        if (parent == null) {
            return "";
        }
        String p = parent.getPathFromRoot();
        return p.isEmpty() ? getName() : p + "/" + getName();
    }

    public AlbumObjectProperties getProperties() {
        if (properties == null) {
            properties = new AlbumObjectProperties(file);
        }
        return properties;
    }

    public String getTitle() {
        return (String) getProperties().get("title", "");
    }

    public String getComment() {
        return (String) getProperties().get("comment", "");
    }

    public boolean isIncluded() {
        return !Boolean.TRUE.equals(getProperties().get("excluded"));
    }

    public boolean isHidden() {
        return Boolean.TRUE.equals(getProperties().get("hidden"));
    }

    // It is the other object or lies below it.
    public boolean isWithin(AlbumObject other) {
        for (AlbumObject ao = this; ao != null; ao = ao.parent) {
            if (ao == other) {
                return true;
            }
        }
        return false;
    }

    public AlbumObject getRepresentingAlbumObject() {
        return getRepresentingAlbumObject(false);
    }

    // A file represents itself; a folder, its first included, visible child that is neither a
    // folder nor a web page, and with deep also one found in its subfolders.
    public AlbumObject getRepresentingAlbumObject(boolean deep) {
        if (!isFolder()) {
            return this;
        }
        for (AlbumObject ao : getChildren()) {
            Category cat = ao.getCategory();
            if (ao.isIncluded() && !ao.isHidden() && cat != Category.folder && cat != Category.webPage) {
                return ao;
            }
        }
        if (deep) {
            for (AlbumObject ao : getChildren()) {
                AlbumObject rep;
                if (ao.isFolder() && ao.isIncluded() && !ao.isHidden() && (rep = ao.getRepresentingAlbumObject(true)) != null) {
                    return rep;
                }
            }
        }
        return null;
    }

    // One Scope per object, kept for its life. Metadata variables are put into it by whoever
    // builds the album.
    public Scope getVars() {
        if (vars == null) {
            // Only a few of the variables jAlbum itself supplies are filled in here: for example,
            // thumbPath and imagePath are never set in this stub.
            vars = new Scope();
            Map<String, Object> m = vars.getMap();
            String name = getName();
            int dot = name.lastIndexOf('.');
            String label = (isFolder() || dot <= 0) ? name : name.substring(0, dot);
            String title = getTitle();
            m.put("fileName", name);
            m.put("label", label);
            m.put("title", title.isEmpty() ? label : title);
            m.put("comment", getComment());
            if (isFolder()) {
                m.put("folder", Boolean.TRUE);
                m.put("closeupPath", IO.urlEncode(name) + "/" + engine.getIndexPageName() + engine.getPageExtension());
            } else {
                m.put("fileSize", file.length());
                m.put("closeupPath", (getCategory() == Category.webPage ? "" : engine.getSlideDirectory() + "/")
                        + label + engine.getPageExtension());
                if (parent != null) {
                    int num = 0;
                    for (AlbumObject ao : parent.getChildren()) {
                        if (!ao.isFolder()) {
                            num++;
                        }
                        if (ao == this) {
                            break;
                        }
                    }
                    m.put("imageNum", num);
                }
            }
        }
        return vars;
    }
}
