/*
 * On level 4 the door of object type 3 first answers fire with a message and stays shut. The
 * console at (10,1) then shows room 2 with its camera flag set; fire clears the flag, and the
 * second menu entry leads back to room 0 at the spot the player left. After that the door opens
 * for the player.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Level 4: a camera locks an auto door until its console switches it off. */
class CameraTest {
    @Test
    void theConsoleShowsTheOtherRoomAndSwitchesOffTheCameraThatLocksTheDoor() {
        Phone phone = Phone.start(false);
        phone.startLevel(3);
        phone.walkTo(15, 4);
        assertEquals(GameText.dialog(24), phone.fireForMessage());
        assertEquals(0, phone.openness(3));

        phone.walkTo(10, 1);
        // The player's x is kept here so the return from the camera view can be checked against
        // it.
        int x = phone.getInt("gameScreen.playerX");
        phone.tap(Phone.FIRE);
        phone.waitFor("the camera's view", () -> phone.gameState() == 6, 3000);
        assertEquals(2, phone.getInt("gameScreen.currentRoom"), "the other room");
        assertTrue(((boolean[]) phone.get("gameScreen.roomFlags"))[2], "its camera on");
        phone.tap(Phone.FIRE);
        assertFalse(((boolean[]) phone.get("gameScreen.roomFlags"))[2], "its camera off");
        // Down moves the menu cursor to entry 1, which is the entry that closes the view.
        phone.tap(Phone.DOWN);
        assertEquals(1, phone.getInt("gameScreen.menuCursorPos"));
        phone.tap(Phone.FIRE);
        phone.waitFor("back", () -> phone.gameState() == 1, 3000);
        assertEquals(0, phone.getInt("gameScreen.currentRoom"));
        assertEquals(x, phone.getInt("gameScreen.playerX"), "where the player stood");

        phone.walkTo(15, 4);
        phone.waitFor("the door opens", () -> phone.openness(3) >= 43, 3000);
        phone.walkTo(15, 8);
        assertEquals(8, phone.tileY(), "through it");
    }
}
