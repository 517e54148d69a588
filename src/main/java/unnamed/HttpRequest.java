package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One HTTP request of the hall session: the request id, the target URL, the body and the method.
 * type is set by the sender, so the request id is kept apart in id.
 */
public final class HttpRequest {
    public short id;
    public String url;
    public byte[] data;
    public Object listener;
    public String method = "POST";
    public NetworkSession session;
    public int type;

    public HttpRequest(short id, String url, byte[] data, Object listener) {
        this.id = id;
        this.url = url;
        this.data = data;
        this.listener = listener;
    }

    public static boolean areEqual(byte[] a, byte[] b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Nearest-pixel scaling; the source comes back unchanged when the size is already right or
     * not positive.
     */
    public static Image scaleImage(Image source, short width, short height) {
        int w = source.getWidth();
        int h = source.getHeight();
        if (width <= 0 || height <= 0 || (w == width && h == height)) {
            return source;
        }
        int[] src = new int[w * h];
        source.getRGB(src, 0, w, 0, 0, w, h);
        int[] dst = new int[width * height];
        for (int y = 0; y < height; y++) {
            int sy = y * h / height;
            for (int x = 0; x < width; x++) {
                dst[y * width + x] = src[sy * w + x * w / width];
            }
        }
        return Image.createRGBImage(dst, width, height, true);
    }

    public static boolean containsPoint(int x, int y, int left, int top, int width, int height) {
        return x >= left && x < left + width && y >= top && y < top + height;
    }
}
