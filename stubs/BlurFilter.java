// Stand-in of the host program's API: the host's blur filter, a box blur of the given radius.
import java.awt.image.BufferedImage;

import se.datadosen.jalbum.AlbumImageFilter;

public class BlurFilter implements AlbumImageFilter {

    private int radius = 1;

    public void setRadius(int radius) {
        this.radius = radius;
    }

    @Override
    public BufferedImage filter(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] px = image.getRGB(0, 0, w, h, null, 0, w);
        px = blur(px, w, h, 1, w);
        px = blur(px, h, w, w, 1);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, w, h, px, 0, w);
        return out;
    }

    // Averages each pixel with the pixels up to radius away along its line: lines of n pixels,
    // step apart inside a line and lineStep apart from line to line; the edge pixel repeats.
    private int[] blur(int[] px, int n, int lines, int step, int lineStep) {
        int[] out = new int[px.length];
        int span = 2 * radius + 1;
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            long[] sum = new long[4];
            for (int k = -radius; k <= radius; k++) {
                add(sum, px[base + Math.min(Math.max(k, 0), n - 1) * step], 1);
            }
            for (int i = 0; i < n; i++) {
                out[base + i * step] = (int) (sum[0] / span) << 24 | (int) (sum[1] / span) << 16
                        | (int) (sum[2] / span) << 8 | (int) (sum[3] / span);
                add(sum, px[base + Math.min(i + radius + 1, n - 1) * step], 1);
                add(sum, px[base + Math.max(i - radius, 0) * step], -1);
            }
        }
        return out;
    }

    private static void add(long[] sum, int argb, int sign) {
        for (int c = 0; c < 4; c++) {
            sum[c] += sign * ((argb >>> (24 - 8 * c)) & 0xFF);
        }
    }
}
