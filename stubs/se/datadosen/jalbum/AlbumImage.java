// Stand-in of the host program's API: a picture read with javax.imageio. The stand-in host has
// no filters of its own.
package se.datadosen.jalbum;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class AlbumImage {

    private final BufferedImage image;

    public AlbumImage(AlbumObject ao) throws IOException {
        this(ao.getFile(), null);
    }

    // Throws IOException when the file is no readable image.
    public AlbumImage(File file, AlbumBean engine) throws IOException {
        image = ImageIO.read(file);
        if (image == null) {
            throw new IOException("Not a readable image: " + file);
        }
    }

    private AlbumImage(BufferedImage image) {
        this.image = image;
    }

    public BufferedImage getImage() {
        return image;
    }

    // The host's own filters for that stage: none here.
    public AlbumImage applyFilters(int stage) {
        return this;
    }

    public AlbumImage applyFilter(AlbumImageFilter filter) {
        return new AlbumImage(filter.filter(image));
    }

    // Scaled up or down so that the whole picture fits the box, aspect kept.
    public AlbumImage scaleToFit(Dimension box) {
        double scale = Math.min((double) box.width / image.getWidth(), (double) box.height / image.getHeight());
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        return new AlbumImage(out);
    }

    // The format comes from the file's extension; JPEG is written as RGB.
    public void saveImage(File file) throws IOException {
        String name = file.getName();
        String format = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        BufferedImage out = image;
        if (format.equals("jpg") || format.equals("jpeg")) {
            out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();
        }
        if (!ImageIO.write(out, format, file)) {
            throw new IOException("No writer for " + file);
        }
    }
}
