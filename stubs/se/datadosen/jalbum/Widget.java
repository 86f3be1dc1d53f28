// Stand-in of the host program's API: a widget stored in the root folder's properties.
package se.datadosen.jalbum;

import java.io.Serializable;

public class Widget implements Serializable {

    private Boolean active;

    public Boolean getActive() {
        return active;
    }
}
