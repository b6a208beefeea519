import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet from its JAD in MicroEmulator's headless host, in this JVM. The host
 * loads the MIDlet's classes in a class loader of its own, so every start is a fresh game; this
 * class reaches GameScreen's static state through that loader and presses keys on the canvas that
 * the MIDlet created.
 */
final class Phone {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** The game started last; it is ended before the next starts, so that it saves into its own record stores. */
    private static Phone last;

    final MIDlet midlet;
    final Class<?> game;
    final Object screen;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        game = midlet.getClass().getClassLoader().loadClass("GameScreen");
        long end = System.currentTimeMillis() + 10000;
        while (Display.getDisplay(midlet).getCurrent() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        screen = Display.getDisplay(midlet).getCurrent();
    }

    /** Starts the shipped JAD, with the extra JAD lines given (for example the ad entries). */
    static Phone start(String... jadLines) throws Exception {
        return launch("memory", jadLines);
    }

    /** Starts the shipped JAD with the record stores kept in files under user.home, so that they outlive the MIDlet. */
    static Phone startWithStoredRecords() throws Exception {
        return launch("file");
    }

    private static Phone launch(String rms, String... jadLines) throws Exception {
        String jad = new String(Files.readAllBytes(new File("target/mazingerz.jad").toPath()), "UTF-8");
        File file = File.createTempFile("phone", ".jad", new File("target"));
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write(jad.trim());
            for (String line : jadLines) {
                out.write("\n" + line);
            }
            out.write("\n");
        }
        if (last != null) {
            last.quit();
        }
        System.setProperty("java.awt.headless", "true");
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", rms, file.getPath()});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || midlet == before) {
            throw new AssertionError("the MIDlet did not start");
        }
        last = new Phone(midlet);
        return last;
    }

    /** Ends the game loop as Yes in the quit dialog does, passes a splash with a key, and waits until the MIDlet is destroyed. */
    void quit() {
        set("running", false);
        fireUntil("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    Object get(String name) {
        try {
            return field(name).get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int i(String name) {
        return ((Number) get(name)).intValue();
    }

    boolean is(String name) {
        return (Boolean) get(name);
    }

    void set(String name, Object value) {
        try {
            field(name).set(screen, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    Object call(String name, Object... args) {
        try {
            for (Method m : game.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : screen, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    /** A field of the "more games" screen on show (SceneRenderer.screenHook). */
    Object more(String name) {
        return field("SceneRenderer", "screenHook", name);
    }

    /** A static field of one of the game's classes, or the field reached from it along the path (null where the path meets null). */
    Object field(String className, String name, String... path) {
        try {
            Field f = game.getClassLoader().loadClass(className).getDeclaredField(name);
            f.setAccessible(true);
            Object value = f.get(null);
            for (String next : path) {
                if (value == null) {
                    return null;
                }
                f = value.getClass().getDeclaredField(next);
                f.setAccessible(true);
                value = f.get(value);
            }
            return value;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** From now on records the URLs the MIDlet asks the host to open (MIDlet.platformRequest); the host still gets them. */
    List<String> recordPlatformRequests() {
        List<String> urls = new ArrayList<>();
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        urls.add((String) args[0]);
                    }
                    return method.invoke(host, args);
                }));
        return urls;
    }

    /** Pauses the MIDlet as the host does (MIDlet.pauseApp). */
    void pauseApp() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    private Field field(String name) throws NoSuchFieldException {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Presses and releases a key, then lets a few frames pass. */
    void press(int key) {
        keyDown(key);
        keyUp(key);
        frames(3);
    }

    void keyDown(int key) {
        call("keyPressed", key);
    }

    void keyUp(int key) {
        call("keyReleased", key);
    }

    /** Waits for about n frames of 100 ms. */
    void frames(int n) {
        try {
            Thread.sleep(110L * n);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    void waitFor(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; sceneState " + i("sceneState")
                        + ", scenePhase " + i("scenePhase") + ", sceneMode " + i("sceneMode") + ", subMode " + i("subMode"));
            }
            frames(1);
        }
    }

    /** Presses fire, as a player pages through texts, until the condition holds. */
    void fireUntil(String what, long ms, BooleanSupplier condition) {
        waitFor(what, ms, () -> {
            press(FIRE);
            return condition.getAsBoolean();
        });
    }

    /** Waits for the title, then presses fire to open the main menu. */
    void toMainMenu() {
        waitForTitle();
        press(FIRE);
        waitForScreen(0, 1);
    }

    /** Waits until the front-end screen sceneMode (0 title and menus, 1 start points, 3 options) takes keys in subMode. */
    void waitForScreen(int sceneMode, int subMode) {
        waitFor("screen " + sceneMode + "/" + subMode, 5000,
                () -> i("sceneState") == 11 && i("scenePhase") == 20 && i("sceneMode") == sceneMode && i("subMode") == subMode);
    }

    /**
     * Starts the group from its first start point and, while its opening story scene plays, sets
     * the stage index to the one before index, so that the scene's end leads into that stage, as
     * clearing the stage before would. A mini-game's instruction card is passed with fire; returns
     * once the stage runs.
     */
    void enterStage(int group, int index) {
        waitForTitle();
        if (group == 1) {
            set("unlockedLevel", 11);
        }
        toMainMenu();
        press(FIRE);
        if (group == 1) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("the opening scene", 10000, () -> i("sceneState") == 50 && i("sceneKind") == 4);
        set("stageIndex", index - 1);
        int kind = ((int[][]) get("stageCodes"))[group][index] >> 8;
        fireUntil("the scene's end", 30000, () -> i("stageIndex") == index);
        if (kind != 4) {
            waitFor("the instruction card", 10000, () -> i("sceneState") == 43 && i("scenePhase") == 6);
            press(FIRE);
        }
        waitFor("the stage", 10000, () -> i("sceneState") == 50 && i("sceneKind") == kind);
    }

    String[] labels() {
        return (String[]) get("menuLabels");
    }

    String text(int id) {
        try {
            return (String) game.getClassLoader().loadClass("ConfigStore").getMethod("getText", int.class).invoke(null, id);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the main menu, starts the first stage (Start, Chapter 1) and waits until it takes keys. */
    void toFirstStage() {
        toMainMenu();
        press(FIRE);
        press(FIRE);
        waitFor("the first stage", 10000, () -> i("sceneState") == 50 && is("promptActive"));
    }

    /** Waits until the title screen waits for a key. */
    void waitForTitle() {
        waitFor("the title", 30000, () -> i("sceneState") == 11 && i("scenePhase") == 20 && i("sceneMode") == 0 && i("subMode") == 0);
    }
}
