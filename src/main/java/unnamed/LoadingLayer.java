/*
 * Spreads the start-up loads over frames: each tick runs one batch and then asks for a repaint, so
 * the bar can advance between batches. The fifth batch replaces this screen with the login page.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * First screen: shows a loading bar while its first frames run the start-up loads, then shows the
 * login page.
 */
public class LoadingLayer extends Screen {
    private int step;

    public LoadingLayer() {
        backgroundColor = 0xf7e7c6;
    }

    public void tick() {
        super.tick();
        // step is read before it is raised, so the first tick matches no case and steps past 5 do
        // nothing.
        switch (step++) {
        case 1:
            QqLoginPage.loadAccounts();
            SettingsScreen.load();
            break;
        case 2:
            ServerConnection.loadServerList();
            NetworkSession.loadSettings(AppController.getInstance().getMidlet());
            break;
        case 3:
            CommandHandler.loadStamps();
            CommandHandler.loadUuid();
            break;
        case 4:
            AppController.getInstance().initSession();
            CommandHandler.sendStamps();
            break;
        case 5:
            MainCanvas.showScreen(new QqLoginPage());
            break;
        }
        AppManager.getInstance().requestPaint();
    }

    public void paintContent(Graphics g) {
        super.paintContent(g);
        g.setColor(0x3e1c10);
        g.drawString("\u6b63\u5728\u52a0\u8f7d...", width / 2, height / 2 - 20, Graphics.TOP | Graphics.HCENTER);
        int w = width * 2 / 3, x = (width - w) / 2, y = height / 2 + 4;
        g.drawRect(x, y, w, 8);
        // Uses the already raised step. Example: w 160 and step 2 fill 157 * 2 / 5 = 62 pixels.
        g.fillRect(x + 2, y + 2, (w - 3) * Math.min(step, 5) / 5, 5);
    }
}
