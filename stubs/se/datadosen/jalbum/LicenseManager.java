// Stand-in of the host program's API: the licence server. It always refuses.
package se.datadosen.jalbum;

public class LicenseManager {

    public String getLicenseCode() {
        return null;
    }
}
