// Stand-in of the host program's API: a date shown in a given format.
package se.datadosen.util;

import java.text.DateFormat;
import java.util.Date;

public class FormattedDate {

    private final long millis;
    private final DateFormat format;

    public FormattedDate(long millis, DateFormat format) {
        this.millis = millis;
        this.format = format;
    }

    @Override
    public String toString() {
        return format.format(new Date(millis));
    }
}
