import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs GameMIDlet in MicroEmulator's headless phone and works its keys, soft keys and lists as a user does. */
final class Phone {
    /** The record stores live in a file folder, so that a second start reads them back. */
    static final File HOME = new File(System.getProperty("user.home"), ".microemulator");

    final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet in the headless phone; a fresh phone has no record stores unless keepStores. */
    static Phone boot(boolean keepStores) {
        if (!keepStores) {
            // Removes saves left by earlier tests, so that each test starts with none.
            delete(HOME);
        }
        // "--rms file" keeps the record stores as files under HOME, so they outlive this run.
        Headless.main(new String[] {"--rms", "file", "GameMIDlet"});
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the MIDlet and opens the title's command list with a key. */
    static Phone start(boolean keepStores) {
        Phone phone = boot(keepStores);
        // titleScreen is a field of the MIDlet and is compared by identity.
        phone.waitFor("the title screen", () -> phone.current() == phone.get("titleScreen"), 5000);
        phone.tap(FIRE);
        phone.showsList();
        return phone;
    }

    static void delete(File file) {
        // listFiles gives null for a missing folder or a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Folders are emptied before their own delete, which fails on a folder that is not empty.
        // The result is ignored.
        file.delete();
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** The labels of the command list on screen. */
    java.util.List<String> listItems() {
        // Throws ClassCastException when no list is on screen.
        List list = (List) current();
        java.util.List<String> items = new java.util.ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            items.add(list.getString(i));
        }
        return items;
    }

    /** Selects the item of the command list whose label starts with the given text. */
    void choose(String label) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            // A prefix match where the first item wins, so a label with trailing text is still
            // found.
            if (list.getString(i).startsWith(label)) {
                list.setSelectedIndex(i, true);
                // Selecting alone does nothing; the select command is handed to the display as a
                // user's fire would be.
                display().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError(label + " is not in " + listItems());
    }

    /** Presses the soft key that bears the given label. */
    @SuppressWarnings("unchecked")
    void softKey(String label) {
        Displayable d = current();
        // getCommands is not public on Displayable, so it is called by reflection.
        for (Object o : (Vector<Object>) call(d, Displayable.class, "getCommands")) {
            Command c = (Command) o;
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no soft key " + label + " on " + d);
    }

    /** Waits until the phone shows a screen that passes the test, and returns it. */
    Displayable shows(String what, java.util.function.Predicate<Displayable> test) {
        waitFor(what, () -> test.test(current()), 5000);
        return current();
    }

    Displayable showsList() {
        return shows("a command list", d -> d instanceof List);
    }

    Displayable showsGame() {
        return shows("the game screen", d -> d == get("gameScreen"));
    }

    void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Presses and releases a key, holding it for two of the game's 40 ms steps. */
    void tap(int keyCode) {
        press(keyCode);
        sleep(100);
        release(keyCode);
        sleep(100);
    }

    /** Holds a key until the condition holds. */
    void hold(int keyCode, String what, BooleanSupplier until, long millis) {
        press(keyCode);
        // The finally releases the key even when the wait times out, so no key stays down for the
        // next step.
        try {
            waitFor(what, until, millis);
        } finally {
            release(keyCode);
        }
    }

    void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one that holds at the last poll still
        // passes. Polls are 20 ms apart, and a timeout fails the test.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of the MIDlet, or of one of its screens: "gameScreen.playerX". */
    Object get(String path) {
        Object o = midlet;
        // Each dot steps one field deeper, starting at the MIDlet.
        for (String name : path.split("\\.")) {
            o = field(o, name);
        }
        return o;
    }

    int getInt(String path) {
        return ((Number) get(path)).intValue();
    }

    /** A static field of one of the MIDlet's classes. */
    Object getStatic(String className, String name) {
        try {
            // Loaded through the MIDlet's class loader, so the statics read belong to the class
            // the running game uses.
            Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static Object field(Object o, String name) {
        try {
            return find(o.getClass(), name).get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static Field find(Class<?> c, String name) throws NoSuchFieldException {
        // Climbs to the superclasses for fields declared there, private ones included.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the super class
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object o, Class<?> c, String name) {
        try {
            Method m = c.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Chooses Exit from the command list of the screen on show, and waits for the MIDlet's end. */
    void exit() {
        if (!(current() instanceof List)) {
            softKey("Menü");
            showsList();
        }
        choose("Beenden");
        waitFor("the end", this::destroyed, 5000);
    }

    /** Rewrites bytes of a record in one of the phone's record stores, as the next start will find it. */
    void patchRecord(String store, int id, int offset, byte... bytes) {
        try {
            // false means the store must already exist. Record ids start at 1.
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
            byte[] data = rs.getRecord(id);
            // An offset plus length beyond the record throws IndexOutOfBoundsException.
            System.arraycopy(bytes, 0, data, offset, bytes.length);
            rs.setRecord(id, data, 0, data.length);
            rs.closeRecordStore();
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new RuntimeException(e);
        }
    }

    /** Whether the MIDlet has told the phone it is destroyed. */
    boolean destroyed() {
        // Either the bridge holds a different MIDlet now, or the MIDlet's own finished field is
        // set.
        return MIDletBridge.getCurrentMIDlet() != midlet || (Boolean) get("finished");
    }

    /**
     * The key codes are the keypad digits' chars: UP is '2', LEFT '4', FIRE '5', RIGHT '6' and
     * DOWN '8'.
     */
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56;

    /** The player's tile: the tile of his top left corner. */
    int tileX() {
        // Positions are in sixteenths of a pixel and tiles are 11 pixels wide. For example,
        // playerX 1760 is pixel 110, which is tile 10.
        return (getInt("gameScreen.playerX") >> 4) / 11;
    }

    int tileY() {
        return (getInt("gameScreen.playerY") >> 4) / 11;
    }

    int gameState() {
        return getInt("gameScreen.gameState");
    }

    /** Starts a new game from the title's list and skips level 1's intro. */
    void newGame() {
        choose("Neues Spiel");
        showsGame();
        waitFor("the intro", () -> gameState() == 9, 5000);
    }

    /** The offset of the first room object of the type in LevelScreen.roomObjects, skipped as the game skips them. */
    int roomObject(int type) {
        byte[] objects = (byte[]) get("gameScreen.roomObjects");
        // Records differ in length by type. Each step must match its type's size, or the scan
        // reads from the middle of a record.
        for (int i = 0; i < objects.length; ) {
            if (objects[i] == type) {
                return i;
            }
            switch (objects[i]) {
                case 1: case 2: i += 6; break;
                case 3: case 6: case 8: case 11: i += 5; break;
                case 5: i += 8; break;
                case 69: i += 4; break;
                default: i += 3; break;
            }
        }
        throw new AssertionError("no room object " + type);
    }

    /** How far the room's door of the type is open, 0 to 43. */
    int openness(int type) {
        // Byte 3 of a door's record is its openness.
        return ((byte[]) get("gameScreen.roomObjects"))[roomObject(type) + 3];
    }

    boolean[] items() {
        return (boolean[]) get("gameScreen.collectedItems");
    }

    /** Starts a new game at the given level (from 0), as the game changes levels, and skips its intro. */
    void startLevel(int level) {
        newGame();
        Object game = get("gameScreen");
        // loadLevel runs while holding the screen's monitor, so it cannot interleave with code
        // synchronized on the same screen.
        synchronized (game) {
            try {
                game.getClass().getMethod("loadLevel", int.class).invoke(game, level);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        skipIntro();
        readDialog();
    }

    /** The MMAPI player of the music, if it is started (these machines have no sound device to hear it). */
    javax.microedition.media.Player music() {
        javax.microedition.media.Player player = (javax.microedition.media.Player) getStatic("MidiPlayer", "player");
        // Null unless the player is started, so a stopped or closed player counts as no music.
        return player != null && player.getState() == javax.microedition.media.Player.STARTED ? player : null;
    }

    /** Whether the music is the looped level music (MidiPlayer.playBackground), not a track played once. */
    boolean levelMusic() {
        return music() != null && (Boolean) getStatic("MidiPlayer", "active") && (Boolean) getStatic("MidiPlayer", "looping");
    }

    /** Skips a level's intro with fire and waits for play (a dialog may open first). */
    void skipIntro() {
        tap(FIRE);
        waitFor("the room", () -> gameState() == 1 || gameState() == 4, 5000);
    }

    /** The text of the open dialog's string: the lines of its first page. */
    String dialogText() {
        String[] lines = (String[]) get("gameScreen.dialogLines");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < getInt("gameScreen.dialogLineCount"); i++) {
            // The lines are joined with single spaces, with none at the end.
            text.append(lines[i]).append(i + 1 < getInt("gameScreen.dialogLineCount") ? " " : "");
        }
        return text.toString();
    }

    /** Presses fire where a message is due, and returns the message's text once read. */
    String fireForMessage() {
        tap(FIRE);
        waitFor("the message", () -> gameState() == 4, 2000);
        String text = dialogText();
        readDialog();
        return text;
    }

    /** Turns the pages of the open dialog with fire until it closes. */
    void readDialog() {
        waitFor("a dialog", () -> gameState() == 4, 5000);
        // Each tap turns one page, and the loop ends when the dialog closes.
        while (gameState() == 4) {
            tap(FIRE);
        }
    }

    /** Walks off the room's open edge with the key, into room 1, and waits for play there. */
    void nextRoom(int key, long millis) {
        // Only entering room 1 ends the wait, so this serves only the crossing into room 1.
        hold(key, "the next room", () -> getInt("gameScreen.currentRoom") == 1, millis);
        waitFor("play", () -> gameState() == 1, 5000);
    }

    /** Walks with the arrow keys until the player stands on the tile, columns first. */
    void walkTo(int x, int y) {
        if (x != tileX()) {
            int key = x < tileX() ? LEFT : RIGHT;
            // A state other than play, such as a catch or a dialog, ends the hold early. The tile
            // reached is not checked here.
            hold(key, "column " + x, () -> tileX() == x || gameState() != 1, 15000);
        }
        if (y != tileY()) {
            int key = y < tileY() ? UP : DOWN;
            hold(key, "row " + y, () -> tileY() == y || gameState() != 1, 15000);
        }
    }
}
