// Stand-in of the host program's API: the host's crop filter.
import java.awt.Dimension;
import java.awt.image.BufferedImage;

import se.datadosen.jalbum.AlbumImageFilter;

public class CropFilter implements AlbumImageFilter {

    private Dimension bounds;
    private float yWeight = 0.5f;

    // The size cut out.
    public void setBounds(Dimension bounds) {
        this.bounds = bounds;
    }

    // The share of the spare height left above the cut: 0 top, 0.5 middle.
    public void setYWeight(float yWeight) {
        this.yWeight = yWeight;
    }

    // Cuts the bounds out, centred across; a picture smaller than the bounds keeps its own size.
    @Override
    public BufferedImage filter(BufferedImage image) {
        int w = Math.min(bounds.width, image.getWidth());
        int h = Math.min(bounds.height, image.getHeight());
        int x = (image.getWidth() - w) / 2;
        int y = Math.round((image.getHeight() - h) * yWeight);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        out.createGraphics().drawImage(image.getSubimage(x, y, w, h), 0, 0, null);
        return out;
    }
}
