import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's resources: images (kept in a cache until clearCache), resource bytes and sizes, the
 * text table, text wrapping, the fonts, the sine table, frame pacing and the record stores.
 *
 * A record is written as a stack: values are appended in the order saveState writes them and read
 * back from the end, so loadState asks for them in reverse order. An int takes 2 bytes, big
 * endian, and a boolean 1 byte. A record is only read back when its length is the size the caller
 * expects, so a changed layout falls back to the defaults.
 */
final class ResourceLoader {
    static BitmapFont[] fonts;
    /** sin(d) for d in degrees 0..359, in 16.16 fixed point. */
    static final int[] sinTable = new int[360];
    private static Hashtable images = new Hashtable();
    private static long lastFrame;
    private static byte[] record;
    private static int recordPos;

    static {
        for (int d = 0; d < 360; d++) {
            sinTable[d] = (int) Math.floor(Math.sin(Math.toRadians(d)) * 65536 + 0.5);
        }
    }

    private static InputStream open(String name) {
        return ResourceLoader.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
    }

    /** Returns null when the image is missing or unreadable; out of memory reaches the caller. */
    static Image loadImage(String name) {
        Image image = (Image) images.get(name);
        if (image == null) {
            try {
                InputStream in = open(name + ".png");
                if (in == null) {
                    return null;
                }
                image = Image.createImage(in);
                in.close();
            } catch (java.io.IOException e) {
                return null;
            }
            images.put(name, image);
        }
        return image;
    }

    static void clearCache() {
        images.clear();
    }

    /** A mutable image of the given size. */
    static Image create(int width, int height) {
        return Image.createImage(width, height);
    }

    /**
     * Resamples the source rectangle to dw by dh, nearest neighbour. With keepAlpha the
     * transparent pixels stay transparent.
     */
    static Image scaleImage(Image source, int sx, int sy, int sw, int sh, int dw, int dh, int transform,
            boolean keepAlpha, boolean unused) {
        int[] from = new int[sw * sh];
        source.getRGB(from, 0, sw, sx, sy, sw, sh);
        int[] to = new int[dw * dh];
        for (int y = 0; y < dh; y++) {
            for (int x = 0; x < dw; x++) {
                to[y * dw + x] = from[(y * sh / dh) * sw + x * sw / dw];
            }
        }
        return Image.createRGBImage(to, dw, dh, keepAlpha);
    }

    /** Length of a resource in bytes: -1 when it is missing, 0 when it is empty. */
    static int resourceSize(String name) {
        byte[] data = readBytes(name, -1);
        return data == null ? -1 : data.length;
    }

    /** The whole resource when len is -1, otherwise at most len bytes; null when it is missing. */
    static byte[] readBytes(String name, int len) {
        try {
            InputStream in = open(name);
            if (in == null) {
                return null;
            }
            byte[] data = new byte[len < 0 ? 1024 : len];
            int size = 0;
            int n;
            while (size < data.length && (n = in.read(data, size, data.length - size)) > 0) {
                size += n;
                if (size == data.length && len < 0) {
                    byte[] bigger = new byte[size << 1];
                    System.arraycopy(data, 0, bigger, 0, size);
                    data = bigger;
                }
            }
            in.close();
            byte[] result = new byte[size];
            System.arraycopy(data, 0, result, 0, size);
            return result;
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /**
     * Reads the text table, a UTF-8 text with one string per line. A line that starts with '#'
     * begins the next group. Returns null when the resource is missing.
     */
    static String[][] readStrings(String name) {
        byte[] data = readBytes(name, -1);
        if (data == null) {
            return null;
        }
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return null;
        }
        Vector groups = new Vector();
        Vector group = null;
        Vector lines = lines(text);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (line.startsWith("#")) {
                group = new Vector();
                groups.addElement(group);
            } else if (group != null) {
                group.addElement(line);
            }
        }
        String[][] table = new String[groups.size()][];
        for (int i = 0; i < table.length; i++) {
            Vector g = (Vector) groups.elementAt(i);
            table[i] = new String[g.size()];
            g.copyInto(table[i]);
        }
        return table;
    }

    /** The texts are not translated, so a text is shown as it is. */
    static String localize(String text) {
        return text;
    }

    /** Texts looked up by key; the text table is indexed only, so no key is found. */
    static String get(String key) {
        return null;
    }

