// Stand-in deck data: remakes the two built-in decks' images. Run from the project root:
//   java stubs/decks/MakeDecks.java
// Writes stubs/decks/<fname>.zip (the download archive: img/NN.jpg, img/bk.jpg, thumb/NN.jpg, thumb/bk.jpg),
// src/main/assets/<fname>/preview.jpg, src/main/assets/default_bk.jpg and default_bk_thumb.jpg, and
// src/main/assets/decks.json with each archive's URL, size and MD5. The deck.xml files are committed as they are.
// Images are plain placeholders, JPEG quality 75: the suit's colour behind one solid shape; the shape follows the
// card's number in its suit (seven shapes), its shade every seventh number. Output is the same on every run.
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.HexFormat;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public class MakeDecks {
    // Card images about 700 px high (Deck prints card names at 3.5% of the height); thumbnails within 165x240.
    static final int W = 420, H = 700, TW = 144, TH = 240;
    static final int[] SHADES = {0xffffff, 0xc0c0c0, 0x404040, 0x000000};
    static final String[] NAMES = {"classic", "study"};
    // per deck: suit colours (wands, cups, swords, pentacles, majors), back colour, back shape colour
    static final int[][] COLOURS = {
        {0xa83c28, 0x2f5fb0, 0x707884, 0x2f8040, 0x70409a, 0x1e1e5a, 0xdcc85a},
        {0xc06818, 0x1e7fa0, 0x5a5a64, 0x6a8a1e, 0xa8306e, 0x5a1e1e, 0xf0f0f0}};

    static Shape shape(int kind) {
        double x = W / 2.0, y = H * 0.45, r = W * 0.3;
        switch (kind) {
            case 0: return new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r);
            case 1: return new Rectangle2D.Double(x - r * 0.85, y - r * 0.85, r * 1.7, r * 1.7);
            case 2: return poly(x, y - r * 1.3, x + r, y, x, y + r * 1.3, x - r, y);
            case 3: return poly(x, y - r, x + r, y + r * 0.8, x - r, y + r * 0.8);
            case 4: return poly(x, y + r, x + r, y - r * 0.8, x - r, y - r * 0.8);
            case 5: return new Rectangle2D.Double(x - r * 0.3, y - r * 1.5, r * 0.6, r * 3);
            default: return new Rectangle2D.Double(x - r, y - r * 0.3, r * 2, r * 0.6);
        }
    }

    static Shape poly(double... xy) {
        Path2D.Double p = new Path2D.Double();
        p.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) p.lineTo(xy[i], xy[i + 1]);
        p.closePath();
        return p;
    }

    static BufferedImage picture(int w, int h, int bg, int fg, int kind) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(bg));
        g.fillRect(0, 0, w, h);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.scale(w / (double) W, h / (double) H);
        g.setColor(new Color(fg));
        g.fill(shape(kind));
        g.dispose();
        return img;
    }

    static BufferedImage card(int[] colours, int i, int w, int h) {
        int suit = Math.min(i / 14, 4), rank = i - suit * 14;
        return picture(w, h, colours[suit], SHADES[rank / 7], rank % 7);
    }

    static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    static void put(ZipOutputStream zip, String name, BufferedImage img) throws IOException {
        byte[] data = jpeg(img);
        CRC32 crc = new CRC32();
        crc.update(data);
        ZipEntry e = new ZipEntry(name);
        e.setMethod(ZipEntry.STORED);
        e.setSize(data.length);
        e.setCrc(crc.getValue());
        e.setTimeLocal(LocalDateTime.of(2024, 1, 1, 0, 0));
        zip.putNextEntry(e);
        zip.write(data);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        StringBuilder json = new StringBuilder("{\n  \"decks\": [");
        for (int d = 0; d < NAMES.length; d++) {
            int[] c = COLOURS[d];
            Path zipPath = Path.of("stubs/decks", NAMES[d] + ".zip");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath.toFile()))) {
                for (int i = 0; i < 78; i++) put(zip, String.format("img/%02d.jpg", i), card(c, i, W, H));
                put(zip, "img/bk.jpg", picture(W, H, c[5], c[6], 2));
                for (int i = 0; i < 78; i++) put(zip, String.format("thumb/%02d.jpg", i), card(c, i, TW, TH));
                put(zip, "thumb/bk.jpg", picture(TW, TH, c[5], c[6], 2));
            }
            byte[] data = Files.readAllBytes(zipPath);
            json.append(d == 0 ? "\n" : ",\n").append(String.format("    {\n      \"fname\": \"%s\",\n      \"urls\": [\n"
                    + "        \"http://127.0.0.1:8765/%s.zip\"\n      ],\n      \"aprox_size\": \"%d KB\",\n      \"md5\": \"%s\"\n    }",
                    NAMES[d], NAMES[d], (data.length + 1023) / 1024,
                    HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data))));
            // preview: cards 13, 39 and 65 side by side with 1px gaps, as ImportTask makes for imports
            BufferedImage preview = new BufferedImage(TW * 3 + 2, TH, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = preview.createGraphics();
            for (int n = 0; n < 3; n++) g.drawImage(card(c, 13 + 26 * n, TW, TH), n * (TW + 1), 0, null);
            g.dispose();
            Files.write(Path.of("src/main/assets", NAMES[d], "preview.jpg"), jpeg(preview));
        }
        Files.write(Path.of("src/main/assets/default_bk.jpg"), jpeg(picture(W, H, 0x5a5a5a, 0xc8c8c8, 0)));
        Files.write(Path.of("src/main/assets/default_bk_thumb.jpg"), jpeg(picture(TW, TH, 0x5a5a5a, 0xc8c8c8, 0)));
        Files.writeString(Path.of("src/main/assets/decks.json"), json.append("\n  ]\n}\n"));
    }
}
