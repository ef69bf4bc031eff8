import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Provides menu screen to the game.
 * It can be customized with commands and overriding the eventhandlers.
 * 
 */
public class MenuScreen extends Canvas implements CommandListener {
    /**
     * Starts suspended, so tick() only sleeps until start() or activate() is called.
     */
    private boolean suspended = true;
    public GameMIDlet midlet;
    public boolean active = false;
    /**
     * Ring of five running sums used to average the frame time.
     */
    private int[] frameTimes = new int[5];
    private int averageTime = 20;
    private int frameIndex;
    private int defaultFrameTime = 20;
    /**
     * One frame delta is capped at 500 ms, so a long stall does not jump the timer.
     */
    private int maxFrameDelta = 500;
    private int elapsedTotal;
    public static Command newGameCommand;
    public static Command resumeCommand;
    public static Command helpCommand;
    public static Command closeCommand;
    public static Command cancelCommand;
    public static Command aboutCommand;
    public static Command soundOnCommand;
    public static Command soundOffCommand;
    public static Command menuCommand;
    /**
     * Persisted as record 1 of "AppData". Index 1 is the sound flag, where 1 means on.
     */
    public static byte[] settings = new byte[] { 1, 1, 1 };
    public byte soundSetting;
    public static boolean resumeAvailable = false;
    private List menuList;
    private Vector commands;
    private Command listBackCommand;
    private CommandListener commandListener;
    /**
     * Static flags shared by all screens and consumed by whichever screen ticks.
     */
    public static boolean pendingMenu = false;
    public static boolean menuRequested = false;

    public MenuScreen() {
    }

