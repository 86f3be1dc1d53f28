// Stand-in of the host program's API: an album object's stored properties, kept with their
// types in a ".jalbum" folder: a file's beside it, a folder's inside it.
package se.datadosen.jalbum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

public class AlbumObjectProperties {

    private final File store;
    private Map<String, Object> map = new HashMap<>();

    @SuppressWarnings("unchecked")
    AlbumObjectProperties(File file) {
        store = file.isDirectory() ? new File(file, ".jalbum/.folder.ser")
                : new File(file.getParentFile(), ".jalbum/" + file.getName() + ".ser");
        if (store.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(store))) {
                map = (Map<String, Object>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Unreadable properties " + store, e);
            }
        }
    }

    public Object get(String key) {
        return map.get(key);
    }

    public Object get(String key, Object def) {
        return map.getOrDefault(key, def);
    }

    public void put(String key, Object value) {
        map.put(key, value);
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    // The flag is the host's own; the stand-in always writes.
    public void save(boolean force) {
        store.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(store))) {
            out.writeObject(new HashMap<>(map));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
