import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts: it makes the one RallyCanvas, shows it and runs its thread.
 */
public class RallyMIDlet extends MIDlet
{
	private RallyCanvas canvas = null;

	protected void startApp()
	{
		// startApp runs again after pauseApp, so the canvas is made once and only restarted.
		if (canvas == null)
			canvas = new RallyCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
	}

	protected void pauseApp()
	{
		canvas.stop();
	}

	protected void destroyApp(boolean unconditional)
	{
		canvas.stop();
		notifyDestroyed();
	}
}
