/*
 * Level 6 (level index 4 plus one, started as 5) has the companion refuse at first and join after
 * a second dialog. Player and companion walk into room 1, past a guard who faces the player but
 * never reaches his alert action. The final dialog leads to the end screen, then the completion
 * dialog with a new track, and then a rating of five stars. Completion deletes the save, so Resume
 * (Weiter) is missing from the title list, now and after a restart that keeps the stores.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

/** Level 6's companion, and the game's completion. */
class EndingTest {
    @Test
    void theCompanionJoinsFollowsAndTheGameEnds() {
        Phone phone = Phone.start(false);
        phone.startLevel(5);
        phone.walkTo(1, 14);
        // Walking left off room 0 alone opens dialog 30 and leaves the player in room 0.
        phone.hold(Phone.LEFT, "the message that he won't go alone", () -> phone.gameState() == 4, 3000);
        assertEquals(GameText.dialog(30), phone.dialogText());
        phone.readDialog();
        assertEquals(0, phone.getInt("gameScreen.currentRoom"));

        phone.hold(Phone.RIGHT, "the companion notices the player", () -> phone.gameState() == 4, 5000);
        assertEquals(22, phone.getInt("gameScreen.dialogGroup"));
        phone.readDialog();
        assertTrue((Boolean) phone.get("gameScreen.companionJoined"));
        phone.waitFor("the companion beside the player", () -> phone.getInt("gameScreen.companionState") == 17, 10000);
        phone.nextRoom(Phone.LEFT, 15000);
        assertTrue((Boolean) phone.get("gameScreen.companionActive"), "the companion came along");

        // The walk to the exit reads the guard's state word, the third int of his row. Its low
        // five bits are his action and bits 5 to 7 are his direction. The walk must never show
        // action 11, the alert mark. inView is a one-element array so the lambda can record the
        // sighting. For example, the player at pixel (60,121) gives dx = -39 and dy = 0, and 1521
        // < 3025 puts him inside the radius-55 circle around (99,121).
        int guard = phone.getInt("gameScreen.firstRoomGuard");
        boolean[] inView = new boolean[1];
        phone.press(Phone.LEFT);
        phone.waitFor("the exit zone, past the guard in his booth", () -> {
            int state = ((int[][]) phone.get("gameScreen.guards"))[guard][2];
            assertNotEquals(11, state & 0x1f, "the booth's wall hides the player");
            int dx = (phone.getInt("gameScreen.playerX") >> 4) - 99, dy = (phone.getInt("gameScreen.playerY") >> 4) - 121;
            inView[0] |= (state >> 5 & 7) == 3 && dx * dx + dy * dy < 55 * 55;
            return phone.tileX() <= 3;
        }, 10000);
        phone.release(Phone.LEFT);
        assertTrue(inView[0], "within the circle that he sees, facing the player");
        phone.waitFor("the final dialog", () -> phone.gameState() == 4, 10000);
        assertEquals(24, phone.getInt("gameScreen.dialogGroup"));
        phone.readDialog();
        phone.waitFor("the level end screen", () -> phone.gameState() == 13, 5000);
        // The level-end track's player is kept so it can be checked as closed once the completion
        // track starts.
        Player accomplished = phone.music();
        phone.tap(Phone.FIRE);
        phone.waitFor("the completion", () -> phone.gameState() == 4, 5000);
        assertTrue((Boolean) phone.get("gameScreen.gameCompleted"));
        assertNotNull(phone.music(), "the end track");
        assertEquals(Player.CLOSED, accomplished.getState(), "the level-end track's player closed");
        phone.readDialog();
        assertEquals(13, phone.gameState(), "the completion screen");
        phone.waitFor("the rating", () -> phone.getInt("gameScreen.rating") > 0, 5000);
        assertEquals(5, phone.getInt("gameScreen.rating"), "quick and never caught: five stars");
        phone.tap(Phone.FIRE);
        phone.shows("the title's command list", d -> d == phone.get("titleScreen.menuList"));
        assertFalse(phone.listItems().contains("Weiter"), "no Resume after the end");
        phone.exit();
        assertFalse(Phone.start(true).listItems().contains("Weiter"), "nor at the next start: the save is deleted");
    }
}
