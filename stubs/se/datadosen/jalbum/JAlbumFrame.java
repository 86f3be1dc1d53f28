// Stand-in of the host program's API: the desktop main window, here only its status bar.
package se.datadosen.jalbum;

import javax.swing.JLabel;

public class JAlbumFrame {

    public final JLabel statusBar = new JLabel();
}
