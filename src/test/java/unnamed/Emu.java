package unnamed;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator: the packaged suite is started from its JAD in the build folder
 * with no window (240x320 screen, record store in memory), and the test methods run on a twin of the
 * test class loaded by the MIDlet class loader, so that they see the running program's own classes,
 * statics and resources. Each test class gets a JVM of its own (surefire reuseForks=false), so each
 * starts the program anew. Test classes are rewritten by the emulator's loader: no lambdas in them.
 * The static helpers below drive the running program as a user would.
 */
public class Emu extends BlockJUnit4ClassRunner {

    private final Class<?> twin;

    public Emu(Class<?> testClass) throws Exception {
        super(testClass);
        twin = load(testClass);
    }

    private static Class<?> load(Class<?> testClass) throws Exception {
        System.setProperty("java.awt.headless", "true");
        File target = new File(System.getProperty("emu.target", "target")).getAbsoluteFile();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "delegating", "--resizableDevice", "240", "320",
                new File(target, "gomoku-hall.jad").getPath()});
        MIDletClassLoader loader = (MIDletClassLoader) midlet(10000).getClass().getClassLoader();
        File tests = new File(target, "test-classes");
        // the stand-ins are Java SE programs of their own: the host's loader keeps them
        String[] stubs = new File(tests, "stubs").list();
        for (int i = 0; stubs != null && i < stubs.length; i++)
            if (stubs[i].endsWith(".class"))
                loader.disableClassPreporcessing("stubs." + stubs[i].substring(0, stubs[i].length() - 6));
        // the helpers below reach the emulator through the host's own classes
        loader.disableClassPreporcessing(MIDletBridge.class.getName());
        loader.disableClassPreporcessing(MIDletAccess.class.getName());
        loader.disableClassPreporcessing(DisplayAccess.class.getName());
        loader.addURL(tests.toURI().toURL());
        return loader.loadClass(testClass.getName());
    }

    /** The running MIDlet, once the emulator has started it. */
    public static MIDlet midlet(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (MIDletBridge.getCurrentMIDlet() == null
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("client.AppMIDlet")) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("the MIDlet did not start");
            Thread.sleep(50);
        }
        return MIDletBridge.getCurrentMIDlet();
    }

    /** A condition polled by until. */
    public interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to 20 seconds for the condition; fails with what was awaited. */
    public static void until(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    private static DisplayAccess display() throws InterruptedException {
        return MIDletBridge.getMIDletAccess(midlet(10000)).getDisplayAccess();
    }

    /** Presses and releases each key as the phone's keypad would (soft keys -6 and -7). */
    public static void keys(int... codes) throws Exception {
        for (int code : codes) {
            display().keyPressed(code);
            display().keyReleased(code);
            Thread.sleep(150);
        }
    }

    /** A tap on the screen at (x, y). */
    public static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        Thread.sleep(150);
    }

    /** Pauses the MIDlet as the phone does for a call, or resumes it. */
    public static void pause(boolean paused) throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet(10000));
        if (paused) access.pauseApp(); else access.startApp();
    }

    protected Object createTest() throws Exception {
        return twin.getConstructor().newInstance();
    }

    protected Statement methodInvoker(FrameworkMethod method, Object test) {
        return call(method, test);
    }

    protected Statement withBeforeClasses(Statement next) {
        return before(BeforeClass.class, null, next);
    }

    protected Statement withAfterClasses(Statement next) {
        return after(AfterClass.class, null, next);
    }

    protected Statement withBefores(FrameworkMethod method, Object target, Statement next) {
        return before(Before.class, target, next);
    }

    protected Statement withAfters(FrameworkMethod method, Object target, Statement next) {
        return after(After.class, target, next);
    }

    /** Runs the twin's methods marked kind, then next. */
    private Statement before(Class<? extends Annotation> kind, final Object target, final Statement next) {
        final List<FrameworkMethod> befores = getTestClass().getAnnotatedMethods(kind);
        return new Statement() {
            public void evaluate() throws Throwable {
                for (FrameworkMethod m : befores) call(m, target).evaluate();
                next.evaluate();
            }
        };
    }

    /** Runs next, then the twin's methods marked kind. */
    private Statement after(Class<? extends Annotation> kind, final Object target, final Statement next) {
        final List<FrameworkMethod> afters = getTestClass().getAnnotatedMethods(kind);
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    next.evaluate();
                } finally {
                    for (FrameworkMethod m : afters) call(m, target).evaluate();
                }
            }
        };
    }

    /** Invokes the twin's method of the same name (a static one where target is null). */
    private Statement call(final FrameworkMethod method, final Object target) {
        return new Statement() {
            public void evaluate() throws Throwable {
                Method m = twin.getMethod(method.getName());
                try {
                    m.invoke(target);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }
}
