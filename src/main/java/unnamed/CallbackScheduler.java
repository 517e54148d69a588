package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class CallbackScheduler extends TimerTask {
    private int[] lock;
    private Vector pendingTasks;
    private Timer timer;

    public CallbackScheduler() {
        timer = null;
        lock = new int[0];
        pendingTasks = new Vector();
        timer = null;
        timer = new Timer();
        try {
            timer.schedule(this, 500L, 500L);
            return;
        } catch (IllegalStateException e) {
            IllegalStateException e1 = e;
            e.printStackTrace();
            return;
        }
    }

    public final void schedule(int frameCount, int position, char character, Callback callback) {
        int[] arr;
        synchronized (arr = lock) {
            ScheduledKeyEvent entry = new ScheduledKeyEvent(this, position, character, frameCount, callback);
            pendingTasks.addElement(entry);
            lock.notifyAll();
        }
    }

    public final void run() {
        int[] arr;
        synchronized (arr = lock) {
            if (pendingTasks.size() <= 0) {
                try {
                    lock.wait();
                } catch (InterruptedException unused) {}
            } else {
                try {
                    for (int index = 0; index < pendingTasks.size(); index++) {
                        ScheduledKeyEvent entry = (ScheduledKeyEvent) pendingTasks.elementAt(index);
                        if (--entry.frameCount == 0) {
                            switch (entry.character) {
                                case '\u0001':
                                    entry.callback.keyPressed(entry.position);
                                    break;
                                case '\u0002':
                                    entry.callback.keyReleased(entry.position);
                                    break;
                                case '\u0003':
                                    entry.callback.keyRepeated(entry.position);
                                    break;
                            }
                            pendingTasks.removeElementAt(index);
                            index--;
                        }
                    }
                } catch (Exception e) {
                    Exception e2 = e;
                    e.printStackTrace();
                }
            }
        }
    }
}
