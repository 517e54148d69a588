package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The lcdui Canvas that hosts the root widget: a frame thread calls root.tick() and paints,
 * keys and taps go to the root.
 */
public final class AppManager extends Canvas implements Runnable {
    public static final int KEY_LEFT = -6;
    public static final int KEY_RIGHT = -7;
    public static final int KEY_CLEAR = -8;
    private static final int FRAME_MILLIS = 70;
    private static AppManager instance;

    public boolean active = true;
    private Widget root;
    private Thread thread;
    private volatile boolean running;

    private AppManager() {
        setFullScreenMode(true);
    }

    public static synchronized AppManager getInstance() {
        if (instance == null) instance = new AppManager();
        return instance;
    }

    public void setRoot(Widget root) {
        this.root = root;
        requestPaint();
    }

    // Starts the frame thread; a stopped manager can be started again
    public synchronized void start() {
        if (running) return;
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        thread = null;
    }

    public void requestPaint() {
        repaint();
    }

    public void run() {
        // A thread left over from before a stop ends even if the manager was started again
        while (running && thread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            try {
                frame();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {}
        }
    }

    // One frame: the tick, then a paint
    void frame() {
        Widget r = root;
        if (r == null) return;
        synchronized (this) {
            r.tick();
        }
        repaint();
    }

    protected void paint(Graphics g) {
        Widget r = root;
        if (r == null) return;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(MainCanvas.systemFont);
        synchronized (this) {
            r.paint(g);
        }
    }

    // Soft and clear keys have no game action
    private int safeGameAction(int keyCode) {
        if (keyCode == KEY_LEFT || keyCode == KEY_RIGHT || keyCode == KEY_CLEAR) return 0;
        try {
            return getGameAction(keyCode);
        } catch (Throwable e) {
            return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        Widget r = root;
        if (r == null) return;
        synchronized (this) {
            r.handleKeyPress(keyCode, safeGameAction(keyCode));
        }
        repaint();
    }

    protected void pointerPressed(int x, int y) {
        Widget r = root;
        if (r == null) return;
        synchronized (this) {
            r.handlePointerPress(x, y);
        }
        repaint();
    }

    protected void pointerDragged(int x, int y) {
        Widget r = root;
        if (r == null) return;
        synchronized (this) {
            r.handlePointerDrag(x, y);
        }
        repaint();
    }
}
