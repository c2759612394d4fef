import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs InitialD in MicroEmulator's headless device the way the emulator loads a MIDlet (its own
 * class loader, so each launch starts from fresh classes; the record stores stay for the next
 * launch) and plays it through the phone's keys. Game state is read by name through that loader.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** URLs the MIDlet handed to platformRequest. */
    final List<String> links = Collections.synchronizedList(new ArrayList<String>());
    private Common emulator;
    MIDlet midlet;

    /** Starts the emulator and the MIDlet, up to its first screen. */
    static Phone start() throws Exception {
        return new Phone().launch();
    }

    /** Starts the MIDlet again in the same emulator, as a player does after leaving the game. */
    Phone launch() throws Exception {
        if (emulator == null) {
            Headless headless = new Headless();
            Field field = Headless.class.getDeclaredField("context");
            field.setAccessible(true);
            final EmulatorContext device = (EmulatorContext) field.get(headless);
            EmulatorContext context = (EmulatorContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] { EmulatorContext.class }, new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("platformRequest")) {
                                links.add((String) args[0]);
                                return Boolean.FALSE;
                            }
                            return method.invoke(device, args);
                        }
                    });
            emulator = new Common(context);
            emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "InitialD")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        emulator.initMIDlet(true);
        waitFor("the MIDlet to start", new Callable<Boolean>() {
            public Boolean call() {
                MIDlet now = MIDletBridge.getCurrentMIDlet();
                return now != before && now != null && now.getClass().getName().equals("InitialD");
            }
        });
        midlet = MIDletBridge.getCurrentMIDlet();
        return this;
    }

    /** The current displayable, or null once the MIDlet has ended. */
    Displayable screen() {
        try {
            return Display.getDisplay(midlet).getCurrent();
        } catch (NullPointerException ended) {
            return null;
        }
    }

    /** The class name of the current displayable, or "" before there is one. */
    String shown() {
        Displayable current = screen();
        return current == null ? "" : current.getClass().getName();
    }

    /** A class of the running game. */
    Class<?> type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    private Field field(String path) throws Exception {
        int dot = path.lastIndexOf('.');
        Field field = type(path.substring(0, dot)).getDeclaredField(path.substring(dot + 1));
        field.setAccessible(true);
        return field;
    }

    /** A static field of the game, such as "GameScreen2.gameMode". */
    Object get(String path) throws Exception {
        return field(path).get(null);
    }

    /** A number held in a static field, or in an array element: num("GameScreen2.saveData", 10). */
    int num(String path, int... index) throws Exception {
        Object value = get(path);
        for (int i : index) {
            value = Array.get(value, i);
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        }
        return ((Number) value).intValue();
    }

    /** A field of the current scene or of another game object. */
    static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        Field field = null;
        while (field == null) {
            try {
                field = type.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
        field.setAccessible(true);
        return field.get(owner);
    }

    static int num(Object owner, String name) throws Exception {
        Object value = field(owner, name);
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
    }

    void set(String path, Object value) throws Exception {
        field(path).set(null, value);
    }

    /** Calls a static method of the game, such as GameScreen2.setFrameRate. */
    Object call(String cls, String name, Object... args) throws Exception {
        for (Method method : type(cls).getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The scene the game loop runs now (title, stage select or race). */
    Object scene() throws Exception {
        Field field = type("GameCanvas").getDeclaredField("scene");
        field.setAccessible(true);
        return field.get(screen());
    }

    /** Record 1 of the record store save.dat, as the phone holds it. */
    static byte[] saved() throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("save.dat", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Waits until the current displayable is of this class, such as "LogoScreen". */
    void waitShown(final String name) throws Exception {
        waitFor("the " + name + " screen", new Callable<Boolean>() {
            public Boolean call() {
                return shown().equals(name);
            }
        });
    }

    /** Waits until the game loop runs a scene of this class, and returns it. */
    Object scene(final String name) throws Exception {
        waitFor("the " + name + " scene", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object scene = scene();
                return scene != null && scene.getClass().getName().equals(name);
            }
        }, 30000);
        return scene();
    }

    private void key(String name, int code) throws Exception {
        Method method = Canvas.class.getDeclaredMethod(name, int.class);
        method.setAccessible(true);
        Displayable current = screen();
        if (current != null) {
            method.invoke(current, code);
        }
    }

    void press(int code) throws Exception {
        key("keyPressed", code);
    }

    void release(int code) throws Exception {
        key("keyReleased", code);
    }

    /** Presses and releases a key, long enough for the game to see it once. */
    void tap(int code) throws Exception {
        press(code);
        polled(true);
        release(code);
        polled(false);
    }

    /** Waits until the game loop has read the keys as down, or as up, when it reads them at all. */
    private void polled(boolean down) throws Exception {
        if (!shown().equals("GameCanvas")) {
            Thread.sleep(120);
            return;
        }
        long end = System.currentTimeMillis() + 2000;
        while (shown().equals("GameCanvas") && (num("KeyInput.currentKeys") != 0) != down
                && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        // the frame that read the keys finishes its update before the next one starts
        int frame = num("GameScreen2.frameIndex");
        while (shown().equals("GameCanvas") && num("GameScreen2.frameIndex") == frame && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
    }

    void tap(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            tap(code);
        }
    }

    void waitFor(String what, Callable<Boolean> done) throws Exception {
        waitFor(what, done, 20000);
    }

    void waitFor(String what, Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the static field holds the value. */
    void waitFor(final String path, final int value) throws Exception {
        waitFor(path + " == " + value, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return num(path) == value;
            }
        }, 30000);
    }

    /** Passes the splash screens and answers the sound prompt: left soft key for yes, right for no. */
    Phone answerSound(int key) throws Exception {
        waitFor("the sound prompt", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Displayable current = screen();
                return type("LogoScreen").isInstance(current) && num(current, "phase") == 2;
            }
        });
        tap(key);
        waitFor("the title menu", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return shown().equals("GameCanvas") && num("GameScreen2.activeScreen") == 0
                        && num("GameScreen2.panelX") == 1;
            }
        });
        return this;
    }
}
