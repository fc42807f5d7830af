/*
 * Generates every binary and image resource the game loads, writing each into out through file()
 * or png(). main fixes the order: writeFont records the glyph string that writeTexts encodes
 * against, and makeFrames fills the shared frames, objectFrames and anims tables before
 * writeSprites and writeAnims serialise them. Frames are lists of coloured rectangles;
 * writeSprites merges rectangles of equal colour and size into sprites and packs one swatch per
 * colour into m0.png. Binary files go through DataOutputStream, so every short and int is
 * big-endian and every write(int) keeps only the low byte.
 */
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource files into src/main/resources. It is run by hand from the project
 * folder with "java tools/MakeResources.java", and its output is committed. Art is plain flat
 * colours; only the font's glyphs are rendered from a free font so that the text reads.
 */
public final class MakeResources {
    /**
     * Relative, so it resolves against the JVM's working directory; every file() and png() call
     * writes inside it and replaces a file of the same name.
     */
    private static final File out = new File("src/main/resources");

    public static void main(String[] args) throws Exception {
        // mkdirs also creates missing parent folders and just returns false when the folder
        // already exists, so a rerun proceeds normally.
        out.mkdirs();
        png("logo.png", flat(240, 266, 0x20406a));
        png("menu.png", flat(240, 266, 0x1c1c28));
        // Must run before writeTexts, which looks each character up in the glyphs string set here.
        writeFont();
        writeTexts();
        // Writes 0.mid through 10.mid; sound 0 gets the long note, the others a short one, each a
        // semitone above the one before.
        for (int i = 0; i <= 10; ++i) {
            writeMidi(i);
        }
        png("stbar.png", flat(240, 38, 0x282830));
        png("secret.png", flat(8, 8, 0xffff80));
        // makeFrames fills frames and anims, which writeSprites and writeAnims read, so those two
        // must come after it.
        makeFrames();
        writeSprites();
        writeAnims();
        writeWorlds();
        writeLevels();
    }

    // colours, one per role
    private static final int PLAYER = 0x3060ff;
    /**
     * Only player frames 4, 12, 16 and 23 use it.
     */
    private static final int BLINK = 0x90b0ff;
    /**
     * Indexed by weapon 0..2; the same colours also mark object types 4 and 5, two help pictures
     * and the status bar's weapon icons.
     */
    private static final int[] WEAPON = {0xc0c0c0, 0xff8000, 0x00e0e0};
    /**
     * Indexed by enemy kind; kind 0 colours only anim 1, and the enemy loop in makeFrames reads
     * kinds 1 and 3 to 9.
     */
    private static final int[] ENEMY = {0x607060, 0xa03030, 0xa03030, 0xa06000, 0x8000a0, 0x008000, 0xc04080,
        0x806040, 0xff4000, 0x4080a0};
    private static final int DEAD = 0x404040;
    private static final int EYE = 0xffffff;
    private static final int COIN = 0xffd700;
    private static final int ENERGY = 0x00ff60;
    private static final int AMMO = 0xa05000;
    private static final int EXIT = 0xe0e0ff;
    private static final int MINE = 0xff0000;
    private static final int SHOT = 0xffff80;
    private static final int ENEMY_SHOT = 0xff00ff;
    private static final int BURST = 0xffa000;
    private static final int ARROW = 0xa0a0a0;
    private static final int PRESSED = 0xffffff;

    // frame id -> parts, five numbers a part: colour, x, y, width, height (x, y from the feet)
    private static final int[][] frames = new int[166][];
    /**
     * Every fixed id from 0 through 33 is set before the first frame() call, so the scan can start
     * here.
     */
    private static int freeFrame = 34;
    // frames by object type (values 0..49 of /ani)
    private static final short[] objectFrames = new short[50];
    /**
     * List index is the anim id; anim() pads gaps with null, and writeAnims reads each entry's
     * length, so no id below the highest may stay unset.
     */
    private static final List<short[]> anims = new ArrayList<>();

    /**
     * Places a frame at an exact id and replaces whatever is there, even an id frame() handed out;
     * hence every fixed() call comes before the first frame() call.
     */
    private static void fixed(int id, int... parts) {
        frames[id] = parts;
    }

    // the next frame id that no fixed frame uses
    private static int frame(int... parts) {
        // Skips ids already taken by fixed(), so the ids returned depend on call order; running
        // past id 165 throws ArrayIndexOutOfBoundsException.
        while (frames[freeFrame] != null) {
            ++freeFrame;
        }
        frames[freeFrame] = parts;
        return freeFrame;
    }

