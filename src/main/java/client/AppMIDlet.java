/*
 * Wires the MIDlet lifecycle to MainCanvas: the constructor registers an AppController as current
 * screen, startApp shows it and picks what the display holds, and pause or destroy close it.
 */
package client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppController;
import unnamed.MainCanvas;

public class AppMIDlet extends MIDlet {

    public AppMIDlet() {
        // register the application controller.
        MainCanvas.setCurrentScreen(new AppController(this));
    }

    protected void startApp() {
        MainCanvas.getCurrentScreen().show();
        Display display = Display.getDisplay(this);
        // Keeps any displayable already current, such as after a resume; only a fresh start falls
        // back to the manager.
        if (display.getCurrent() != null)
            display.setCurrent(display.getCurrent());
        else
            display.setCurrent(MainCanvas.getManager());
    }

    protected void pauseApp() {
        MainCanvas.closeScreen();
    }

    protected void destroyApp(boolean unconditional) {
        MainCanvas.getCurrentScreen().refresh();
        MainCanvas.closeScreen();
    }

    public void quitApp() {
        // notifyDestroyed never calls destroyApp itself, so the cleanup runs first here.
        destroyApp(true);
        notifyDestroyed();
    }

}
