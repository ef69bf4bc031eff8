import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Manages the game's flow, switching between <code>TitleScreen</code> and <code>LevelScreen</code>
 * and running the game's main loop.
 * 
 */
public class GameMIDlet extends MIDlet implements Runnable {
    /** Display object used to switch between the screens. */
    private Display display;
    /** Pointer to the <code>LevelScreen</code> object. */
    private LevelScreen gameScreen;
    /** Pointer to the title screen. */
    private TitleScreen titleScreen;
    /** Whether the game was just started. */
    private boolean firstStart = true;
    /** Current state of the game. -1 = not running, 0 = menu, 1 = gameplay. */
    private int state = -1;
    /** Whether the game is destroyed. */
    private volatile boolean destroyed = false;
    /** Whether the game is finished and main loop has quit. */
    private boolean finished = false;
    /** Whether the next switch to gameplay starts a new game. */
    private boolean newGameRequested;
    /** Pointer to the thread that is running the main loop. */
    private Thread thread;

    /** String resources. */
    private static String[] strings;

    /**
     * Index into the table loaded by the constructor. The table is static, so every screen reads
     * the same strings.
     */
    public String getString(int index) {
        return strings[index];
    }
    
    /**
     * Bank strings start at offset 20 of the shared table, so index 0 reads strings[20].
     */
    public static String getBankString(int index) {
        return strings[20+index];
    }

    /**
     * Read string resources.
     */
    public GameMIDlet() {
        String loc = null;

        try {
            /* read string resources */
            try {
                // A locale such as "en-US" is cut to "en". If the property is null, length()
                // throws, the catch leaves loc null, and the default resource is used.
                loc = System.getProperty("microedition.locale");
                if (loc.length() > 2) {
                    loc = loc.substring(0, 2);
                }
            } catch (Exception e) {
                /* Locale property does not exist, the default resource is used. */
            }

            // For "en-US" this opens "/en". Upper-case codes are lowered so "EN" also maps to
            // "/en".
            String filename = (loc != null) ? "/" + loc.toLowerCase() : "/de";

            InputStream is = getClass().getResourceAsStream(filename);

            // Falls back to the default table when no file exists for the locale.
            if (is == null) {
                is = getClass().getResourceAsStream("/de");
            }

            // The count is one signed byte, so the table holds at most 127 strings.
            DataInputStream in = new DataInputStream(is);

            /* initialize string table */
            strings = new String[in.readByte()];

            /*
             * format: two bytes for each string's length, followed by string,
             * iterated for amount of strings
             */
            for (int i = 0; i < strings.length; i++) {
                // Each entry is a two-byte length followed by modified UTF-8, as read by readUTF.
                strings[i] = in.readUTF();
            }

            is.close();

            /* read help text */
            is = null;

            is = getClass().getResourceAsStream(filename + ".hlp");

            // The help file uses the same locale prefix with a ".hlp" suffix, with the same
            // fallback.
            if (is == null) {
                is = getClass().getResourceAsStream("/de.hlp");
            }

            in = new DataInputStream(is);

            String instr;

            // The whole help text is a single UTF entry, so it is limited to 65535 encoded bytes.
            instr = in.readUTF();
            is.close();
            is = null;

            /* initialize display and menu */
            display = Display.getDisplay(this);

            /* initialize title screen */
            titleScreen = new TitleScreen();

            // setMidlet must come before initialize, because initialize reads strings through the
            // midlet.
            titleScreen.setMidlet(this);
            titleScreen.setInfoText(instr);
            titleScreen.initialize(null);
            titleScreen.setCommandListener(titleScreen);

            /* initialize LevelScreen */
            gameScreen = new LevelScreen();

            gameScreen.setMidlet(this);
            gameScreen.initialize(null);
            // Commands from both screens go to titleScreen as the listener.
            gameScreen.setCommandListener(titleScreen);

            MidiPlayer.init(this);

            titleScreen.setMenuHost(gameScreen);

            MenuScreen.setResumeAvailable(gameScreen.isRunning());
        } catch (Exception e) {
            /* Stop here if we encountered an error */
            e.printStackTrace();

            // Any failure while loading resources or building screens ends the MIDlet.
            notifyDestroyed();
        }
    }

    /** Whether the program is shutting down. */
    private boolean destroying = false;
    /** Pending action to be executed by main loop. */
    private int pendingAction = -1;
    /** Whether the game is currently in background mode. */
    private volatile boolean paused = false;