    private static int[] join(int[] a, int... b) {
        int[] all = new int[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * Each id is held for times entries in turn: repeat(3, 1, 20) gives 1, 1, 1, 20, 20, 20,
     * because entry i reads frameIds[i / times].
     */
    private static short[] repeat(int times, int... frameIds) {
        short[] anim = new short[times * frameIds.length];
        for (int i = 0; i < anim.length; ++i) {
            anim[i] = (short) frameIds[i / times];
        }
        return anim;
    }

    /**
     * Setting a low id after a higher one works because the list is padded first; a second call
     * for the same id replaces the earlier values.
     */
    private static void anim(int id, short... values) {
        while (anims.size() <= id) {
            anims.add(null);
        }
        anims.set(id, values);
    }

    /**
     * Narrows each value to a short, so entries must stay within -32768..32767; the tables here
     * hold small numbers or frame ids up to 165.
     */
    private static void table(int id, int... values) {
        short[] anim = new short[values.length];
        for (int i = 0; i < values.length; ++i) {
            anim[i] = (short) values[i];
        }
        anim(id, anim);
    }

    private static void makeFrames() {
        // Frame 0 has no parts; anim 54 and every object type left unset point at it.
        fixed(0);
        // the player: standing, crouching, falling, rising, attacking and dying, per weapon
        for (int w = 0; w < 3; ++w) {
            // w picks only the colour; ids 1+w, 5+w, 9+w, 13+w and 20+w give each pose three
            // consecutive ids, one per weapon.
            int[] weapon = {WEAPON[w], 4, -18, 8, 4};
            fixed(1 + w, join(new int[] {PLAYER, -6, -28, 12, 28}, weapon));
            fixed(5 + w, PLAYER, -7, -14, 14, 14, WEAPON[w], 5, -10, 8, 4);
            fixed(9 + w, join(new int[] {PLAYER, -6, -28, 12, 24, PLAYER, -9, -6, 4, 4, PLAYER, 5, -6, 4, 4}, weapon));
            fixed(13 + w, join(new int[] {PLAYER, -6, -28, 12, 28, PLAYER, -9, -32, 3, 8, PLAYER, 6, -32, 3, 8}, weapon));
            fixed(20 + w, join(new int[] {PLAYER, -6, -28, 12, 22, PLAYER, -8, -6, 5, 6, PLAYER, 3, -6, 5, 6}, weapon));
        }
        // The id after each group of three holds that group's shape in BLINK with weapon 2's
        // colour: 1..3 are followed by 4, 9..11 by 12, 13..15 by 16 and 20..22 by 23.
        fixed(4, BLINK, -6, -28, 12, 28, WEAPON[2], 4, -18, 8, 4);
        fixed(12, BLINK, -6, -28, 12, 24, BLINK, -9, -6, 4, 4, BLINK, 5, -6, 4, 4, WEAPON[2], 4, -18, 8, 4);
        fixed(16, BLINK, -6, -28, 12, 28, BLINK, -9, -32, 3, 8, BLINK, 6, -32, 3, 8, WEAPON[2], 4, -18, 8, 4);
        fixed(23, BLINK, -6, -28, 12, 22, BLINK, -8, -6, 5, 6, BLINK, 3, -6, 5, 6, WEAPON[2], 4, -18, 8, 4);
        // Frames 17..19 keep the standing body and lengthen the weapon rectangle to 16 or 18
        // pixels, raised 1, 2 or 5 pixels above the usual y of -18.
        fixed(17, PLAYER, -6, -28, 12, 28, WEAPON[0], 4, -19, 16, 4);
        fixed(18, PLAYER, -6, -28, 12, 28, WEAPON[1], 4, -20, 18, 6);
        fixed(19, PLAYER, -6, -28, 12, 28, WEAPON[0], 4, -23, 16, 4);
        fixed(8, PLAYER, -12, -8, 24, 8);
        fixed(24, PLAYER, -8, -16, 16, 16);
        // the beam of weapon 2, one step per frame
        int[] reach = {37, 45, 63, 71};
        for (int i = 0; i < 4; ++i) {
            fixed(30 + i, PLAYER, -6, -28, 12, 28, WEAPON[2], 4, -18, 8, 4, 0x00ffff, 12, -18, reach[i] - 12, 4);
        }
        // Reserving 25..29 as empty frames keeps frame() from handing out those ids.
        for (int id = 25; id < 30; ++id) {
            fixed(id);
        }
        // the state of type 24: blocked, waiting, spawning, done (world 2)
        fixed(60, 0x808080, -8, -32, 16, 32);
        fixed(86, 0x802020, -8, -32, 16, 32);
        fixed(87, 0xff4040, -8, -32, 16, 32);
        fixed(88, 0x40ff40, -8, -32, 16, 32);
        // shots 2 and 6 blink; shots 4 and 5 spin
        fixed(69, WEAPON[1], -5, -2, 10, 4);
        fixed(70, 0xffc080, -5, -2, 10, 4);
        // Frames 118..125: the colour changes every frame (i % 2) and the bar turns between 8 by 4
        // and 4 by 8 every two frames (i % 4 < 2), so i = 0 and 1 lie flat while i = 2 and 3 stand
        // up.
        for (int i = 0; i < 8; ++i) {
            fixed(118 + i, i % 2 == 0 ? 0xc0ff00 : 0x80c000, i % 4 < 2 ? -4 : -2, i % 4 < 2 ? -2 : -4, i % 4 < 2 ? 8 : 4,
                i % 4 < 2 ? 4 : 8);
        }
        // type 8 shows frame (type 9's frame - 4) or 137
        fixed(126, 0xd0d060, -8, -12, 16, 12);
        fixed(127, 0xe0e080, -8, -12, 16, 12);
        fixed(130, 0x90a030, -8, -12, 16, 12);
        fixed(131, 0xa0b040, -8, -12, 16, 12);
        fixed(137, 0x606030, -8, -12, 16, 12);
        // the help's scroll arrows (drawn at x 240) and the main menu's arrows
        fixed(134, ARROW, -5, -8, 5, 8);
        fixed(135, ARROW, -5, 0, 5, 8);
        // 162 and 163 step down in height from the right part to the left, and 164 and 165 are
        // their mirror image; each pair differs only in colour, PRESSED or ARROW.
        fixed(162, PRESSED, -6, -1, 2, 2, PRESSED, -4, -3, 2, 6, PRESSED, -2, -5, 8, 10);
        fixed(163, ARROW, -6, -1, 2, 2, ARROW, -4, -3, 2, 6, ARROW, -2, -5, 8, 10);
        fixed(164, PRESSED, -6, -5, 8, 10, PRESSED, 2, -3, 2, 6, PRESSED, 4, -1, 2, 2);
        fixed(165, ARROW, -6, -5, 8, 10, ARROW, 2, -3, 2, 6, ARROW, 4, -1, 2, 2);

        // objects by type; 6, 7, 8, 9, 13, 15, 17, 20 and 24 are animated by the game
        objectFrames[1] = (short) frame(AMMO, -5, -8, 10, 8);
        objectFrames[3] = (short) frame(ENERGY, -5, -10, 10, 10);
        objectFrames[4] = (short) frame(WEAPON[2], -8, -8, 16, 8);
        objectFrames[5] = (short) frame(WEAPON[1], -8, -8, 16, 8);
        // Types 8 and 24 reuse the fixed frames 137 and 60 rather than allocating new ones.
        objectFrames[8] = 137;
        objectFrames[10] = (short) frame(0x505020, -8, -6, 16, 6);
        objectFrames[11] = (short) frame(MINE, -4, -3, 8, 3);
        objectFrames[22] = (short) frame(MINE, -6, -3, 12, 3);
        objectFrames[23] = (short) frame(0xff6060, -4, -4, 8, 4);
        objectFrames[12] = (short) frame(EXIT, -12, -32, 24, 32);
        objectFrames[14] = (short) frame(0x705030, -10, -4, 20, 4);
        objectFrames[16] = (short) frame(0x306050, -10, -8, 20, 8);
        objectFrames[18] = (short) frame(0x503060, -10, -8, 20, 8);
        objectFrames[19] = (short) frame(COIN, -4, -10, 8, 8);
        objectFrames[21] = (short) frame(0x607080, -2, -20, 4, 20);
        objectFrames[24] = 60;
        objectFrames[25] = (short) frame(0x505050, -10, -4, 20, 4);
        // Stores the 50-entry type table as anim 0, so writeAnims writes it like any other
        // sequence.
        anim(0, objectFrames);
        // anims 47..53 animate types 17, 15, 13, 20, 9, 7 and 6
        int[] animated = {0x503060, 0x306050, 0x705030, 0x607080, -1, 0x806040, 0x806040};
        int[][] shapes = {{-10, -8, 20, 8}, {-10, -8, 20, 8}, {-10, -4, 20, 4}, {-2, -20, 4, 20}, null, {-10, -26, 20, 26},
            {-12, -20, 24, 20}};
        for (int i = 0; i < 7; ++i) {
            // Index 4 reads neither animated nor shapes: its anim 51 reuses the fixed frames 130
            // and 131.
            if (i == 4) {
                anim(51, repeat(4, 130, 131));
                continue;
            }
            int[] r = shapes[i];
            int a = frame(animated[i], r[0], r[1], r[2], r[3]);
            // The second frame adds 0x20 to each channel; no channel here exceeds 0xdf, so nothing
            // carries, e.g. 0x503060 becomes 0x705080.
            int b = frame(animated[i] + 0x202020, r[0], r[1], r[2], r[3]);
            anim(47 + i, repeat(4, a, b));
        }

        // the player's anims 2..11
        anim(1, (short) frame(ENEMY[0], -8, -14, 16, 14, EYE, 3, -10, 3, 2));
        for (int w = 0; w < 3; ++w) {
            // For each weapon, anim 2+w alternates frames 1+w and 20+w every three entries, and
            // anim 5+w holds only frame 5+w.
            anim(2 + w, repeat(3, 1 + w, 20 + w));
            anim(5 + w, (short) (5 + w));
        }
        anim(8, repeat(4, 8, 24));
        // Anims 9..11 show one entry of the standing frame, then three of an attack frame; anim 10
        // pairs frame 2 with 18, the others frame 1 with 17 or 19.
        anim(9, (short) 1, (short) 17, (short) 17, (short) 17);
        anim(10, (short) 2, (short) 18, (short) 18, (short) 18);
        anim(11, (short) 1, (short) 19, (short) 19, (short) 19);
        // enemies: walk, ranged attack, melee (hits at timer 1), death, rest by the link
        int[] bases = {12, 17, 22, 26, 31, 39, 35, 43};
        int[] kinds = {1, 3, 4, 5, 6, 7, 8, 9};
        for (int i = 0; i < bases.length; ++i) {
            int c = ENEMY[kinds[i]];
            int body = frame(c, -8, -24, 16, 24, EYE, 2, -20, 4, 3);
            int step = frame(c, -8, -22, 16, 22, EYE, 2, -18, 4, 3);
            int attack = frame(c, -8, -24, 16, 24, EYE, 2, -20, 4, 3, c, 8, -16, 8, 4);
            // Each kind gets its own dead frame id although the rectangles match; writeSprites
            // still shares one sprite between them because it compares only colour and size.
            int dead = frame(DEAD, -10, -6, 20, 6);
            anim(bases[i], repeat(3, body, step));
            // The ranged attack holds one frame for four entries; the melee anim below has three
            // entries, body then the attack frame twice.
            anim(bases[i] + 1, repeat(4, attack));
            anim(bases[i] + 2, (short) body, (short) attack, (short) attack);
            anim(bases[i] + 3, repeat(6, dead));
            if (kinds[i] == 1 || kinds[i] == 3 || kinds[i] == 5) {
                // Only kinds 1, 3 and 5 get this fifth anim, and their bases leave exactly one
                // extra slot for it.
                anim(bases[i] + 4, repeat(6, frame(c, -9, -16, 18, 16)));
            }
        }
        anim(54, (short) 0);
        // effects: burst and hit, played last value first
        int small = frame(BURST, -6, -12, 12, 12);
        int middle = frame(BURST, -10, -20, 20, 20);
        int big = frame(0xffe080, -14, -28, 28, 28);
        // Each size is listed twice, so each shows for two entries.
        anim(55, (short) small, (short) small, (short) middle, (short) middle, (short) big, (short) big);
        anim(56, repeat(3, frame(EYE, -3, -3, 6, 6)));
        // the help's pictures: coin, exit, energy, ammo, gun, beam, mine, enemy, each within its line
        anim(57, (short) frame(COIN, 2, 2, 8, 8), (short) frame(EXIT, 1, 0, 10, 13), (short) frame(ENERGY, 1, 1, 10, 10),
            (short) frame(AMMO, 1, 3, 10, 8), (short) frame(WEAPON[1], 0, 4, 12, 6), (short) frame(WEAPON[2], 0, 4, 12, 6),
            (short) frame(MINE, 0, 9, 12, 3), (short) frame(ENEMY[4], 2, 0, 9, 13));
        // shot types 0..8: damage, frame, speed, stop at range
        table(58, 0, 10, 20, 6, -15, -15, 8, 8, -15);
        // Shot types 2 and 6 both use frame 69, and types 4 and 5 use 118 and 125, the first and
        // last of the spinning frames.
        table(59, 0, frame(SHOT, -3, -2, 6, 4), 69, frame(ENEMY_SHOT, -3, -2, 6, 4), 118, 125, 69,
            frame(ENEMY_SHOT, -4, -2, 8, 4), frame(0xc0ff00, -3, -3, 6, 6));
        table(60, 0, 8, 10, 6, 4, -4, 6, 6, 5);
        table(61, 0, 1, 1, 1, 0, 0, 1, 1, 1);
        // enemy kinds 0..9
        table(62, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2);
        table(63, 20, 20, 30, 16, 30, 30, 30, 30, 16, 0);
        table(64, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10);
        table(65, 16, 16, 16, 16, 16, 20, 16, 18, 16, 16);
        table(66, 20, 20, 20, 20, 30, 20, 30, 40, 30, 20);
        table(67, 2, 2, 1, 2, 3, 1, 1, 1, 2, 0);
        table(68, 8, 8, 8, 8, 12, 8, 8, 8, 12, 0);
        table(69, 10, 10, 10, 10, 20, 20, 20, 30, 30, 40);
        table(70, 3, 3, 3, 3, 6, 4, 7, 8, 3, 3);
        table(71, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11);
        // the spawner's kinds at difficulty * 6 + world * 2 + 0 or 1
        table(72, 3, 2, 3, 4, 4, 6, 3, 4, 4, 6, 6, 8, 4, 2, 6, 8, 8, 4);
    }

    // m0.png holds every sprite as a flat rectangle; sprites 65..72 are the status bar's
    private static void writeSprites() throws Exception {
        // sprites holds {colour, width, height}, or {-1, x, y, width, height} for a fixed box;
        // parts holds {sprite index, x, y} for each rectangle.
        List<int[]> sprites = new ArrayList<>();
        List<int[]> parts = new ArrayList<>();
        short[] frameStart = new short[frames.length];
        for (int f = 0; f < frames.length; ++f) {
            // frameStart records where each frame's parts begin; a {-1, 0, 0} part ends every
            // frame, so an empty frame is just that terminator.
            frameStart[f] = (short) parts.size();
            int[] frame = frames[f] == null ? new int[0] : frames[f];
            for (int p = 0; p < frame.length; p += 5) {
                int[] sprite = {frame[p], frame[p + 3], frame[p + 4]};
                int index = -1;
                // Rectangles of the same colour and size become one sprite whatever their offset,
                // e.g. the DEAD 20 by 6 rectangle of every enemy kind.
                for (int i = 0; i < sprites.size(); ++i) {
                    if (Arrays.equals(sprites.get(i), sprite)) {
                        index = i;
                    }
                }
                if (index < 0) {
                    // When a 66th distinct sprite is about to be added, the eight status bar
                    // sprites go in first, taking indices 65..72, and the new sprite becomes 73.
                    if (sprites.size() == 65) {
                        // boxes for energy, ammo, score, coins and the weapon, then the weapon icons
                        sprites.add(new int[] {-1, 2, 3, 40, 16});
                        sprites.add(new int[] {-1, 46, 3, 40, 16});
                        sprites.add(new int[] {-1, 90, 3, 60, 16});
                        sprites.add(new int[] {-1, 154, 3, 30, 16});
                        sprites.add(new int[] {-1, 188, 2, 48, 18});
                        for (int w = 0; w < 3; ++w) {
                            sprites.add(new int[] {WEAPON[w], 14, 8});
                        }
                    }
                    index = sprites.size();
                    sprites.add(sprite);
                }
                parts.add(new int[] {index, frame[p + 1], frame[p + 2]});
            }
            parts.add(new int[] {-1, 0, 0});
        }
        // sprites of one colour share one swatch, as large as the largest of them
        Map<Integer, int[]> swatches = new LinkedHashMap<>();
        for (int[] sprite : sprites) {
            // Boxes carry their own sheet position and get no swatch.
            if (sprite[0] != -1) {
                int[] swatch = swatches.computeIfAbsent(sprite[0], c -> new int[4]);
                swatch[2] = Math.max(swatch[2], sprite[1]);
                swatch[3] = Math.max(swatch[3], sprite[2]);
            }
        }
        BufferedImage sheet = new BufferedImage(256, 128, BufferedImage.TYPE_INT_ARGB);
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (Map.Entry<Integer, int[]> entry : swatches.entrySet()) {
            int[] swatch = entry.getValue();
            // Swatches fill rows left to right; one that would pass x 256 starts a new row below
            // the tallest swatch of the current row.
            if (x + swatch[2] > 256) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            swatch[0] = x;
            swatch[1] = y;
            for (int py = y; py < y + swatch[3]; ++py) {
                for (int px = x; px < x + swatch[2]; ++px) {
                    // Sets full alpha; the parts of the sheet outside every swatch stay
                    // transparent.
                    sheet.setRGB(px, py, 0xff000000 | entry.getKey());
                }
            }
            x += swatch[2];
            rowHeight = Math.max(rowHeight, swatch[3]);
        }
        int count = sprites.size();
        // Insertion happens only when a 66th sprite appears, which leaves at least 74, so a count
        // of 72 or less means the boxes were never added.
        if (count <= 72) {
            throw new IllegalStateException("sprites 65..72 need 65 sprites before them");
        }
        DataOutputStream stream = file("ch");
        int[][] placed = new int[count][];
        for (int i = 0; i < count; ++i) {
            int[] sprite = sprites.get(i);
            int[] swatch = swatches.get(sprite[0]);
            // Every colour sprite reads from its swatch's top-left corner at its own size, so a
            // smaller sprite uses only part of the shared swatch.
            placed[i] = sprite[0] == -1 ? new int[] {sprite[1], sprite[2], sprite[3], sprite[4]}
                : new int[] {swatch[0], swatch[1], sprite[1], sprite[2]};
        }
        png("m0.png", sheet);
        // Layout of ch: count, then five byte columns (all zeros, then x, y, width, height), then
        // count zero shorts, the frame starts and finally the parts in three columns.
        stream.writeShort(count);
        for (int field = -1; field < 4; ++field) {
            for (int i = 0; i < count; ++i) {
                // Positions and sizes go out as single bytes; the 256 by 128 sheet keeps every
                // position within one byte.
                stream.write(field < 0 ? 0 : placed[i][field]);
            }
        }
        for (int i = 0; i < count; ++i) {
            stream.writeShort(0);
        }
        stream.writeShort(frames.length);
        for (short start : frameStart) {
            stream.writeShort(start);
        }
        stream.writeShort(parts.size());
        for (int field = 0; field < 3; ++field) {
            // Part offsets are single bytes, so a negative offset is stored as its low byte, e.g.
            // -28 as 0xe4; the terminator's -1 index becomes 0xffff.
            for (int[] part : parts) {
                if (field == 0) {
                    stream.writeShort(part[0]);
                } else {
                    stream.write(part[field]);
                }
            }
        }
        stream.close();
    }

    private static void writeAnims() throws Exception {
        // Layout of ani: anim count, total value count, each anim's start in the value array, each
        // length, then all values; anim 0 holds 50 values, so anim 1 starts at 50.
        DataOutputStream stream = file("ani");
        int total = 0;
        for (short[] anim : anims) {
            total += anim.length;
        }
        stream.writeShort(anims.size());
        stream.writeShort(total);
        int start = 0;
        for (short[] anim : anims) {
            stream.writeShort(start);
            start += anim.length;
        }
        for (short[] anim : anims) {
            stream.writeShort(anim.length);
        }
        for (short[] anim : anims) {
            for (short value : anim) {
                stream.writeShort(value);
            }
        }
        stream.close();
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
    /**
     * Filled by writeFont with the digits first, then every other printable character of texts in
     * code order; writeTexts relies on indexOf finding each character here.
     */
    private static String glyphs;

    // glyphs 0..9 are the digits, then every other character the texts use
    private static void writeFont() throws Exception {
        // A TreeSet drops duplicates and sorts by char code, so glyph order never depends on text
        // order; space and line break are left out because writeTexts gives them their own codes.
        TreeSet<Character> used = new TreeSet<>();
        for (String text : texts) {
            for (char c : text.toCharArray()) {
                if (c > ' ' && c != '@' && (c < '0' || c > '9')) {
                    used.add(c);
                }
            }
        }
        // Digits come first so that digit d is glyph d, e.g. '7' is glyph 7.
        StringBuilder all = new StringBuilder("0123456789");
        for (char c : used) {
            all.append(c);
        }
        glyphs = all.toString();
        // If this family is not installed, AWT substitutes its default font, which changes the
        // widths and the atlas layout.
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
            // A glyph that would cross x 128 starts a new row height + 1 pixels lower.
            if (x + w > 128) {
                x = 0;
                y += height + 1;
            }
            // drawString places the baseline, so adding the ascent puts the top of the glyph's
            // cell at y.
            g.drawString(String.valueOf(c), x, y + metrics.getAscent());
            glyphX[i] = (byte) x;
            glyphY[i] = (byte) y;
            width[i] = (byte) w;
            // one free column between glyphs keeps each cell clean
            x += w + 1;
        }
        // Rows only move downward, so checking the last row covers the whole atlas.
        if (y + height > 128) {
            throw new IllegalStateException("font atlas overflow");
        }
        png("f0.png", image);
        DataOutputStream def = file("f0.def");
        // f0.def layout: glyph count, the x, y and width byte arrays, line height, space width and
        // the spacing; every value is one byte, so the count and positions must stay below 256.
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
        // One extra slot holds the total size, so text i's length is offsets[i + 1] - offsets[i];
        // the empty texts 8 and 18 get equal neighbouring offsets. Offsets are shorts, so all
        // texts together must stay under 32768 bytes.
        short[] offsets = new short[texts.length + 1];
        for (int i = 0; i < texts.length; ++i) {
            offsets[i] = (short) bytes.size();
            // Text 30 is written as the two keyboard bytes instead of its empty string, so its
            // length is 2; 7 × 4 = 28 matches the character count of text 31.
            if (i == 30) {
                bytes.write(keyboard);
                continue;
            }
            for (char c : texts[i].toCharArray()) {
                // Codes go out as single bytes: space -1 as 0xff, line break -2 as 0xfe and '@' -5
                // as 0xfb; every other character is its glyph index, always found because
                // writeFont collected the same texts.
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
        // Sound s plays MIDI note 60 + s, so sound 10 is note 70.
        byte note = (byte) (60 + sound);
        // The length is a variable-length delta time at 96 ticks per quarter: 0x84 0x40 is 4 * 128
        // + 64 = 576 ticks, six quarters or 3 s at the default 120 beats per minute, and 48 ticks
        // is half a quarter, 0.25 s.
        byte[] length = sound == 0 ? new byte[] {(byte) 0x84, 0x40} : new byte[] {48};
        DataOutputStream stream = file(sound + ".mid");
        stream.writeBytes("MThd");
        // Header chunk: six data bytes, format 0, one track, 96 ticks per quarter note.
        stream.writeInt(6);
        stream.writeShort(0);
        stream.writeShort(1);
        stream.writeShort(96);
        stream.writeBytes("MTrk");
        // Track bytes: 4 for delta 0 and note on, the length bytes, 3 for note off and 4 for delta
        // 0 and the end-of-track meta event, hence 11 + length.length.
        stream.writeInt(11 + length.length);
        // Note on at delta 0, channel 0, velocity 100.
        stream.write(new byte[] {0, (byte) 0x90, note, 100});
        stream.write(length);
        stream.write(new byte[] {(byte) 0x80, note, 0, 0, (byte) 0xff, 0x2f, 0});
        stream.close();
    }

    // tile i of every world has collision type i; each world has its own colours
    private static final String TILES = ".a^-=#/\\()[]";
    /**
     * Index in TILES is the tile id: '.' 0, 'a' 1, '^' 2, '-' 3, '=' 4, '#' 5, '/' 6, backslash 7,
     * '(' 8, ')' 9, '[' 10, ']' 11.
     */
    private static final int[] SKY = {0x1a3040, 0x181018, 0x101828};
    private static final int[] GROUND = {0x5a4028, 0x505060, 0x7070a0};
    /**
     * For tiles 5..11 the solid top runs from slopeStart at the left edge to slopeEnd at the
     * right, in pixels from the tile's top; tile 5 has both 0, a full block.
     */
    private static final byte[] slopeStart = {0, 0, 0, 6, 0, 0, 16, 0, 16, 8, 8, 0};
    private static final byte[] slopeEnd = {0, 0, 0, 6, 0, 0, 0, 16, 8, 16, 0, 8};

    /**
     * Layout of w, per world: tile count, each tile's sheet x, then each y, then each collision
     * type; the pixels go to t0.png..t2.png, eight tiles to a 128-pixel row.
     */
    private static void writeWorlds() throws Exception {
        DataOutputStream stream = file("w");
        for (int world = 0; world < 3; ++world) {
            BufferedImage sheet = new BufferedImage(128, 32, BufferedImage.TYPE_INT_RGB);
            stream.write(12);
            for (int tile = 0; tile < 12; ++tile) {
                // Tiles 0..7 lie in the first 16-pixel row and 8..11 in the second, so tile 9 sits
                // at x 16, y 16.
                stream.write(tile % 8 * 16);
            }
            for (int tile = 0; tile < 12; ++tile) {
                stream.write(tile / 8 * 16);
            }
            for (int tile = 0; tile < 12; ++tile) {
                stream.write(tile);
                int low = Math.min(slopeStart[tile], slopeEnd[tile]);
                int rise = Math.abs(slopeEnd[tile] - slopeStart[tile]);
                for (int x = 0; x < 16; ++x) {
                    // the first solid row of each column, as the game's slope table has it
                    int top = low + (rise * (slopeStart[tile] > slopeEnd[tile] ? x ^ 15 : x) >> 4);
                    for (int y = 0; y < 16; ++y) {
                        // Tiles 1..4 ignore top and paint fixed bands: tile 2 its lower half, tile
                        // 3 rows 6..9 and tile 4 rows 0..5; tile 0 and the open part of tiles
                        // 5..11 take the world's sky colour.
                        int color = tile == 1 ? 0x30d030 : tile == 2 && y >= 8 ? 0xd0d0d0 : tile == 3 && y >= 6 && y < 10
                            || tile == 4 && y < 6 ? 0x8b5a2b : tile >= 5 && y >= top ? GROUND[world] : SKY[world];
                        sheet.setRGB(tile % 8 * 16 + x, tile / 8 * 16 + y, color);
                    }
                }
            }
            png("t" + world + ".png", sheet);
        }
        stream.close();
    }

    /**
     * A 20-row map with a solid top, bottom two rows and side walls. Each feature is
     * "firstRow-lastRow:column:tiles" (or "row:column:tiles") in the characters of TILES.
     */
    private static byte[][] layout(int width, String... features) {
        // Row 0, rows 18 and 19 and the outer columns start as tile 5; later features overwrite
        // earlier ones and the border.
        byte[][] map = new byte[20][width];
        for (int row = 0; row < 20; ++row) {
            for (int column = 0; column < width; ++column) {
                map[row][column] = (byte) (row == 0 || row >= 18 || column == 0 || column == width - 1 ? 5 : 0);
            }
        }
        for (String feature : features) {
            // The limit of 3 keeps the tiles part whole; a single row such as "16" splits to one
            // number, used as both first and last row.
            String[] part = feature.split(":", 3);
            String[] rows = part[0].split("-");
            for (int row = Integer.parseInt(rows[0]); row <= Integer.parseInt(rows[rows.length - 1]); ++row) {
                for (int i = 0; i < part[2].length(); ++i) {
                    // Each character maps through TILES, so START's row 17, column 32 feature of
                    // slash, two hashes and backslash fills columns 32..35 with 6, 5, 5, 7; a
                    // column past the map's width throws ArrayIndexOutOfBoundsException.
                    map[row][Integer.parseInt(part[1]) + i] = (byte) TILES.indexOf(part[2].charAt(i));
                }
            }
        }
        return map;
    }

    // the first level of an episode: a start plateau, a tunnel, acid, spikes, a hill, two platforms
    private static final byte[][] START = layout(50, "12-17:1:###########", "16:15:###", "17:19:aa", "17:22:^",
        "17:32:/##\\", "15:37:--", "15:42:===");
    // gentle and steep hills, spikes, a low wall, acid, a tunnel and two platforms
    private static final byte[][] MAIN = layout(64, "17:9:([######])", "17:21:^", "16-17:25:##", "17:30:aa",
        "17:35:/##\\", "16:47:###", "15:51:---", "14:54:===");
    // the spawner's arena
    private static final byte[][] ARENA = layout(24, "15:4:===", "15:17:===");
    // the last level of an episode
    private static final byte[][] LAST = layout(20, "15:8:===");

    /**
     * Levels 0..14, five per world; 3, 8 and 13 share the arena lists and 4, 9 and 14 the
     * last-level lists.
     */
    private static void writeLevels() throws Exception {
        // enemies: type, column, row stood on, difficulty mask, min, max, patrol min, patrol max
        // (columns), link (an enemy index, or 100 + an object's index among the objects)
        // objects: type, column, row stood on, difficulty mask
        int[][] spawnerEnemies = {{0, 20, 18, 7, 1, 22, 2, 21, 0}, {0, 20, 18, 7, 1, 22, 2, 21, 0},
            {0, 20, 18, 7, 1, 22, 2, 21, 0}, {25, 20, 18, 7, 8, 22, 8, 22, 0}};
        int[][] spawnerObjects = {{12, 21, 18, 7}, {24, 21, 18, 7}, {19, 5, 18, 7}, {19, 11, 18, 7}, {19, 18, 15, 7},
            {3, 3, 18, 7}, {3, 13, 18, 7}, {4, 9, 18, 7}, {3, 5, 15, 7}, {3, 18, 15, 6}, {3, 15, 18, 6}};
        int[][] lastEnemies = {{59, 10, 14, 7, 3, 16, 3, 16, 0}};
        int[][] lastObjects = {{19, 5, 18, 7}, {19, 12, 18, 7}, {19, 9, 15, 7}, {3, 7, 18, 1}, {12, 17, 18, 7}};
        // Level 0's first enemy links to 100, the first object {7, 2, 12, 7}; level() turns that
        // into index 3, after the three enemies.
        level(0, START, 8, 12, new int[][] {{50, 2, 12, 7, 1, 6, 1, 6, 100}, {54, 43, 18, 7, 40, 46, 41, 45, 0},
            {54, 45, 18, 6, 40, 47, 42, 46, 0}}, new int[][] {{7, 2, 12, 7}, {19, 10, 12, 7}, {19, 38, 15, 7},
            {19, 43, 15, 7}, {3, 24, 18, 7}, {9, 25, 18, 7}, {1, 26, 18, 7}, {5, 27, 18, 7}, {4, 28, 18, 7},
            {11, 30, 18, 7}, {3, 40, 18, 1}, {12, 48, 18, 7}});
        level(1, MAIN, 2, 18, new int[][] {{50, 6, 18, 7, 3, 8, 4, 8, 100}, {55, 42, 18, 7, 39, 46, 40, 45, 0},
            {50, 58, 18, 7, 57, 60, 57, 60, 101}, {56, 44, 18, 4, 39, 46, 41, 45, 0}}, new int[][] {{13, 6, 18, 7},
            {8, 58, 18, 7}, {19, 13, 17, 7}, {19, 29, 18, 7}, {19, 52, 15, 7}, {19, 55, 14, 7}, {22, 33, 18, 7},
            {3, 40, 18, 7}, {1, 50, 18, 7}, {3, 34, 18, 6}, {12, 61, 18, 7}});
        level(2, MAIN, 2, 18, new int[][] {{52, 43, 18, 7, 39, 46, 40, 45, 0}, {50, 7, 18, 7, 3, 8, 4, 8, 100},
            {50, 58, 18, 7, 56, 60, 56, 60, 101}}, new int[][] {{15, 7, 18, 7}, {17, 58, 18, 7}, {19, 14, 17, 7},
            {19, 22, 18, 7}, {19, 53, 15, 7}, {23, 33, 18, 7}, {3, 28, 18, 7}, {5, 20, 18, 7}, {3, 50, 18, 3},
            {12, 61, 18, 7}});
        level(3, ARENA, 2, 18, spawnerEnemies, spawnerObjects);
        level(4, LAST, 2, 18, lastEnemies, lastObjects);
        level(5, START, 8, 12, new int[][] {{50, 24, 18, 7, 23, 29, 23, 28, 100}, {51, 5, 12, 7, 2, 10, 2, 9, 101},
            {56, 43, 18, 7, 40, 46, 41, 45, 0}}, new int[][] {{6, 24, 18, 7}, {14, 3, 12, 7}, {19, 10, 12, 7},
            {19, 38, 15, 7}, {19, 43, 15, 7}, {3, 28, 18, 7}, {5, 27, 18, 7}, {22, 30, 18, 7}, {12, 48, 18, 7}});
        // Links below 100 name enemies: the first enemy here links to enemy 1, the type 0 enemy at
        // column 44.
        level(6, MAIN, 2, 18, new int[][] {{57, 44, 18, 7, 39, 46, 39, 46, 1}, {0, 44, 18, 7, 39, 46, 40, 45, 0},
            {50, 7, 18, 7, 3, 8, 4, 8, 100}, {58, 58, 18, 7, 56, 60, 56, 60, 0}}, new int[][] {{20, 7, 18, 7},
            {19, 14, 17, 7}, {19, 29, 18, 7}, {19, 52, 15, 7}, {3, 41, 18, 7}, {11, 33, 18, 7},
            {3, 34, 18, 6}, {12, 61, 18, 7}});
        level(7, MAIN, 2, 18, new int[][] {{53, 43, 18, 7, 39, 46, 40, 45, 0}, {54, 58, 18, 7, 56, 60, 56, 60, 0},
            {50, 6, 18, 7, 3, 8, 4, 8, 100}}, new int[][] {{13, 6, 18, 7}, {19, 13, 17, 7}, {19, 29, 18, 7},
            {19, 52, 15, 7}, {3, 40, 18, 7}, {1, 50, 18, 7}, {3, 34, 18, 6}, {12, 61, 18, 7}});
        level(8, ARENA, 2, 18, spawnerEnemies, spawnerObjects);
        level(9, LAST, 2, 18, lastEnemies, lastObjects);
        level(10, START, 8, 12, new int[][] {{50, 24, 18, 7, 23, 29, 23, 28, 100}, {58, 43, 18, 7, 40, 46, 41, 45, 0},
            {56, 45, 18, 6, 40, 47, 42, 46, 0}}, new int[][] {{6, 24, 18, 7}, {19, 10, 12, 7}, {19, 38, 15, 7},
            {19, 43, 15, 7}, {3, 28, 18, 7}, {4, 27, 18, 7}, {11, 30, 18, 7}, {12, 48, 18, 7}});
        level(11, MAIN, 2, 18, new int[][] {{59, 20, 15, 7, 12, 28, 12, 28, 0}, {55, 42, 18, 7, 39, 46, 40, 45, 0},
            {57, 58, 18, 7, 56, 60, 56, 60, 3}, {0, 58, 18, 7, 56, 60, 56, 60, 0}}, new int[][] {{19, 13, 17, 7},
            {19, 29, 18, 7}, {19, 52, 15, 7}, {3, 40, 18, 7}, {5, 22, 18, 7}, {22, 33, 18, 7},
            {3, 34, 18, 6}, {12, 61, 18, 7}});
        level(12, MAIN, 2, 18, new int[][] {{52, 43, 18, 7, 39, 46, 40, 45, 0}, {54, 58, 18, 6, 56, 60, 56, 60, 0},
            {50, 7, 18, 7, 3, 8, 4, 8, 100}}, new int[][] {{8, 7, 18, 7}, {19, 14, 17, 7}, {19, 29, 18, 7},
            {19, 53, 15, 7}, {3, 40, 18, 7}, {4, 22, 18, 7}, {23, 33, 18, 7}, {12, 61, 18, 7}});
        level(13, ARENA, 2, 18, spawnerEnemies, spawnerObjects);
        level(14, LAST, 2, 18, lastEnemies, lastObjects);
    }

    // y of the surface an object or the player stands on: the top of row, or 6 px down on a low platform
    private static int surface(byte[][] map, int column, int row) {
        // Tile 3 is the one writeWorlds draws from row 6 down. START's object at row 15, column 38
        // stands on such a tile, so its y is 15 * 16 + 6 = 246, while the player at row 12, column
        // 8 stands on tile 5 at 192.
        return row * 16 + (map[row][column] == 3 ? 6 : 0);
    }

    private static void level(int number, byte[][] map, int playerColumn, int playerRow, int[][] enemies,
            int[][] objects) throws Exception {
        int width = map[0].length;
        DataOutputStream stream = file(String.valueOf(number));
        // number / 5 is the world, so levels 0..4 use world 0 and 10..14 world 2.
        stream.write(number / 5);
        stream.writeShort(width);
        stream.writeShort(map.length);
        for (byte[] row : map) {
            stream.write(row);
        }
        // The player's x is the centre of its column, 8 pixels in: column 8 gives 136.
        stream.writeShort(playerColumn * 16 + 8);
        stream.writeShort(surface(map, playerColumn, playerRow));
        // Enemies come first, so enemy i is also entry i of the object columns and links can index
        // this combined list.
        int[][] all = new int[enemies.length + objects.length][];
        System.arraycopy(enemies, 0, all, 0, enemies.length);
        System.arraycopy(objects, 0, all, enemies.length, objects.length);
        // Counts go out as one byte, so a level may list at most 255 entries.
        stream.write(all.length);
        for (int[] object : all) {
            stream.write(object[0]);
        }
        for (int[] object : all) {
            // column * 2 + 1 is the column's centre in 8-pixel steps: column 2 gives 5, and 5 * 8
            // = 40 = 2 * 16 + 8, the same centre the player's x uses.
            stream.write(object[1] * 2 + 1);
        }
        for (int[] object : all) {
            stream.writeShort(surface(map, object[1], object[2]));
        }
        for (int[] object : all) {
            stream.write(object[3]);
        }
        // Four byte columns follow (min, max, patrol min, patrol max), each encoded like the x
        // positions.
        stream.write(enemies.length);
        for (int field = 4; field < 8; ++field) {
            for (int[] enemy : enemies) {
                stream.write(enemy[field] * 2 + 1);
            }
        }
        for (int[] enemy : enemies) {
            // A link of 100 + k becomes k + enemies.length, the object's index in the combined
            // list; smaller links already index enemies and pass through unchanged.
            stream.writeShort(enemy[8] >= 100 ? enemy[8] - 100 + enemies.length : enemy[8]);
        }
        // one grid cell that lists every object
        stream.writeShort(1);
        stream.writeShort(1);
        stream.writeShort(0);
        stream.writeShort(all.length);
        stream.writeShort(all.length);
        for (int i = 0; i < all.length; ++i) {
            stream.write(i);
        }
        stream.close();
    }

    private static DataOutputStream file(String name) throws Exception {
        // FileOutputStream truncates an existing file; each writer closes its stream when it is
        // done.
        return new DataOutputStream(new FileOutputStream(new File(out, name)));
    }

    private static BufferedImage flat(int width, int height, int color) {
        // TYPE_INT_RGB has no alpha channel, so flat images are fully opaque.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                image.setRGB(x, y, color);
            }
        }
        return image;
    }

    private static void png(String name, BufferedImage image) throws Exception {
        // The "png" format name selects ImageIO's PNG writer, and an existing file of that name is
        // replaced.
        ImageIO.write(image, "png", new File(out, name));
    }
}
