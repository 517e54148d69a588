/*
 * Collects static loaders for the app's resources and storage, alongside an instance wrapper for
 * one BrowserView. loadImages and loadSprites pull chosen entries out of a sprite pack through
 * readSpritePack, which uses readTyped for each entry's length-prefixed bytes; loadTexts picks
 * strings out of /txt.pak by position. readTyped and writeTyped are the matching array codecs, and
 * readRecords, writeRecords and writeRecord move byte arrays in and out of a named record store.
 * The instance methods hold no state besides view.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Wraps BrowserView. Every view call is skipped when the view is null or disposed, and some view
 * exceptions are printed instead of thrown.
 */
public class SafeBrowserView {
    /**
     * Stays null when the BrowserView constructor throws a NullPointerException; every forwarding
     * method then returns its default instead of calling through.
     */
    public BrowserView view;

    public SafeBrowserView() {}

    /**
     * The result always has ids.length slots, in the order of ids. If the pack cannot be read or
     * an id is not found, readSpritePack gives null and every slot stays null. Each byte entry is
     * released as soon as it has been decoded.
     */
    public static Image[] loadImages(int[] ids, String path) {
        Image[] images = new Image[ids.length];
        byte[][] entries;
        if ((entries = readSpritePack(ids, path, 0)) != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = Image.createImage(entries[i], 0, entries[i].length);
                entries[i] = null;
            }
        }
        return images;
    }

    /**
     * loadImages never returns null, so one ImageWidget is always built per id, each given its
     * image with the argument 1, even when that image is null.
     */
    public static ImageWidget[] loadSprites(int[] ids, String path) {
        Image[] images = loadImages(ids, path);
        ImageWidget[] sprites = null;
        if (images != null) {
            sprites = new ImageWidget[images.length];
            for (int i = 0; i < images.length; i++) {
                sprites[i] = new ImageWidget();
                sprites[i].setImage(images[i], 1);
            }
        }
        return sprites;
    }

    /**
     * The path is resolved against the root of the application's classpath.
     * Class.getResourceAsStream gives null when nothing is there, and the readers below then meet
     * that null as an exception.
     */
    public static InputStream openResource(String path) {
        return new Object().getClass().getResourceAsStream(path);
    }

    /**
     * Returns the raw bytes of the wanted group-0 entries, each in the slot IndexMapper.indexOf
     * gives for that entry's position among ids. Gives null when ids is null or empty, when
     * reading fails, or when the pack ends before every id is found. A path without a leading
     * slash gets one added.
     */
    public static byte[][] readSpritePack(int[] ids, String path, int offset) {
        if (ids != null && ids.length != 0) {
            if (!path.startsWith("/")) {
                path = new StringBuffer().append("/").append(path).toString();
            }
            InputStream input = null;
            if (path.startsWith("/")) {
                input = openResource(path);
            }
            DataInputStream reader = new DataInputStream(input);
            l1: {
                byte[][] entries;
                l2: {
                    try {
                        entries = null;
                        if (ids != null) {
                            entries = new byte[ids.length][];
                        }
                        // The header fields before the group count are read only to move past
                        // them: an int, four unsigned bytes, a UTF string and one byte.
                        reader.readInt();
                        reader.readUnsignedByte();
                        reader.readUnsignedByte();
                        reader.readUnsignedByte();
                        reader.readUnsignedByte();
                        reader.readUTF();
                        reader.readByte();
                        byte groupCount = reader.readByte();
                        int loaded = 0;
                        // Only entries of group 0 are examined; a wanted one is stored and
                        // counted, and any other is skipped by its length.
                        for (int group = 0; group < groupCount; group++) {
                            short entryCount = reader.readShort();
                            for (int entry = 0; entry < entryCount; entry++) {
                                switch (group) {
                                    case 0:
                                        {
                                            int index;
                                            // A wanted entry is read with its length prefix,
                                            // and scanning stops as soon as every id has
                                            // been found.
                                            if ((index = IndexMapper.indexOf(entry, ids)) >= 0 && group == 0) {
                                                // readTyped with count 0 and type 3 reads the
                                                // entry's own 16-bit length, or the int that follows
                                                // a 65535 length, and then the bytes.
                                                entries[index] = (byte[]) readTyped(reader, 0, 3);
                                                loaded++;
                                                if (loaded == ids.length) {
                                                    break l2;
                                                }
                                                break;
                                            }
                                            int size;
                                            // Uses the same length rule as readTyped type 3, so
                                            // skipping stays aligned. Bytes 00 10 skip 16 bytes,
                                            // while FF FF is followed by an int giving the real
                                            // length.
                                            if ((size = reader.readShort() & 0xffff) == 65535) {
                                                size = reader.readInt();
                                            }
                                            reader.skipBytes(size);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                        }
                        // Reaching here means the groups ran out before every id was found, which
                        // makes the whole result null rather than a partial array.
                        break l1;
                    } catch (Exception e) {
                        try {
                            reader.close();
                            input.close();
                            return null;
                        } catch (Exception e1) {
                            return null;
                        }
                    } catch (Throwable e) {
                        try {
                            reader.close();
                            input.close();
                        } catch (Exception e1) {}
                        throw e;
                    }
                }
                // Reached only by break l2, once every id has been found.
                byte[][] result = null;
                try {
                    result = entries;
                    reader.close();
                    input.close();
                } catch (Exception e) {}
                return result;
            }
            try {
                reader.close();
                input.close();
            } catch (Exception e) {}
            return null;
        }
        return null;
    }

    /**
     * Type 0 reads UTF strings, 1 ints, 2 shorts and 3 raw bytes. A count of 0 or less means an
     * unsigned 16-bit count (0..65535) is read first; for bytes, a count of 65535 means the real
     * count follows as an int. An unknown type returns null after the count has been consumed.
     */
    public static Object readTyped(DataInputStream stream, int count, int type) throws IOException {
        if (count <= 0) {
            count = stream.readShort() & 0xffff;
        }
        if (count < 0) {
            return null;
        }
        switch (type) {
            case 0:
                {
                    String[] strings = new String[count];
                    for (int index = 0; index < count; index++) {
                        strings[index] = stream.readUTF();
                    }
                    return strings;
                }
            case 1:
                {
                    int[] ints = new int[count];
                    for (int index = 0; index < count; index++) {
                        ints[index] = stream.readInt();
                    }
                    return ints;
                }
            case 2:
                {
                    short[] shorts = new short[count];
                    for (int index = 0; index < count; index++) {
                        shorts[index] = stream.readShort();
                    }
                    return shorts;
                }
            case 3:
                {
                    if (count == 65535) {
                        count = stream.readInt();
                    }
                    byte[] bytes = new byte[count];
                    // DataInputStream.read may fill fewer bytes than asked, so the loop adds each
                    // result to index until all count bytes are in.
                    for (int index = 0; index < count; index += stream.read(bytes, index, count - index)) {}
                    return bytes;
                }
            default:
                return null;
        }
    }

    /**
     * Mirror of readTyped: a 16-bit count followed by the elements, so bytes must number fewer than
     * 65535, which readTyped takes as the mark of an int count. A null value writes count 0,
     * which readTyped with count 0 reads back as an empty array.
     */
    public static void writeTyped(DataOutputStream stream, Object value, int count, int type) throws IOException {
        if (value == null) {
            stream.writeShort(0);
            return;
        }
        switch (type) {
            case 0:
                {
                    String[] strings;
                    int length = (strings = (String[]) value).length;
                    // The count goes out as 16 bits, matching the unsigned count readTyped reads
                    // when passed 0.
                    stream.writeShort(length);
                    for (int index = 0; index < length; index++) {
                        stream.writeUTF(strings[index]);
                    }
                    return;
                }
            case 1:
                {
                    int[] ints;
                    int length = (ints = (int[]) value).length;
                    stream.writeShort(length);
                    for (int index = 0; index < length; index++) {
                        stream.writeInt(ints[index]);
                    }
                    return;
                }
            case 2:
                {
                    short[] shorts;
                    int length = (shorts = (short[]) value).length;
                    stream.writeShort(length);
                    for (int index = 0; index < length; index++) {
                        stream.writeShort(shorts[index]);
                    }
                    return;
                }
            case 3:
                {
                    byte[] bytes;
                    int length = (bytes = (byte[]) value).length;
                    stream.writeShort(length);
                    stream.write(bytes, 0, length);
                    break;
                }
            default:
                // An unknown type writes nothing, not even a count, unlike a null value.
                break;
        }
    }

    /**
     * Opens without creating, so a missing store throws and null comes back. Record ids start at
     * 1, so slot i holds record i + 1. If a getRecord fails, the array comes back with the records
     * read so far and nulls after them. The store is closed on every path.
     */
    public static byte[][] readRecords(String name) {
        RecordStore store = null;
        byte[][] records = null;
        try {
            if ((store = RecordStore.openRecordStore(name, false)) != null) {
                records = new byte[store.getNumRecords()][];
                for (int i = 0; i < records.length; i++) {
                    records[i] = store.getRecord(i + 1);
                }
            }
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
                return records;
            } catch (Throwable e1) {
                return records;
            }
        } catch (Throwable e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Throwable e1) {}
            throw e;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Throwable e) {}
        return records;
    }

    /**
     * Returns true only when every record was written. Records are overwritten in place by id i +
     * 1 where the store already has one, and appended otherwise. A store holding more records than
     * given is first deleted and recreated, so no stale records remain past the end. Example: 3
     * stored and 5 given sets records 1 to 3 and adds two more.
     */
    public static boolean writeRecords(String name, byte[][] records) {
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() > records.length) {
                try {
                    store.closeRecordStore();
                } catch (Throwable e) {}
                try {
                    RecordStore.deleteRecordStore(name);
                } catch (Throwable e) {}
                store = RecordStore.openRecordStore(name, true);
            }
            for (int i = 0; i < records.length; i++) {
                if (i < store.getNumRecords()) {
                    store.setRecord(i + 1, records[i], 0, records[i].length);
                } else {
                    store.addRecord(records[i], 0, records[i].length);
                }
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Throwable e) {}
        }
        return true;
    }

    /**
     * Keeps the data in record 1 of the store: it is overwritten when the store has any record and
     * added otherwise, with the store created if absent. Any exception gives false.
     */
    public static boolean writeRecord(String name, byte[] data, int offset, int length) {
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() > 0) {
                store.setRecord(1, data, 0, length);
            } else {
                store.addRecord(data, 0, length);
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Throwable e) {}
        }
        return true;
    }

    /**
     * Scans /txt.pak up to the wanted text, so each call opens and reads the file again; a missing
     * text gives null.
     */
    public static String loadText(int id) {
        return loadTexts(new int[]{id})[0];
    }

    /**
     * /txt.pak holds a 16-bit count, then each text as modified UTF-8 with an unsigned 16-bit
     * length. Unwanted texts are passed over by reading that length and skipping it. Each wanted
     * text goes to the slot IndexMapper.indexOf gives, and scanning stops once every id is found.
     * On a read failure, the texts found so far are returned and the rest stay null.
     */
    public static String[] loadTexts(int[] ids) {
        InputStream input = openResource("/txt.pak");
        DataInputStream reader = new DataInputStream(input);
        String[] texts = new String[ids.length];
        l1: {
            try {
                int found = 0;
                short count = reader.readShort();
                for (int index = 0; index < count; index++) {
                    int slot;
                    if ((slot = IndexMapper.indexOf(index, ids)) >= 0) {
                        texts[slot] = reader.readUTF();
                        found++;
                        if (found == ids.length) {
                            break l1;
                        }
                    } else {
                        reader.skipBytes(reader.readUnsignedShort());
                    }
                }
            } catch (Exception e) {
                try {
                    input.close();
                    reader.close();
                    return texts;
                } catch (Exception e1) {
                    return texts;
                }
            } catch (Throwable e) {
                try {
                    input.close();
                    reader.close();
                } catch (Exception e1) {}
                throw e;
            }
        }
        try {
            input.close();
            reader.close();
        } catch (Exception e) {}
        return texts;
    }

    /**
     * The view is built with these bounds, listeners and midlet, plus this wrapper's hashCode. A
     * NullPointerException during construction is printed and leaves view null, making the wrapper
     * inert.
     */
    public SafeBrowserView(short x, short y, short width, short height, NavigationListener navigationListener, MIDlet midlet, int mode, int extra, ViewListener listener) {
        view = null;
        try {
            view = new BrowserView(x, y, width, height, navigationListener, midlet, 2, 4, listener, hashCode());
            return;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }
    }

    public void setBounds(short x, short y, short width, short height) {
        if (view != null && !view.isDisposed()) {
            view.setBounds(x, y, width, height);
        }
    }

    /**
     * A NullPointerException from the view's paint is printed and painting goes on without the
     * view.
     */
    public void paint(Graphics graphics) {
        if (view != null && !view.isDisposed()) {
            try {
                view.paint(graphics);
                return;
            } catch (NullPointerException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Both input methods return false, meaning not handled, when there is no live view.
     */
    public boolean handleClick(int x, int y) {
        if (view != null && !view.isDisposed()) {
            return view.handleClick(x, y);
        }
        return false;
    }

    public boolean handleKey(int key) {
        boolean pressed = false;
        if (view != null && !view.isDisposed()) {
            pressed = view.handleKey(key);
        }
        return pressed;
    }

    /**
     * Occurrences of the marker in url are replaced with replacement before opening; a url without
     * the marker is opened unchanged.
     */
    public void openPage(String url, byte[] data, String replacement) {
        // The marker replacement goes through PacketReader.replace, which turns a null replacement
        // into an empty string. Null pointer and illegal argument exceptions from opening are
        // printed, and the call returns as if done.
        if (view != null && !view.isDisposed()) {
            try {
                String marker = "@{MGHALLGID}";
                if (url != null && url.indexOf(marker) != -1) {
                    url = PacketReader.replace(url, 0, marker, replacement);
                }
                view.openPage(url, data, false);
                return;
            } catch (NullPointerException e) {
                e.printStackTrace();
                return;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Uses the same guard and exception handling as openPage, for a prepared HttpRequest instead
     * of a url.
     */
    public void openRequest(HttpRequest packet) {
        if (view != null && !view.isDisposed()) {
            try {
                view.openRequest(packet, false);
                return;
            } catch (NullPointerException e) {
                e.printStackTrace();
                return;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    public void startView() {
        if (view != null && !view.isDisposed()) {
            view.start();
        }
    }

    public void stopView() {
        if (view != null && !view.isDisposed()) {
            view.stop();
        }
    }

    /**
     * Gives null when there is no live view, so callers must check before use.
     */
    public ViewScreen getScreen() {
        if (view != null && !view.isDisposed()) {
            return view.getScreen();
        }
        return null;
    }

    public void setScreen(SettableViewScreen screen) {
        if (view != null && !view.isDisposed()) {
            view.setScreen(screen);
        }
    }

    /**
     * The four state checks that follow all answer false when the view is missing or disposed.
     */
    public boolean isReady() {
        if (view != null && !view.isDisposed()) {
            return view.isReady();
        }
        return false;
    }

    public boolean isActive() {
        if (view != null && !view.isDisposed()) {
            return view.isActive();
        }
        return false;
    }

    public boolean isLoading() {
        if (view != null && !view.isDisposed()) {
            return view.isLoading();
        }
        return false;
    }

    public boolean isPaused() {
        if (view != null && !view.isDisposed()) {
            return view.isPaused();
        }
        return false;
    }

    /**
     * BrowserView.releaseAll is static; this instance's view only decides whether it is called.
     */
    public void releaseAll() {
        if (view != null && !view.isDisposed()) {
            BrowserView.releaseAll();
        }
    }

    /**
     * Unlike the methods above, isLoaded, isOpen and isDisposed test only for null, so they still
     * query a disposed view. isDisposed is false when view is null, so it cannot tell apart a view
     * that failed to build.
     */
    public boolean isLoaded() {
        if (view != null) {
            return view.isLoaded();
        }
        return false;
    }

    public boolean isOpen() {
        if (view != null) {
            return view.isOpen();
        }
        return false;
    }

    public boolean isDisposed() {
        if (view != null) {
            return view.isDisposed();
        }
        return false;
    }

    public void setText(String key, String value, String text) {
        if (view != null && !view.isDisposed()) {
            view.setText(key, value, text);
        }
    }
}