    /**
     * Start the game, either from menu into gameplay screen or by resuming the previous gameplay state.
     */
    public void startApp() {
        try {
            destroying = false;
            paused = false;
            finished = false;

            // firstStart stays true until the first switch to gameplay. A resume before that
            // restarts the menu and its timer.
            if (firstStart) {
                // start menu screen
                titleScreen.start();

                display.setCurrent(titleScreen);

                pendingAction = -1;
                state = 0;
            } else {
                // return to previous state
                if (state == 0) {
                    titleScreen.activate();
                } else {
                    gameScreen.activate();
                }
            }

            /* start main loop in new thread */
            if (thread == null) {
                // thread is null on the first start and after every pauseApp, so each resume
                // starts a new loop thread.
                thread = new Thread(this);
                thread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();

            notifyDestroyed();
        }
    }

    /**
     * Pause the game, stopping the main loop.
     */
    public void pauseApp() {
        // Makes the loop exit. join waits until the loop has suspended the current screen.
        paused = true;
        try {
            if (thread != null) {
                thread.join();
            }
        } catch (Exception e) {
        }
        // Cleared so the next startApp starts a fresh loop thread.
        thread = null;
    }

    /**
     * Destroy the game, stopping the main loop.
     * 
     * @param unconditional not used
     */
    public void destroyApp(boolean unconditional) {
        // The loop deactivates and releases the screens on its next pass.
        destroyed = true;

        try {
            if (thread != null) {
                // Tells the loop not to call notifyDestroyed, because the platform is already
                // destroying the MIDlet.
                destroying = true;
                thread.join();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Queue a request to show the gameplay canvas.
     * 
     * @param newGame Whether a new game is started, not the current one resumed.
     */
    public void requestGameplay(boolean newGame) {
        // Only queues the request. The switch runs on the loop thread in processPendingAction.
        newGameRequested = newGame;
        // Action codes match the state codes: 0 = menu, 1 = gameplay, -1 = none.
        pendingAction = 1;
    }

    /**
     * Switch to menu state, pause gameplay and show the menu screen.
     */
    private void switchToMenu() {
        /* check whether we're already at menu state */
        if (state == 0) {
            return;
        }

        state = 0;

        /* deactivate or suspend the game screen as necessary */
        if (gameScreen.isFinished() && !gameScreen.isRunning()) {
            // A finished game is fully deactivated. A running one is only suspended so it can be
            // resumed.
            gameScreen.deactivate();

            MenuScreen.setResumeAvailable(gameScreen.isRunning());
        } else {
            if (!gameScreen.isSuspended()) {
                gameScreen.suspend();

                MenuScreen.setResumeAvailable(gameScreen.isRunning());
            } else {
                MenuScreen.setResumeAvailable(gameScreen.isRunning());
            }
        }

        /* restart the title screen */
        titleScreen.start();
        titleScreen.resetElapsed();

        display.setCurrent(titleScreen);
    }

    /**
     * Processes pending actions. Usually queued by <code>requestGameplay</code> or
     * the main loop.
     */
    private void processPendingAction() {
        switch (pendingAction) {
            case 0:
                switchToMenu();
                break;
            case 1:
                switchToGameplay();
                break;
        }

        // Cleared after every call, including unknown codes.
        pendingAction = -1;
    }

    /**
     * The loop sees this on its next pass, releases the screens and calls notifyDestroyed.
     */
    public void requestExit() {
        /* terminate game */
        destroyed = true;
    }

    /**
     * Switch to gameplay state.
     */
    private void switchToGameplay() {
        MenuScreen.setResumeAvailable(true);

        titleScreen.deactivate();

        state = 1;

        if (newGameRequested) {
            // On the first game the screen was never started. A finished game was already
            // deactivated in switchToMenu.
            if (!gameScreen.isFinished() && !firstStart) {
                gameScreen.deactivate();
            }

            gameScreen.repaint();
            gameScreen.newGame();
            gameScreen.start();

            display.setCurrent(gameScreen);
        } else {
            // A finished game restarts instead of resuming.
            if (gameScreen.isFinished()) {
                gameScreen.start();
            } else {
                gameScreen.activate();
            }

            display.setCurrent(gameScreen);
        }

        // From here on, startApp resumes the stored state instead of restarting the menu.
        firstStart = false;
    }

    public void run() {
        // Holds the last reported value, so setResumeAvailable is called only when it changes.
        boolean resumeAvailable = gameScreen.isRunning();

        // One pass per frame. The screens' tick() does the sleeping.
        while (!finished && !paused) {
            boolean switchScreen = false;

            /* update either menu or gameplay screen */
            if (state == 0) {
                titleScreen.tick();
                switchScreen = titleScreen.isReady();

                // An action already queued by requestGameplay takes precedence over the automatic
                // switch.
                if (switchScreen && pendingAction == -1) {
                    /* switch back to gameplay if possible */
                    pendingAction = 1;
                }
            } else {
                if (state == 1) {
                    gameScreen.tick();
                    switchScreen = gameScreen.isFinished();

                    if (switchScreen && pendingAction == -1) {
                        pendingAction = 0;
                    }
                }
            }

            /* check if we should switch between menu and gameplay screen */
            if (switchScreen || pendingAction != -1) {
                /* switch to requested state */
                processPendingAction();
            } else {
                /* check whether the game can still be resumed */
                if (resumeAvailable != gameScreen.isRunning()) {
                    resumeAvailable = gameScreen.isRunning();
                    MenuScreen.setResumeAvailable(resumeAvailable);
                }
            }

            /* not supposed to run anymore, finish loop */
            if (destroyed) {
                // The current screen is deactivated before both screens are released.
                if (state == 0) {
                    titleScreen.deactivate();
                } else {
                    gameScreen.deactivate();
                }

                finished = true;
            }
        }

        // finished is set only on destroy. A pause leaves the loop with finished still false.
        if (finished) {
            /* destroy */
            gameScreen.release();
            titleScreen.release();

            if (!destroying) {
                notifyDestroyed();
            }
        }

        /* main loop left because the application was paused */
        if (paused) {
            /* suspend the current screen */
            if (state == 0) {
                // Suspended here, so showNotify or startApp can resume it with a fresh time base.
                titleScreen.suspend();
            } else {
                gameScreen.suspend();
            }
        }
    }
}
