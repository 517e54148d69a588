package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 1: the MIDlet starts, shows the loading screen, runs the start-up loads and shows the login page. */
@RunWith(Emu.class)
public class StartTest {

    @Test
    public void startShowsTheLoginPage() throws Exception {
        Emu.until("the login page", new Emu.Check() {
            public boolean ok() {
                return MainCanvas.getActiveScreen() instanceof QqLoginPage;
            }
        });
        assertTrue(AppManager.getInstance().isShown());
    }
}
