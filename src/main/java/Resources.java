/*
 * A singleton cache of PNG images and localized strings, the strings read from the resource
 * /lang.dat. That file starts with a short string count and a byte language count, followed by a
 * name and an int offset per language, and then the string blocks. loadLanguage reads this index,
 * skips to the chosen block and fills the string table that getText reads.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class Resources {
    private Hashtable images;
    private Hashtable languageOffsets;
    private Hashtable strings;
    public String[] languages;
    private static Resources instance = null;
    public static Object lastValue;

    private Resources() {
        images = new Hashtable();
    }

    public static final Resources getInstance() {
        if (instance == null)
            instance = new Resources();
        return instance;
    }

    public final Image getImage(String name) {
        return (Image) images.get(name);
    }

    /**
     * On failure the trace is printed and no image is stored, so getImage returns null for that
     * name.
     */
    public final void preload(String name) {
        try {
            images.put(name, Image.createImage("/" + name + ".png"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadLanguage(String lang) {
        lang = lang.toLowerCase();
        String key;
        String val;
        Integer offset = null;
        // Language offsets are relative to the first block. With offsets 40 and 200, the second
        // language skips 160 bytes from where the index ends.
        int offsetVal = 3;
        InputStream is = Object.class.getResourceAsStream("/lang.dat");
        DataInputStream ds = new DataInputStream(is);
        try {
            int count = ds.readShort();
            int langCount = ds.readByte();
            if (lang == null || languageOffsets == null) {
                languageOffsets = new Hashtable(langCount);
                languages = new String[langCount];
                for (int i = 0; i < langCount; i++) {
                    key = ds.readUTF();
                    int langOffset = ds.readInt();
                    languages[i] = key;
                    languageOffsets.put(key, new Integer(langOffset));
                    // offsets are relative to the start of the first language block
                    if (i == 0)
                        offsetVal = langOffset;
                }
            }
            if (lang != null) {
                offset = (Integer) languageOffsets.get(lang);
                // Falls back to "en"; if neither is found, no bytes are skipped and the first
                // block is read.
                if (offset == null)
                    offset = (Integer) languageOffsets.get("en");
                if (offset != null)
                    ds.skipBytes(offset.intValue() - offsetVal);
                strings = new Hashtable(count);
                for (int i = 0; i < count; i++) {
                    key = ds.readUTF();
                    val = ds.readUTF();
                    strings.put(key, val);
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                ds.close();
            } catch (Exception e) {
            }
        }
        // Clearing the index makes every call read it again.
        languageOffsets = null;
    }

    /**
     * loadLanguage must run first so that strings exists; a missing key is returned unchanged.
     */
    public final String getText(String key) {
        lastValue = strings.get(key);
        if (lastValue != null)
            return (String) lastValue;
        return key;
    }
}
