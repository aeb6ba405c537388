/*
 * Starts the MicroEmulator headless with the game as its MIDlet and lets tests press keys, read
 * and write fields, call methods and fill forms, all by reflection. Each phone loads the emulator
 * and game jars into a new URLClassLoader whose parent is the platform loader, so every phone has
 * its own copies of these classes and of their static state. Checks poll at 50 ms per try, and key
 * sleeps after each press, because the game changes its fields after a delay.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * One phone for the tests: the emulator with the game started as the MIDlet, in a class loader of
 * its own (so that two phones can run side by side), its canvas reached by reflection.
 */
public final class Phone {
    public static final int LEFT_SOFT = -1;
    public static final int RIGHT_SOFT = -4;
    public static final int FIRE = -26;
    public static final int UP = -59;
    public static final int DOWN = -60;
    public static final int LEFT = -61;
    public static final int RIGHT = -62;

    public final ClassLoader loader;
    public final Object midlet;
    public Object canvas;

    public Phone(String jad) throws Exception {
        // Each name is one class from a jar; its code source location gives that jar's URL on the
        // test classpath, so the new loader can load the classes a second time on its own.
        String[] jars = {"org.microemu.app.Headless", "org.microemu.app.Common", "javax.microedition.midlet.MIDlet",
            "javax.microedition.io.Connector", "org.objectweb.asm.ClassReader"};
        URL[] urls = new URL[jars.length + 1];
        // the device profile is looked up as a resource
        urls[jars.length] = new java.io.File(".").toURI().toURL();
        for (int i = 0; i < jars.length; i++)
            urls[i] = Class.forName(jars[i]).getProtectionDomain().getCodeSource().getLocation();
        // This parent leaves out the application class path, so the emulator and game classes are
        // loaded here and are not shared with the test's loader or with another phone.
        loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
        Thread.currentThread().setContextClassLoader(loader);
        String[] args = {"--device", "stubs/device/device.xml", "--appclasspath", "target/classes", "--propertiesjad", jad, "BrickoMIDlet"};
        loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, (Object) args);
        midlet = loader.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null);
        canvas = get(midlet, "canvas");
    }

    public static Phone start(String jad) throws Exception {
        Phone phone = new Phone(jad);
        // the intro is not what these tests are about
        phone.set("introTick", 175);
        phone.waitFor("screenState", (byte) 0);
        return phone;
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    public Object get(String name) throws Exception {
        return get(canvas, name);
    }

    public int state() throws Exception {
        return ((Byte) get("screenState")).intValue();
    }

    public void set(String name, Object value) throws Exception {
        setField(canvas, name, value);
    }

    public static void setField(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    /**
     * Walks up from the object's class and takes the first declared method with this name and
     * argument count; argument types are not compared, and reflection unboxes boxed arguments for
     * primitive parameters.
     */
    public static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public Object call(String name, Object... args) throws Exception {
        return invoke(canvas, name, args);
    }

    /** Presses and releases a key, as the phone's keypad does. */
    public void key(int code) throws Exception {
        // Both events go straight to the canvas; the 120 ms sleep gives the game time to react
        // before the next key or check.
        call("keyPressed", code);
        call("keyReleased", code);
        Thread.sleep(120);
    }

    public void keys(int... codes) throws Exception {
        for (int code : codes)
            key(code);
    }

    /** What the phone shows: the canvas or a form. */
    public Object current() throws Exception {
        Object display = loader.loadClass("javax.microedition.lcdui.Display").getMethod("getDisplay",
            loader.loadClass("javax.microedition.midlet.MIDlet")).invoke(null, midlet);
        return display.getClass().getMethod("getCurrent").invoke(display);
    }

    /** Fills the text fields of the form on show and chooses its OK command. */
    public void fillForm(int type, String user, String pass) throws Exception {
        Object form = waitForForm(type);
        invoke(get(form, "userField"), "setString", user);
        if (pass != null)
            invoke(get(form, "passField"), "setString", pass);
        Class command = loader.loadClass("javax.microedition.lcdui.Command");
        // In MIDP, 4 is Command.OK and 1 the priority, so the form's handler receives it as though
        // the user had chosen OK.
        Object ok = command.getConstructor(String.class, int.class, int.class).newInstance("OK", 4, 1);
        invoke(form, "commandAction", ok, form);
    }

    public Object waitForForm(int type) throws Exception {
        for (int i = 0; i < 200; i++) {
            Object shown = current();
            // A form counts only once the display shows a GameAlertScreen whose boxed formType
            // equals the boxed int type.
            if (shown != null && shown.getClass().getName().equals("GameAlertScreen") && get(shown, "formType").equals(type))
                return shown;
            Thread.sleep(50);
        }
        throw new AssertionError("no form " + type + " shown");
    }

    /**
     * Polls up to 300 times at 50 ms, about 15 seconds; equals needs the same boxed type, so a
     * byte field must be compared with (byte) 0, not with 0.
     */
    public void waitFor(String name, Object value) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (value.equals(get(name)))
                return;
            Thread.sleep(50);
        }
        throw new AssertionError(name + " is " + get(name) + ", not " + value);
    }

    private static Field field(Object target, String name) throws Exception {
        // Starts at the object's own class and climbs its superclasses, so inherited private
        // fields are found too, then opens them with setAccessible.
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
