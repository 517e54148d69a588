/*
 * Keeps an image's encoded bytes and decodes them into an Image on first request, then drops the
 * bytes and sizes the node to the image. Loading reads the base node data, then skips the image
 * payload, whose length is a 16-bit value or, when that is 65535, a following 32-bit int.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class LazyImage extends AnimNode {
    byte[] data;
    Image image;
    final int index;
    int refCount;

    public LazyImage(int index) {
        this.index = index;
    }

    public final Image getImage() {
        if (image == null && data != null) {
            try {
                image = Image.createImage(data, 0, data.length);
                data = null;
                setSize(image.getWidth(), image.getHeight());
            } catch (Exception ex) {}
        }
        return image;
    }

    public final void load(DataInputStream stream, int version) throws IOException {
        super.load(stream, version);
        int size;
        if ((size = stream.readUnsignedShort()) == 65535) {
            size = stream.readInt();
        }
        stream.skipBytes(size);
    }
}
