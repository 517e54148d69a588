package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Animation node.
 *
 */
public class AnimNode
{


    /**
     * The child nodes; one of them (frameIndex) is shown at a time.
     */
    public AnimNode[] children;
    /**
     * Indicates whether this animation item will
     * automatically advance to the next frame on render.
     */
    public boolean autoPlay;
    /**
     * Indicates whether this animation item will
     * automatically loop to the first frame after reaching the
     * last frame.
     */
    public boolean loop;
    /**
     * The index of currently active frame in the compound
     * animation.
     */
    int frameIndex;
    /**
     * Position of this animation item, for rendering purpose.
     */
    private int posX, posY;
    /**
     * Base size of this animation item.
     */
    protected int width, height;

    /**
     * Create an animation node.
     */
    public AnimNode()
    {
        autoPlay = false;
        loop = true;
    }

    /**
     * Set properties of this animation node to the given one.
     */
    public void copyFrom(AnimNode node)
    {
        // A null node leaves this one unchanged. autoPlay and loop are not copied.
        if (node != null)
        {
            // The children array is shared with the source node, so filling a slot in one shows in
            // the other.
            children = node.children;
            frameIndex = node.frameIndex;
            posX = node.posX;
            posY = node.posY;
            width = node.width;
            height = node.height;
        }
    }

    /**
     * Sets the position of this animation item.
     */
    public final void setPosition(final int x, final int y)
    {
        posX = x;
        posY = y;
    }

    /**
     * Returns the horizontal position of this item.
     */
    public final int getX()
    {
        return posX;
    }

    /**
     * Returns the vertical position of this item.
     */
    public final int getY()
    {
        return posY;
    }

    /**
     * Sets the size of this animation item.
     */
    public final void setSize(final int w, final int h)
    {
        width = w;
        height = h;
    }

    /**
     * Returns the width of the item without its child items.
     */
    public final int getBaseWidth()
    {
        return width;
    }

    /**
     * Returns the height of the item without its child items.
     */
    public final int getBaseHeight()
    {
        return height;
    }

    /**
     * Returns the width of this animation item.
     */
    public int getWidth()
    {
        if (children != null)
        {
            // The current frame must exist and be in range. Unlike paintAt, there is no check, so
            // an empty slot or a stale index throws.
            return children[frameIndex].getWidth();
        }
        return width;
    }

    /**
     * Returns the height of this animation item.
     */
    public int getHeight()
    {
        if (children != null)
        {
            return children[frameIndex].getHeight();
        }
        return height;
    }

    /**
     * Advances to the next frame in the compound animation.
     */
    public final void nextFrame()
    {
        if (children == null)
        {
            return;
        }
        // Without loop, the last frame stays current. A refresh is requested either way.
        if (frameIndex + 1 < children.length)
        {
            frameIndex++;
        }
        else
        {
            if (loop)
            {
                frameIndex = 0;
            }
        }
        AppManager.getInstance().requestPaint();
    }

    /**
     * Resets the compound animation to its first frame.
     *
     * @param frame Not used.
     */
    public final void reset(int frame)
    {
        // The argument is ignored; the index always goes back to zero.
        frameIndex = 0;
        AppManager.getInstance().requestPaint();
    }

    /**
     * Pre-allocates space for the given number of child
     * animation nodes.
     */
    public final void allocChildren(final int numChildren)
    {
        // Slots start as null and getChild returns null for them until filled. frameIndex is not
        // reset, so it can now lie beyond a shorter array.
        children = new AnimNode[numChildren];
    }

    /**
     * Returns the child animation at the given index.
     */
    public final AnimNode getChild(final int index)
    {
        if (children == null)
        {
            return null;
        }
        return (children[index]);
    }

    /**
     * Paints this animation item on a graphics canvas.
     *
     * @param g The graphics object to paint with.
     */
    public final void paint(Graphics g)
    {
        paintAt(g, posX, posY);
    }

    /**
     * Paints this animation item at position (x, y).
     */
    public void paintAt(Graphics g, int x, int y)
    {
        AnimNode[] nodes;
        // A local copy keeps the null check and the indexing on the same array.
        if ((nodes = children) != null)
        {
            final int numChildren = nodes.length;
            // An out-of-range index paints nothing and does not advance.
            if (frameIndex >= 0 && frameIndex < numChildren)
            {
                nodes[frameIndex].paintAt(g, x, y);
                if (autoPlay)
                {
                    // Advances one frame per paint, so playback speed follows the repaint rate,
                    // and the refresh keeps repaints coming.
                    nextFrame();
                }
            }
        }
    }

    /**
     * Loads this node from a stream; does nothing here.
     */
    public void load(DataInputStream in, int version) throws IOException
    {
    }

    /**
     * Creates a content panel wrapping this node.
     */
    public final ContentPanel createPanel()
    {
        ContentPanel p = new ContentPanel();
        p.content = this;
        if (this != null)
        {
            p.setSize(this.getWidth(), this.getHeight());
        }

        p.enabled = false;
        return p;
    }


}
