/*
 * Level 1 is tested four ways. The first test types the intro, shows briefing dialog 0 under
 * looping level music, and then a new game from the menu returns to the intro at level 0. The
 * second holds against a wall, slides along it, scrolls, and leaves by the right edge into room 1.
 * The third pages a two-page hint dialog with fire, down and up. The fourth finishes the level at
 * the terminal, where the room music's player is closed for a one-time track, and fire goes on to
 * level 2's intro.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

/** Level 1: a new game, walking and scrolling, dialogs, and the level's end. */
class LevelTest {
    @Test
    void newGameTypesTheIntroOpensTheBriefingAndStartsOver() {
        Phone phone = Phone.start(false);
        phone.newGame();
        // The intro types out a name; skipping only after the story timer passes 30 shows that it
        // was running.
        phone.waitFor("the name typed out", () -> phone.getInt("gameScreen.storyTimer") > 30, 5000);
        phone.skipIntro();
        phone.waitFor("the briefing", () -> phone.gameState() == 4, 5000);
        assertEquals(0, phone.getInt("gameScreen.dialogGroup"));
        phone.readDialog();
        assertEquals(1, phone.gameState());
        assertTrue(phone.levelMusic());
        phone.walkTo(6, 2);

        phone.softKey("Menü");
        phone.showsList();
        phone.choose("Neues Spiel");
        phone.showsGame();
        phone.waitFor("level 1's intro again", () -> phone.gameState() == 9, 5000);
        assertEquals(0, phone.getInt("gameScreen.currentLevel"));
        phone.skipIntro();
        phone.readDialog();
        // The restart also resets the player to column 2, where level 1 begins.
        assertEquals(2, phone.tileX(), "back at the start");
    }

    @Test
    void walkingStopsAtWallsSlidesScrollsAndLeavesByTheOpenEdge() {
        Phone phone = Phone.start(false);
        phone.startLevel(0);
        // Up is held for a full second so the player ends up against the top wall, in tile row 1.
        phone.press(Phone.UP);
        Phone.sleep(1000);
        phone.release(Phone.UP);
        int y = phone.getInt("gameScreen.playerY");
        assertEquals(1, phone.tileY(), "the wall stops the player");
        // Key '3' (code 51) is not one of Phone's arrow constants. Held against the wall it moves
        // the player right while y stays exactly the same.
        phone.hold('3', "a slide to the right along the wall", () -> phone.tileX() >= 8, 5000);
        assertEquals(y, phone.getInt("gameScreen.playerY"), "sliding keeps to the wall");
        phone.walkTo(20, 9);
        assertTrue(phone.getInt("gameScreen.cameraX") > 0, "the view scrolls");
        assertTrue(phone.getInt("gameScreen.cameraY") > 0, "the view scrolls");
        phone.nextRoom(Phone.RIGHT, 5000);
        // Leaving by the right edge puts the player in column 0 of room 1, on the same row 9.
        assertEquals(0, phone.tileX());
        assertEquals(9, phone.tileY());
    }

    @Test
    void dialogsPageOnWithDownAndFireAndBackWithUp() {
        Phone phone = Phone.start(false);
        phone.startLevel(0);
        // Fire opens the hint only after the hint timer has started blinking.
        phone.waitFor("the hint blinks", () -> phone.getInt("gameScreen.hintTimer") > 0, 5000);
        phone.tap(Phone.FIRE);
        phone.waitFor("the hint", () -> phone.gameState() == 4, 5000);
        assertEquals(2, phone.getInt("gameScreen.dialogGroup"));
        // Down moves to dialog string 1, which has more than four lines and so two pages. Fire
        // turns to page 1 of that string; the first up returns to page 0, and the second up
        // returns to string 0.
        phone.tap(Phone.DOWN);
        assertEquals(1, phone.getInt("gameScreen.dialogIndex"));
        assertTrue(phone.getInt("gameScreen.dialogLineCount") > 4, "a string of two pages");
        phone.tap(Phone.FIRE);
        assertEquals(1, phone.getInt("gameScreen.dialogPage"));
        phone.tap(Phone.UP);
        assertEquals(0, phone.getInt("gameScreen.dialogPage"));
        phone.tap(Phone.UP);
        assertEquals(0, phone.getInt("gameScreen.dialogIndex"));
        phone.readDialog();
        assertEquals(1, phone.gameState());
    }

    /** Walks from level 1's start through the open edge to its terminal. */
    static void toTheTerminal(Phone phone) {
        phone.walkTo(20, 9);
        phone.nextRoom(Phone.RIGHT, 5000);
        phone.walkTo(7, 2);
    }

    @Test
    void theTerminalEndsTheLevelAndFireOpensTheNext() {
        Phone phone = Phone.start(false);
        phone.startLevel(0);
        toTheTerminal(phone);
        // The room music's player is kept so the test can check that it is closed after the
        // accomplished track takes over.
        Player roomMusic = phone.music();
        phone.tap(Phone.FIRE);
        assertEquals(12, phone.getInt("gameScreen.dialogGroup"), "the terminal's dialog");
        phone.readDialog();
        phone.waitFor("the level end screen", () -> phone.gameState() == 13, 5000);
        assertNotNull(phone.music(), "the accomplished track");
        assertNotSame(roomMusic, phone.music());
        assertEquals(Player.CLOSED, roomMusic.getState(), "the room's music released");
        assertFalse(phone.levelMusic());
        assertTrue(phone.getInt("gameScreen.levelTime") > 0);
        // The level was played without a catch, so the end screen shows a caught count of 0.
        assertEquals(0, phone.getInt("gameScreen.levelCaughtCount"));
        phone.tap(Phone.FIRE);
        assertEquals(9, phone.gameState(), "the next level's intro");
        assertEquals(1, phone.getInt("gameScreen.currentLevel"));
    }
}
