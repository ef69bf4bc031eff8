/*
 * Boots the MIDlet and checks the path from splash to title command list with music, the help and
 * about forms and their way back, the sound setting in the title and in-game lists and after a
 * restart, the in-game menu's extra "Weiter" entry, and that the host's pauseApp halts the game's
 * time until startApp. Most tests use Phone.start for a ready list; the first uses Phone.boot to
 * watch the splash.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The title screen, its command list, and the game's. */
class TitleTest {
    @Test
    void startShowsSplashThenTitleThenCommandListWithMusic() {
        Phone phone = Phone.boot(false);
        // The splash image must appear first, then be gone once the list shows.
        phone.waitFor("the splash", () -> phone.get("titleScreen.splashImage") != null, 5000);
        // The long wait lets the title move on to the list with no key pressed.
        phone.waitFor("the title's command list by itself", () -> phone.current() instanceof List, 15000);
        assertNull(phone.get("titleScreen.splashImage"), "the splash is over");
        assertNotNull(phone.get("titleScreen.titleImage"));
        assertEquals(Arrays.asList("Neues Spiel", "Ton: an", "Hilfe", "Über", "Beenden"), phone.listItems());
        assertNotNull(phone.music(), "the title music's player is started");
        assertTrue((Boolean) phone.getStatic("MidiPlayer", "looping"));
    }

    @Test
    void helpAndAboutShowTheirFormsAndBackReturns() {
        Phone phone = Phone.start(false);
        // Kept so "Zurück" can be checked to return this same Displayable, not a new one.
        Displayable list = phone.current();
        phone.choose("Hilfe");
        Form help = (Form) phone.shows("the help", d -> d instanceof Form);
        assertEquals("Hilfe", help.getTitle());
        assertTrue(((StringItem) help.get(0)).getText().startsWith("Schleich ungesehen"));
        phone.softKey("Zurück");
        phone.shows("the list before", d -> d == list);
        phone.choose("Über");
        Form about = (Form) phone.shows("the about form", d -> d instanceof Form);
        assertEquals("Über", about.getTitle());
        assertTrue(((StringItem) about.get(0)).getText().startsWith("Codename: Dark Snow v1.1.2"));
        phone.softKey("Zurück");
        phone.shows("the list before", d -> d == list);
    }

    @Test
    void soundTurnsOffInBothListsStopsTheMusicAndIsReadBack() {
        Phone phone = Phone.start(false);
        phone.choose("Ton: an");
        assertEquals("Ton: aus", phone.listItems().get(1));
        Player music = (Player) phone.getStatic("MidiPlayer", "player");
        // A released player (null) counts as stopped as well as one no longer in STARTED.
        assertTrue(music == null || music.getState() != Player.STARTED, "the music stopped");
        phone.choose("Neues Spiel");
        phone.showsGame();
        phone.softKey("Menü");
        phone.showsList();
        // The in-game list must show the same sound state as the title list.
        assertTrue(phone.listItems().contains("Ton: aus"), phone.listItems().toString());
        phone.exit();

        Phone again = Phone.start(true);
        assertTrue(again.listItems().contains("Ton: aus"), again.listItems().toString());
        // settings[1] holds 0 after a restart, matching "Ton: aus" in the list.
        assertEquals(0, ((byte[]) again.getStatic("MenuScreen", "settings"))[1]);
    }

    @Test
    void newGameShowsTheGameAndItsMenuReturnsAndExits() {
        Phone phone = Phone.start(false);
        phone.choose("Neues Spiel");
        phone.showsGame();
        assertEquals(9, phone.getInt("gameScreen.gameState"), "level 1's intro");
        assertEquals("Level 1: Ankunft", phone.get("gameScreen.levelName"));
        phone.softKey("Menü");
        phone.showsList();
        // The in-game list puts "Weiter" before the title's five entries.
        assertEquals(Arrays.asList("Weiter", "Neues Spiel", "Ton: an", "Hilfe", "Über", "Beenden"), phone.listItems());
        phone.softKey("Zurück");
        phone.showsGame();
        phone.softKey("Menü");
        phone.showsList();
        phone.choose("Weiter");
        phone.showsGame();
        phone.softKey("Menü");
        phone.showsList();
        phone.exit();
    }

    @Test
    void theHostsPauseStopsTheMainLoopAndItsResumeRestartsIt() throws Exception {
        Phone phone = Phone.start(false);
        phone.startLevel(0);
        // MIDletAccess lets the test call pauseApp and startApp as the host would.
        MIDletAccess host = MIDletBridge.getMIDletAccess(phone.midlet);
        host.pauseApp();
        // Waits before sampling so the read time is taken after the pause has taken hold; a
        // further 500 ms must leave it unchanged.
        Phone.sleep(300);
        int time = phone.getInt("gameScreen.levelTime");
        Phone.sleep(500);
        assertEquals(time, phone.getInt("gameScreen.levelTime"), "the game stands still");
        host.startApp();
        // Polls up to 3000 ms for the level time to pass the frozen value.
        phone.waitFor("the game running again", () -> phone.getInt("gameScreen.levelTime") > time, 3000);
    }
}
