package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class CallbackScheduler extends TimerTask {
    private int[] lock;
    private Vector pendingTasks;
    private Timer timer;

    public CallbackScheduler() {
        lock = new int[0];
        pendingTasks = new Vector();
        timer = new Timer();
        try {
            timer.schedule(this, 500L, 500L);
            return;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return;
        }
    }

    public final void schedule(int delay, int keyCode, char eventType, Callback callback) {
        synchronized (lock) {
            ScheduledKeyEvent entry = new ScheduledKeyEvent(this, keyCode, eventType, delay, callback);
            pendingTasks.addElement(entry);
            lock.notifyAll();
        }
    }

    public final void run() {
        synchronized (lock) {
            if (pendingTasks.size() <= 0) {
                try {
                    lock.wait();
                } catch (InterruptedException unused) {}
            } else {
                try {
                    for (int index = 0; index < pendingTasks.size(); index++) {
                        ScheduledKeyEvent entry = (ScheduledKeyEvent) pendingTasks.elementAt(index);
                        if (--entry.frameCount == 0) {
                            switch (entry.eventType) {
                                case '\u0001':
                                    entry.callback.keyPressed(entry.keyCode);
                                    break;
                                case '\u0002':
                                    entry.callback.keyReleased(entry.keyCode);
                                    break;
                                case '\u0003':
                                    entry.callback.keyRepeated(entry.keyCode);
                                    break;
                            }
                            pendingTasks.removeElementAt(index);
                            index--;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
