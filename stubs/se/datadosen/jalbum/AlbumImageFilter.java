// Stand-in of the host program's API: an image filter that AlbumImage.applyFilter takes.
package se.datadosen.jalbum;

import java.awt.image.BufferedImage;

public interface AlbumImageFilter {

    BufferedImage filter(BufferedImage image);
}
