/*
 * Level 3 (index 2) has a door of object type 6 that shows dialog 25 until key 1 is held. The key
 * then becomes highlighted, and fire opens the door fully. On level 2 the door of type 3 opens
 * fully for a passing guard and shuts again while the player, who has not taken the tool, stays at
 * column 2.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Items and doors. A camera's lock on an auto door is tried with its console (CameraTest),
 * the player opening an auto door with the countdown's door (AlarmTest).
 */
class ItemTest {
    @Test
    void aKeyIsPickedUpAndOpensItsDoorWhichSaysSoWithoutIt() {
        Phone phone = Phone.start(false);
        phone.startLevel(2);
        phone.walkTo(9, 6);
        assertEquals(GameText.dialog(25), phone.fireForMessage());
        assertEquals(0, phone.openness(6));

        phone.walkTo(15, 3);
        phone.tap(Phone.FIRE);
        assertTrue(phone.items()[1], "the key in the inventory");
        phone.walkTo(9, 6);
        // The key has to be highlighted before fire; otherwise fire would bring back the message.
        phone.waitFor("the key marked", () -> phone.getInt("gameScreen.highlightedItem") == 1, 2000);
        phone.tap(Phone.FIRE);
        phone.waitFor("the door open", () -> phone.openness(6) >= 43, 3000);
        phone.walkTo(9, 10);
        assertEquals(10, phone.tileY(), "through the door");
    }

    @Test
    void anAutoDoorOpensForAGuardAndClosesBehindHim() {
        Phone phone = Phone.start(false);
        phone.startLevel(1);
        assertFalse(phone.items()[0]);
        phone.waitFor("the guard in the door", () -> phone.openness(3) > 0, 15000);
        phone.waitFor("the door wide open", () -> phone.openness(3) >= 43, 3000);
        phone.waitFor("the door shut again", () -> phone.openness(3) == 0, 15000);
        assertEquals(2, phone.tileX(), "the player stayed at the start");
    }
}
