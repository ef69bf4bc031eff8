/*
 * Shows an optional splash image during the first four seconds of update time, then the title
 * image with music, and turns menu commands into starting or resuming a game, help and about
 * forms, a sound toggle and exit. update advances the elapsed timer and sets needsRedraw, and draw
 * clears the screen and paints the splash or title only while that flag is set. notifyChoice hands
 * the choice to the midlet and sets the flag read through isReady.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleScreen extends MenuScreen
{
	private boolean needsRedraw;

	private Image titleImage;

	private Form infoForm;

	private MenuHidingScreen menuHost;

	private boolean introDone;

	private String infoText;

	private boolean firstFrame;

	private boolean ready;
	private Displayable previousDisplayable;
	private int choice;
	private int elapsed;
	private Image splashImage;
	private int frameCount;
	private int frameTick;

	public TitleScreen()
	{
		needsRedraw = true;
		introDone = false;
		firstFrame = true;
		elapsed = 0;
	}

	public void setInfoText(String a_infoText)
	{
		infoText = a_infoText;
	}

	public void setMenuHost(MenuHidingScreen a_menuHost)
	{
		menuHost = a_menuHost;
	}

	// notifies screen main that user has made a choice using shortcut command
	private void notifyChoice()
	{
		// Choice 1 (new game) passes true and choice 2 (resume) passes false.
		super.midlet.requestGameplay(choice == 1);
		ready = true;
		choice = 0;
	}

	public void onMenuClosed()
	{
		elapsed = 0;
	}

	public synchronized void commandAction(Command a_c, Displayable a_s)
	{
		super.commandAction(a_c, a_s);

		if (a_c == closeCommand)
		{
			super.midlet.requestExit();
		}
		else if (a_s == infoForm && a_c == cancelCommand)
		{
			Display display = Display.getDisplay(super.midlet);

			// Returning to this screen restarts the elapsed timer.
			if (previousDisplayable == this)
			{
				elapsed = 0;
			}

			display.setCurrent(previousDisplayable);
			previousDisplayable = null;
			infoForm = null;
		}
		else if (a_c == newGameCommand)
		{
			choice = 1;
			notifyChoice();
		}
		else if (a_c == resumeCommand)
		{
			choice = 2;
			notifyChoice();
		}
		else if (a_c == helpCommand)
		{
			infoForm = new Form("");
			infoForm.addCommand(cancelCommand);
			infoForm.setCommandListener(this);
			infoForm.setTitle(super.midlet.getString(1));
			infoForm.append(infoText);
			Display display = Display.getDisplay(super.midlet);
			// The current screen is remembered so that cancelling the form returns to it.
			previousDisplayable = display.getCurrent();
			display.setCurrent(infoForm);
		}
		else if (a_c == aboutCommand)
		{
			infoForm = new Form("");
			infoForm.addCommand(cancelCommand);
			infoForm.setCommandListener(this);
			infoForm.setTitle(super.midlet.getString(11));
			infoForm.append(
			        "Codename: Dark Snow v1.1.2\n" +
			        "Copyright 2004 Example Studio\n" +
			        "www.studio.example");
			Display display = Display.getDisplay(super.midlet);
			previousDisplayable = display.getCurrent();
			display.setCurrent(infoForm);
		}
		else if (a_c == soundOnCommand || a_c == soundOffCommand)
		{
			// Flips the sound setting between 0 and 1 (1 becomes 2 % 2 = 0), refreshes both
			// command sets, then applies and saves it.
			settings[1]++;
			settings[1] %= 2;

			updateCommands();
			menuHost.updateCommands();

			MidiPlayer.setSoundEnabled(settings[1] == 1);
			saveSettings();
		}
	}

	public void initialize(Object a_data) throws Exception
	{
		super.initialize(a_data);
		try
		{
			// Without a splash image, update skips the splash phase entirely.
			splashImage = Image.createImage("/splash.png");
		}
		catch (Exception e)
		{
			splashImage = null;
		}
	}

	// called at the beginning of the screen iteration,
	// prepare data in here
	public void start()
	{
		try
		{
			// If loading fails, titleImage keeps its previous value, and drawSplashOrTitle draws
			// nothing while it is null.
			titleImage = Image.createImage("/title.png");
		}
		catch (Exception e)
		{
		}
		choice = 0;
		ready = false;
		needsRedraw = true;
		super.start();
	}

	public void resetElapsed()
	{
		elapsed = 0;
	}

	// advance splash and title timing
	public void update(int a_elapsed, int a_total)
	{
		try
		{
			frameTick += a_elapsed;
			// frameCount advances once for each accumulated span over 20 ms.
			if (frameTick > 20)
			{
				frameTick = 0;
				frameCount++;
			}

			elapsed += a_elapsed;

			// While the splash is shown, every update requests a redraw and returns early until
			// 4000 ms pass; the timer then restarts for the title.
			if (splashImage != null)
			{
				needsRedraw = true;
				if (elapsed < 4000)
				{
					return;
				}
				splashImage = null;
				elapsed = 0;
			}

			// Holds while elapsed lies within a_elapsed of 5000, such as 4950..5000 for 50 ms
			// steps, so the menu is refreshed about five seconds into the title.
			if ((elapsed + a_elapsed >= 5000) && (elapsed <= 5000))
			{
				if (!introDone)
				{
					refreshMenu();
				}
			}

			// Runs only after the splash phase, so title music starts once the splash is gone.
			if (firstFrame)
			{
				firstFrame = false;
				MidiPlayer.playTitle();
			}
			switch (choice)
			{
				default:
					needsRedraw = true;
			}
		}
		catch (Exception e)
		{
		}
	}

	// draw title screen
	public void draw(Graphics a_g)
	{
		if (needsRedraw)
		{
			// Clears to black on colour displays and to white otherwise.
			if (Display.getDisplay(super.midlet).isColor())
			{
				a_g.setColor(0, 0, 0);
			}
			else
			{
				a_g.setColor(255, 255, 255);
			}
			a_g.fillRect(0, 0, getWidth(), getHeight());
		}

		if (needsRedraw)
		{
			needsRedraw = false;
			drawSplashOrTitle(a_g);
		}
	}

	private void drawSplashOrTitle(Graphics a_g)
	{
		if (titleImage == null)
		{
			return;
		}

		// Centres a 176x182 area on screen; a 240x320 screen gives startX 32 and startY 69.
		int startX = (getWidth() - 176) / 2;
		int startY = (getHeight() - 182) / 2;

		if (splashImage != null)
		{
			// Splash timeline: blank below 1000 ms, the image until 3000 ms, then cleared until
			// update drops it at 4000 ms.
			if (elapsed >= 3000)
			{
				if (Display.getDisplay(super.midlet).isColor())
				{
					a_g.setColor(0, 0, 0);
				}
				else
				{
					a_g.setColor(255, 255, 255);
				}
				a_g.fillRect(0, 0, getWidth(), getHeight());
			}
			else if (elapsed >= 1000)
			{
				int logoX = (176 - splashImage.getWidth()) / 2;
				int logoY = (182 - splashImage.getHeight()) / 2;
				a_g.drawImage(splashImage, startX + logoX, startY + logoY, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}

		int frontX, frontY;

		frontX = (176 - titleImage.getWidth()) / 2;
		frontY = (182 - titleImage.getHeight()) / 2;

		frontX += startX;
		frontY += startY;

		a_g.drawImage(titleImage, frontX, frontY, Graphics.TOP | Graphics.LEFT);
	}

	public void onKeyReleased(int a_keyCode, int a_gameAction)
	{
		refreshMenu();
	}

	public void deactivate()
	{
		super.deactivate();

		MidiPlayer.stop();

		// A large elapsed value keeps the five-second menu refresh window from matching again.
		elapsed = 100000;

		titleImage = null;
		splashImage = null;
	}

	public boolean isReady()
	{
		return ready;
	}
}
