package unnamed;

// Receives key events replayed by CallbackScheduler
public interface Callback {
    void keyPressed(int keyCode);

    void keyReleased(int keyCode);

    void keyRepeated(int keyCode);
}
