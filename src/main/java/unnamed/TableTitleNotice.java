/*
 * Shows a hint text centred in a fixed 210 by 60 framed box, as a timed notice under the owner
 * widget.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TableTitleNotice extends TimeoutTimer{
    private TextLabel label;
    private FramePanel frame;
    
    
    public TableTitleNotice(Widget owner, String hintText, int x, int y, int width, int height, Game game)
    {
        super(owner);
        this.setPosition(15, 82);        
        this.width = 210;
        this.height = 60;
        
        label = new TextLabel();
        label.setText(hintText, this.width - 10, false);
        // With a label 24 pixels tall, top is (60 - 24) / 2 = 18.
        int top = (this.height - label.getHeight()) / 2;
        label.setPosition(5, top);
        label.setAlignment(Graphics.HCENTER);
        label.textColor = 0xB2826C;
        
        frame = new FramePanel(0, 0, getWidth(), getHeight(), game);
        addChild(frame);
        addChild(label);
        
        timeout = 2000;
    }
    
    public void setText(String text)
    {
        // Rewraps to the same width but keeps the vertical offset set in the constructor.
        label.setText(text, width - 10, false);
    }
    
}
