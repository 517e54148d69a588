/*
 * Draws one frame of an image strip. setImage records the source rectangle's origin and splits its
 * width into equal frames. setFrame picks the index, starting at 0. paintContent copies that
 * region to the widget's top-left corner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Image widget showing one frame of a horizontal strip. A null image draws nothing.
 */
public class ImageWidget extends Widget {
    public Image image;
    public int frameWidth, frameHeight;
    private int srcX, srcY;
    private int frame;

    public ImageWidget() {
    }

    public ImageWidget(Image image) {
        setImage(image, 1);
    }

    // The image is cut into frameCount frames side by side
    public void setImage(Image image, int frameCount) {
        if (image == null) {
            setImage(null, 0, 0, 0, 0, frameCount);
        } else {
            setImage(image, 0, 0, image.getWidth(), image.getHeight(), frameCount);
        }
    }

    public void setImage(Image image, int x, int y, int w, int h, int frameCount) {
        this.image = image;
        srcX = x;
        srcY = y;
        // A frame count below one counts as one, so the division never divides by zero; width 90
        // with 3 frames gives 30 px frames.
        if (frameCount < 1) frameCount = 1;
        setFrameSize(w / frameCount, h);
    }

    public void setFrameSize(int w, int h) {
        frameWidth = w;
        frameHeight = h;
        setSize(w, h);
    }

    // -1 shows no frame
    public void setFrame(int index) {
        frame = index;
    }

    public void paintContent(Graphics g) {
        super.paintContent(g);
        if (image == null || frame < 0 || frameWidth <= 0 || frameHeight <= 0) return;
        int sx = srcX + frame * frameWidth;
        // A frame reaching past the image's right or bottom edge is not drawn; with 30 px frames
        // in a 90 px image, frame 3 starts at 90 and is skipped.
        if (sx + frameWidth > image.getWidth() || srcY + frameHeight > image.getHeight()) return;
        g.drawRegion(image, sx, srcY, frameWidth, frameHeight, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