    /**
     * Sets the <code>GameMIDlet</code> instance so that it can be used within the menu code.
     *
     * @param midlet
     */
    public void setMidlet(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Initializes the menu resources.
     * Note that <code>GameMIDlet</code> instance must exist (and be set with <code>setMidlet()</code>)
     * before calling this method.
     *
     * @param obj not used here
     * @throws java.lang.Exception
     */
    public void initialize(Object obj) throws Exception {
        // Requires the midlet to be set. String 5 labels both back commands.
        listBackCommand = new Command(midlet.getString(5), Command.BACK, 2);
        menuList = new List("Codename: Dark Snow", List.IMPLICIT);
        menuList.addCommand(listBackCommand);
        menuList.setCommandListener(this);
        commands = new Vector();

        // The commands are static and built only by the first screen initialized. Later screens
        // reuse them and skip the store read.
        if (newGameCommand == null) {
            try {
                RecordStore r = RecordStore.openRecordStore("AppData", true);

                // A new store gets the defaults as record 1. Otherwise settings is replaced by the
                // stored record.
                if (r.getNumRecords() == 0) {
                    r.addRecord(settings, 0, settings.length);
                } else {
                    settings = r.getRecord(1);
                }

                r.closeRecordStore();
                r = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

            MidiPlayer.setSoundEnabled(settings[1] == 1);
            soundSetting = settings[1];

            /** Command to return to a previous screen and abort current action */
            cancelCommand = new Command(midlet.getString(5),
                    Command.BACK, 2);
            /** Command to resume the game and return to the gameplay */
            resumeCommand = new Command(midlet.getString(0),
                    Command.SCREEN, 1);
            newGameCommand = new Command(midlet.getString(10),
                    Command.SCREEN, 2);
            helpCommand = new Command(midlet.getString(1),
                    Command.SCREEN, 6);
            soundOnCommand = new Command(midlet.getString(14) +
                    midlet.getString(12),
                    Command.SCREEN, 3);
            soundOffCommand = new Command(midlet.getString(14) +
                    midlet.getString(13),
                    Command.SCREEN, 3);
            aboutCommand = new Command(midlet.getString(11),
                    Command.SCREEN, 7);
            /** Command to close the current program */
            closeCommand = new Command(midlet.getString(3),
                    Command.EXIT, 8);
            menuCommand = new Command(midlet.getString(18),
                    Command.SCREEN, 1);
        }

        // Only menuCommand is registered with the Canvas. The overridden addCommand puts the
        // others into the list shown by refreshMenu.
        super.addCommand(menuCommand);
        addCommand(newGameCommand);
        addCommand(helpCommand);

        if (settings[1] == 1) {
            addCommand(soundOnCommand);
        } else {
            addCommand(soundOffCommand);
        }

        soundSetting = settings[1];

        if (aboutCommand != null) {
            addCommand(aboutCommand);
        }

        addCommand(closeCommand);
    }

    /**
     * Called when the active screen should be drawn.
     * This can be overridden to provide custom paint behaviour.
     * 
     * @param g
     */
    public void draw(Graphics g) {
    }

    /**
     * Eventhandler for the discrete <code>KeyDown</code> event.
     *
     * @param keyCode
     * @param gameAction
     */
    public void onKeyPressed(int keyCode, int gameAction) {
    }

    /**
     * Eventhandler for the discrete <code>KeyUp</code> event to fire.
     *
     * @param keyCode
     * @param gameAction
     */
    public void onKeyReleased(int keyCode, int gameAction) {
    }

    /**
     * Eventhandler for the <code>KeyRepeated</code> event.
     *
     * @param keyCode
     * @param gameAction
     */
    public void onKeyRepeated(int keyCode, int gameAction) {
    }

    /**
     * Starts the menu timer and resets it.
     */
    public void start() {
        updateCommands();
        active = true;
        suspended = false;
        resetFrameTimes();
        lastTime = System.currentTimeMillis();
    }

    /**
     * Resets the <code>elapsedTotal</code> and frame time average values.
     */
    private void resetFrameTimes() {
        elapsedTotal = 0;
        frameIndex = 0;

        for (int i = 0; i < frameTimes.length; i++) {
            frameTimes[i] = 0;
        }

        // Slot j starts at (5 - j) * defaultFrameTime. With 20 ms, slots 0..4 hold 100, 80, 60,
        // 40, 20.
        for (int i = frameTimes.length - 1; i >= 0; i--) {
            for (int j = i; j >= 0; j--) {
                frameTimes[j] += defaultFrameTime;
            }
        }

        averageTime = defaultFrameTime;
    }

    private void advanceTime(int delta) {
        if (delta > maxFrameDelta) {
            delta = maxFrameDelta;
        }

        elapsedTotal += delta;

        for (int i = 0; i < frameTimes.length; i++) {
            frameTimes[i] += delta;
        }

        // A slot has summed every delta since it was last cleared, which is five frames in steady
        // state. For deltas 20, 20, 30, 20, 10 the average is 100 / 5 = 20 ms.
        int average = frameTimes[frameIndex] / frameTimes.length;

        frameTimes[frameIndex] = 0;
        // Cycles through 0..4.
        frameIndex = ++frameIndex % frameTimes.length;
        averageTime = average;
    }

    /**
     * Suspends the menu timer if it is running.
     */
    public void suspend() {
        if (!suspended) {
            suspended = true;
        }
    }

    /**
     * Activates the menu.
     */
    public void activate() {
        suspended = false;
        active = true;
        updateCommands();
        lastTime = System.currentTimeMillis();
    }

    /**
     * Deactivates the screen and clears the suspended flag.
     */
    public void deactivate() {
        active = false;
        suspended = false;
    }

    /**
     * Release allocated resources.
     */
    public void release() {
    }

    /**
     * Saves settings to persistent storage.
     *
     */
    public void saveSettings() {
        try {
            RecordStore r = RecordStore.openRecordStore("AppData", false);
            // Overwrites record 1. The store is not created here, so if it is missing the error is
            // printed and nothing is saved.
            r.setRecord(1, settings, 0, settings.length);
            r.closeRecordStore();
            r = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the menu that a new frame has passed and it should execute its logic that should take place per frame.
     * 
     * @param elapsed The average time of the last few frames.
     * @param total The total time since the menu timer was started.
     */
    public void update(int elapsed, int total) {
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void paint(Graphics g) {
        if (active) {
            draw(g);
        } else {
            // An inactive screen is cleared to black on colour displays and to white otherwise.
            if (Display.getDisplay(midlet).isColor()) {
                g.setColor(0, 0, 0);
            } else {
                g.setColor(255, 255, 255);
            }

            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    public void keyPressed(int keyCode) {
        onKeyPressed(keyCode, getGameAction(keyCode));
    }

    public void keyReleased(int keyCode) {
        onKeyReleased(keyCode, getGameAction(keyCode));
    }

    public void keyRepeated(int keyCode) {
        onKeyRepeated(keyCode, getGameAction(keyCode));
    }

    /**
     * The next tick() suspends this screen and opens the menu list.
     */
    public void hideNotify() {
        if (active && !isSuspended()) {
            pendingMenu = true;
        }
    }

    /**
     * activate() resets lastTime, so the hidden period is not counted as frame time.
     */
    public void showNotify() {
        if (active && isSuspended()) {
            activate();
        }
    }
    /** Time when the menu received an <code>tick()</code> loop. */
    private long lastTime;

    /** Updates resources etc. per frame. Please note that this method has to be called manually
     * by the main loop and it is NOT called automatically.
     */
    public void tick() {
        try {
            if (!isSuspended()) {
                /* update program logic */

                long time = System.currentTimeMillis();

                // The first delta after start() or activate() is measured from the lastTime set
                // there.
                advanceTime((int) (time - lastTime));

                lastTime = time;

                update(averageTime, elapsedTotal);

                // Repaints only while this canvas is shown, not while the menu list covers it.
                if (Display.getDisplay(midlet).getCurrent() == this) {
                    repaint();
                    serviceRepaints();
                }
            } else {
                Thread.sleep(10);
            }

            // Each tick sleeps a fixed 20 ms, plus 10 ms more while suspended.
            Thread.sleep(defaultFrameTime);

            // This flag only suspends. pendingMenu, which menuCommand sets at the same time, opens
            // the list.
            if (menuRequested) {
                if (!isSuspended()) {
                    suspend();
                }

                menuRequested = false;
            }
             
            if (pendingMenu) {
                if (!isSuspended()) {
                    suspend();
                }

                refreshMenu();
                pendingMenu = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Updates the displayable commands based on variables. */
    public void updateCommands() {
        // soundSetting records which sound label is in the list. The label is swapped when
        // settings[1] has changed.
        if (soundSetting != settings[1]) {
            if (soundSetting == 1) {
                replaceCommand(soundOnCommand, soundOffCommand);
            } else {
                replaceCommand(soundOffCommand, soundOnCommand);
            }

            soundSetting = settings[1];
        }

        // addCommand ignores duplicates, so calling this every time is harmless.
        if (!resumeAvailable) {
            removeCommand(resumeCommand);
        }

        if (resumeAvailable) {
            addCommand(resumeCommand);
        }
    }

    public static void setResumeAvailable(boolean available) {
        resumeAvailable = available;
    }

    /**
     * Keeps the list ordered by priority. A new command goes before the first strictly higher
     * priority, so equal priorities keep insertion order.
     */
    public void addCommand(Command cmd) {
        if (commands.contains(cmd)) {
            return;
        }

        int index = -1;

        for (int i = 0; i < commands.size(); i++) {
            if (((Command) commands.elementAt(i)).getPriority() > cmd.getPriority()) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            commands.addElement(cmd);
        } else {
            commands.insertElementAt(cmd, index);
        }

        return;
    }

    /**
     * Swaps in place, keeping the position, and updates the visible row if the list is filled.
     * Does nothing if cmd1 is absent.
     */
    public void replaceCommand(Command cmd1, Command cmd2) {
        int index = -1;

        for (int i = 0; i < commands.size(); i++) {
            if (commands.elementAt(i) == cmd1) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            commands.setElementAt(cmd2, index);

            if (menuList.size() > 0) {
                menuList.set(index, cmd2.getLabel(), null);
            }
        }
    }

    public void removeCommand(Command cmd) {
        commands.removeElement(cmd);
    }

    /**
     * Kept so that selections from the list are forwarded to the same listener.
     */
    public void setCommandListener(CommandListener cl) {
        super.setCommandListener(cl);
        commandListener = cl;
    }

    /**
     * Called from the loop thread through tick() and from the event thread through hideNotify.
     * Rows are built in vector order, so a row index equals the command index.
     */
    public synchronized void refreshMenu() {
        Display display = Display.getDisplay(midlet);

        if (display.getCurrent() == menuList) {
            return;
        }

        updateCommands();

        if (menuList.size() > 0) {
            while (menuList.size() > 0) {
                menuList.delete(0);
            }
        }

        for (int i = 0; i < commands.size(); i++) {
            menuList.append(((Command) commands.elementAt(i)).getLabel(),
                    null);
        }

        display.setCurrent(menuList);
    }

    /**
     * Called when the menu is closed, that is, the user returned
     * from the displayed menu.
     * This can be overridden to provide custom behaviour.
     *
     */
    public void onMenuClosed() {
    }

    /**
     * Called when a new game is started.
     * This can be overridden to provide custom behaviour.
     *
     */
    public void newGame() {
    }

    public void commandAction(Command cmd, Displayable d) {
        if (menuCommand == cmd) {
            menuRequested = true;
            pendingMenu = true;
        }

        // Back closes the list without forwarding. SELECT forwards the chosen command with this
        // canvas as the source.
        if ((d == menuList && cmd == List.SELECT_COMMAND) || cmd == listBackCommand) {
            if (cmd == listBackCommand) {
                onMenuClosed();
                Display.getDisplay(midlet).setCurrent(this);

                // Emptied so replaceCommand leaves the rows alone while the list is hidden.
                while (menuList.size() > 0) {
                    menuList.delete(0);
                }

                return;
            }

            // The row index matches the commands index because refreshMenu builds the rows in
            // order.
            commandListener.commandAction((Command) commands.elementAt(menuList.getSelectedIndex()),
                    this);
        }
    }
}
