// Stand-in of the host program's API: file and URL helpers.
package se.datadosen.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class IO {

    private static final String SAFE = "-_.~/:%";

    // UTF-8 percent-encoding of every character but ASCII letters, digits and -_.~/:%. A "%" is
    // kept, so that text already encoded is not encoded twice.
    public static String urlEncode(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || SAFE.indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }

    public static void copyFile(File src, File dst) throws IOException {
        copyFile(src, dst, false);
    }

    // Copies into dst, or into the folder dst under src's name.
    public static void copyFile(File src, File dst, boolean keepDate) throws IOException {
        if (dst.isDirectory()) {
            dst = new File(dst, src.getName());
        }
        if (keepDate) {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        } else {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void copyDirectoryContent(File src, File dst, boolean recursive) throws IOException {
        File[] files = src.listFiles();
        if (files == null) {
            throw new IOException("Not a folder: " + src);
        }
        for (File f : files) {
            File d = new File(dst, f.getName());
            if (!f.isDirectory()) {
                copyFile(f, d);
            } else if (recursive) {
                d.mkdirs();
                copyDirectoryContent(f, d, true);
            }
        }
    }

    // The path of file relative to the folder dir, such as "Sub Folder/Deep".
    public static String relativePath(File file, File dir) {
        Path f = file.toPath().toAbsolutePath().normalize();
        Path d = dir.toPath().toAbsolutePath().normalize();
        return d.relativize(f).toString().replace(File.separatorChar, '/');
    }
}
