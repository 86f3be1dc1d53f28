// Stand-in of the host program's API: reading EXIF date texts.
package se.datadosen.imaging.exif;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageInfoFormatter {

    // A date from EXIF's "yyyy:MM:dd HH:mm:ss", else null.
    public static Date parseExifDate(String s) {
        if (s == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        f.setLenient(false);
        try {
            return f.parse(s.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