    /**
     * Breaks text at line breaks, keeping empty lines, then at spaces so that each line fits width
     * in the font. A word wider than the line is broken between characters. A line that starts
     * with the score marker "00000" is kept whole.
     */
    static String[] wrap(String text, BitmapFont font, int width, boolean words) {
        Vector paragraphs = lines(text);
        Vector lines = new Vector();
        for (int i = 0; i < paragraphs.size(); i++) {
            String paragraph = (String) paragraphs.elementAt(i);
            if (paragraph.startsWith("00000")) {
                lines.addElement(paragraph);
            } else {
                wrapParagraph(paragraph, font, width, words, lines);
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The lines of a text, without their line ends. */
    private static Vector lines(String text) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            lines.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
            start = end + 1;
        }
        return lines;
    }

    private static void wrapParagraph(String paragraph, BitmapFont font, int width, boolean words, Vector lines) {
        String line = paragraph;
        while (font.stringWidth(line) > width) {
            int cut = line.length() - 1;
            while (cut > 1 && font.stringWidth(line.substring(0, cut)) > width) {
                cut--;
            }
            int space = words ? line.lastIndexOf(' ', cut) : -1;
            if (space > 0) {
                lines.addElement(line.substring(0, space));
                line = line.substring(space + 1);
            } else {
                lines.addElement(line.substring(0, cut));
                line = line.substring(cut);
            }
        }
        lines.addElement(line);
    }

    /** The fonts for a screen of the given size: the system font, small on small screens. */
    static void init(Engine engine, int width, int height) {
        int size = width < 176 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;
        fonts = new BitmapFont[] { new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size)) };
    }

    static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /** Sleeps so that calls are at least frameMs apart, and always a few ms so other threads run. */
    static void waitFrame(long frameMs) {
        long wait = lastFrame + frameMs - System.currentTimeMillis();
        try {
            Thread.sleep(wait > 7 ? wait : 7);
        } catch (InterruptedException e) {
        }
        lastFrame = System.currentTimeMillis();
    }

    /** Lets the other threads (painting, sound) work once per pass of a blocking loop. */
    static void process() {
        Thread.yield();
    }

    static void openWrite(int size) {
        record = new byte[size];
        recordPos = 0;
    }

    static void writeBytes(byte[] bytes) {
        System.arraycopy(bytes, 0, record, recordPos, bytes.length);
        recordPos += bytes.length;
    }

    static byte[] encodeInt(int value) {
        return new byte[] { (byte) (value >> 8), (byte) value };
    }

    static byte[] encodeInts(int[] values) {
        byte[] bytes = new byte[values.length << 1];
        for (int i = 0; i < values.length; i++) {
            System.arraycopy(encodeInt(values[i]), 0, bytes, i << 1, 2);
        }
        return bytes;
    }

    static byte[] encodeBool(boolean value) {
        return new byte[] { (byte) (value ? 1 : 0) };
    }

    static byte[] encodeBool(boolean[] values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) (values[i] ? 1 : 0);
        }
        return bytes;
    }

    /** Stores the written record as record 1 of the named store. */
    static void commitRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, recordPos);
            } else {
                store.setRecord(1, record, 0, recordPos);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** True when the named store holds a record of exactly size bytes; reading starts at its end. */
    static boolean openRead(String name, int size) {
        record = null;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() > 0) {
                record = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        if (record == null || record.length != size) {
            return false;
        }
        recordPos = record.length;
        return true;
    }

    static int readInt(int count) {
        return readInts(count)[0];
    }

    static int[] readInts(int count) {
        int[] values = new int[count];
        recordPos -= count << 1;
        for (int i = 0; i < count; i++) {
            values[i] = (record[recordPos + (i << 1)] << 8) | (record[recordPos + (i << 1) + 1] & 0xff);
        }
        return values;
    }

    static boolean readBool() {
        return record[--recordPos] != 0;
    }

    static boolean[] readBools(int count) {
        boolean[] values = new boolean[count];
        recordPos -= count;
        for (int i = 0; i < count; i++) {
            values[i] = record[recordPos + i] != 0;
        }
        return values;
    }

    static void closeStore() {
        record = null;
    }

    static boolean recordExists(String name) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    static void clearRecord(String name) {
        deleteRecord(name);
    }
}
