/*
 * Drives a level into a chosen situation, calls exit, then starts a second Phone with start(true)
 * and checks, through the game screen's fields, what choosing "Weiter" brings back. Both tests
 * keep the same order: act, read the values to compare, exit, start again, choose, then wait until
 * the game shows.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Every room entered is saved; after Exit and a new start, Resume continues there. */
class ResumeTest {
    @Test
    void resumeContinuesInTheSavedRoomWithItsItemsCountsAndTimes() {
        Phone phone = Phone.start(false);
        phone.startLevel(2);
        LaserTest.toTheLasersRoom(phone);
        // Holds right until the state leaves 1, at most 3000 ms; the later counts of one catch in
        // the level and in total show that this walk ends with the player caught.
        phone.hold(Phone.RIGHT, "the laser", () -> phone.gameState() != 1, 3000);
        phone.readDialog();
        // Firing on tile 2,12 uses the switch, so switchUsed[1] reading false after Resume shows
        // the saved state comes from entering the room, not from this later change.
        phone.walkTo(2, 12);
        phone.tap(Phone.FIRE);
        // Read after the switch was used, so a save taken on entering the room can only hold this
        // time or less.
        int levelTime = phone.getInt("gameScreen.levelTime");
        phone.exit();

        Phone again = Phone.start(true);
        assertEquals("Weiter", again.listItems().get(0), "Resume is offered");
        again.choose("Weiter");
        again.showsGame();
        again.waitFor("the saved room", () -> again.gameState() == 1, 5000);
        assertEquals(2, again.getInt("gameScreen.currentLevel"));
        assertEquals(1, again.getInt("gameScreen.currentRoom"));
        assertEquals(0, again.tileX(), "at its entry");
        assertTrue(again.items()[1], "the key taken before");
        assertFalse(((boolean[]) again.get("gameScreen.switchUsed"))[1], "the switch as the room was entered");
        assertEquals(1, again.getInt("gameScreen.levelCaughtCount"));
        assertEquals(1, again.getInt("gameScreen.totalCaughtCount"));
        // The resumed time must be above zero yet no more than the time read before exit.
        assertTrue(again.getInt("gameScreen.levelTime") > 0 && again.getInt("gameScreen.levelTime") <= levelTime);
    }

    @Test
    void aLevelThatHadEndedResumesAtTheNextLevelsIntro() {
        Phone phone = Phone.start(false);
        phone.startLevel(0);
        LevelTest.toTheTerminal(phone);
        phone.tap(Phone.FIRE);
        phone.readDialog();
        phone.waitFor("the level end screen", () -> phone.gameState() == 13, 5000);
        int totalTime = phone.getInt("gameScreen.totalTime");
        phone.exit();

        Phone again = Phone.start(true);
        again.choose("Weiter");
        again.showsGame();
        assertEquals(9, again.gameState(), "an intro");
        assertEquals(1, again.getInt("gameScreen.currentLevel"), "of the next level");
        assertEquals(totalTime, again.getInt("gameScreen.totalTime"), "the game's time so far");
    }
}
