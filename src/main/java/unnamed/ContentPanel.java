/*
 * A widget that paints its own content first, then the optional AnimNode in content on top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ContentPanel extends Widget {
    AnimNode content;
    
    public final void paintContent(final Graphics graphics) {
        super.paintContent(graphics);
        if(content != null) content.paint(graphics);    
    }    
}
