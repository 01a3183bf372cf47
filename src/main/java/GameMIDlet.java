import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: level 0 on the game screen, run by its own thread.
 */
public class GameMIDlet extends MIDlet
{
	private GameScreen screen;
	
	protected void startApp()
	{
		// startApp runs again after a pause; this guard keeps a single screen and a single loop
		// thread.
		if (this.screen != null) {
			return;
		}
		GameScreen.loadLevel(0);
		this.screen = new GameScreen();
		Display.getDisplay(this).setCurrent(this.screen);
		new Thread(this.screen).start();
	}
	
	protected void pauseApp()
	{
	}
	
	protected void destroyApp(final boolean unconditional)
	{
		if (this.screen != null) {
			this.screen.stop();
		}
	}
}
