import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource files into src/main/resources. It is run by hand from the project
 * folder with "java tools/MakeResources.java", and its output is committed. Art is plain flat
 * colours; only the font's glyphs are rendered from a free font so that the text reads.
 */
public final class MakeResources {
    private static final File out = new File("src/main/resources");

    public static void main(String[] args) throws Exception {
        out.mkdirs();
        png("logo.png", flat(240, 266, 0x20406a));
        png("menu.png", flat(240, 266, 0x1c1c28));
    }

    private static BufferedImage flat(int width, int height, int color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                image.setRGB(x, y, color);
            }
        }
        return image;
    }

    private static void png(String name, BufferedImage image) throws Exception {
        ImageIO.write(image, "png", new File(out, name));
    }
}
