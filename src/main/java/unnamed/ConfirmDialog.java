package unnamed;

/**
 * The yes/no bar at the bottom of the table. The first soft key sends the yes action to the
 * owner, the second the no action; with autoCloseSeconds set it closes by itself and sends
 * cancelAction.
 */
public final class ConfirmDialog extends MessageBox {
    public boolean blocking;
    public long autoCloseSeconds;
    public Widget cancelAction;
    private long shownAt;

    public ConfirmDialog(Widget owner, int x, int y, int w, int h, String text, Game game) {
        super(owner, null);
        fillColor = -1;
        borderColor = -1;
        setBounds(x, y, w, h);
        addChild(new FramePanel(0, 0, w, h, game));
        setText(text);
        setSoftKeys(null, null);
    }

    public final void setActions(Widget onYes, Widget middle, Widget onNo) {
        okTag = onYes;
        cancelTag = onNo;
    }

    public void show() {
        shownAt = System.currentTimeMillis();
        super.show();
    }

    public void tick() {
        super.tick();
        if (autoCloseSeconds > 0 && !isClosed() && System.currentTimeMillis() - shownAt >= autoCloseSeconds * 1000L) {
            close();
            if (cancelAction != null && owner != null) {
                owner.dispatchEvent(cancelAction, this);
            }
        }
    }
}
