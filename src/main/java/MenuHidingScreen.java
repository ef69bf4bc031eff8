/**
 * Screen that opens the command menu when it is hidden
 * while running.
 * 
 */
public class MenuHidingScreen extends MenuScreen {
    public void hideNotify() {
        boolean activeBefore = active && !isSuspended();

        super.hideNotify();

        // Opens the menu list immediately when the screen was running as it was hidden.
        if (activeBefore) {
            refreshMenu();
        }
    }
}
