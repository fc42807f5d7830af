import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.TreeSet;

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
        writeFont();
        writeTexts();
        for (int i = 0; i <= 10; ++i) {
            writeMidi(i);
        }
    }

    // Texts 0..55. A space is glyph -1, a line break -2 and '@' a picture line (-5) of the help.
    private static final String[] texts = {
        "Please wait", "Continue", "New game", "High scores", "Options", "Help", "Instructions", "Exit", "",
        "Walk: left, right, 4, 6", "Jump: up, 1, 2, 3", "Crouch, look down: down, 8", "Fire: select, 5, 0",
        "Switch weapon: < or 7", "Menu: >", "Take every coin, then exit",
        "Select", "Back", "", "Difficulty", "Easy", "Normal", "Hard", "Sound", "Off", "On", "Vibration", "Paused",
        "Take every coin of a level, then walk into the exit. Enemies guard the way; shoot them or jump over them."
            + "@      Coin: take them all@      Exit: opens when no coin is left@      Energy: gives 25"
            + "@      Ammo for the gun@      Gun: the second weapon@      Beam: the third weapon, hold fire"
            + "@      Mine: keep away@      Enemy: some sleep until you come near\n"
            + "\nWalk with left and right, or 4 and 6. Jump with up, or with 1, 2 and 3 to the left, straight up"
            + " or to the right.\nDown crouches; crouched you crawl through low tunnels, and holding down looks"
            + " further down.\nSelect, 5 or 0 fires; < or 7 switches weapon.\nSpikes hurt when you land under"
            + " them, and acid eats your energy while you stand in it.\n> opens the menu, where Continue goes on"
            + " with the game.\n",
        "Enter your name", "", "ABCDEFGHIJKLMNOPQRSTUVWXYZ-<", " 0", "-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6",
        "PQRS7", "TUV8", "WXYZ9", "Done", "Nobody", "Weapon", "Resume", "Delete", "Choose episode", "The Forest",
        "The Caves", "The Tower", "Episode complete", "Continue", "Game complete", "Take all coins first", "Level 0"
    };
    // text 30: the name entry keyboard's columns and rows
    private static final byte[] keyboard = {7, 4};
    private static String glyphs;

    // glyphs 0..9 are the digits, then every other character the texts use
    private static void writeFont() throws Exception {
        TreeSet<Character> used = new TreeSet<>();
        for (String text : texts) {
            for (char c : text.toCharArray()) {
                if (c > ' ' && c != '@' && (c < '0' || c > '9')) {
                    used.add(c);
                }
            }
        }
        StringBuilder all = new StringBuilder("0123456789");
        for (char c : used) {
            all.append(c);
        }
        glyphs = all.toString();
        Font font = new Font("DejaVu Sans", Font.PLAIN, 10);
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        g.setColor(Color.WHITE);
        FontMetrics metrics = g.getFontMetrics();
        int height = metrics.getAscent() + metrics.getDescent();
        int count = glyphs.length();
        byte[] glyphX = new byte[count];
        byte[] glyphY = new byte[count];
        byte[] width = new byte[count];
        int x = 0;
        int y = 0;
        for (int i = 0; i < count; ++i) {
            char c = glyphs.charAt(i);
            int w = metrics.charWidth(c);
            if (x + w > 128) {
                x = 0;
                y += height + 1;
            }
            g.drawString(String.valueOf(c), x, y + metrics.getAscent());
            glyphX[i] = (byte) x;
            glyphY[i] = (byte) y;
            width[i] = (byte) w;
            // one free column between glyphs keeps each cell clean
            x += w + 1;
        }
        if (y + height > 128) {
            throw new IllegalStateException("font atlas overflow");
        }
        png("f0.png", image);
        DataOutputStream def = file("f0.def");
        def.write(count);
        def.write(glyphX);
        def.write(glyphY);
        def.write(width);
        def.write(height);
        def.write(metrics.charWidth(' '));
        // spacing 1: a glyph advances by its own width
        def.write(1);
        def.close();
    }

    private static void writeTexts() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        short[] offsets = new short[texts.length + 1];
        for (int i = 0; i < texts.length; ++i) {
            offsets[i] = (short) bytes.size();
            if (i == 30) {
                bytes.write(keyboard);
                continue;
            }
            for (char c : texts[i].toCharArray()) {
                bytes.write(c == ' ' ? -1 : c == '\n' ? -2 : c == '@' ? -5 : glyphs.indexOf(c));
            }
        }
        offsets[texts.length] = (short) bytes.size();
        DataOutputStream stream = file("t0");
        stream.writeShort(offsets.length);
        for (short offset : offsets) {
            stream.writeShort(offset);
        }
        stream.writeShort(bytes.size());
        bytes.writeTo(stream);
        stream.close();
    }

    // the shortest MIDI file: one track, one note; a quarter second, or 3 s for the title music (0)
    private static void writeMidi(int sound) throws Exception {
        byte note = (byte) (60 + sound);
        byte[] length = sound == 0 ? new byte[] {(byte) 0x84, 0x40} : new byte[] {48};
        DataOutputStream stream = file(sound + ".mid");
        stream.writeBytes("MThd");
        stream.writeInt(6);
        stream.writeShort(0);
        stream.writeShort(1);
        stream.writeShort(96);
        stream.writeBytes("MTrk");
        stream.writeInt(11 + length.length);
        stream.write(new byte[] {0, (byte) 0x90, note, 100});
        stream.write(length);
        stream.write(new byte[] {(byte) 0x80, note, 0, 0, (byte) 0xff, 0x2f, 0});
        stream.close();
    }

    private static DataOutputStream file(String name) throws Exception {
        return new DataOutputStream(new FileOutputStream(new File(out, name)));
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
