import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class War extends MIDlet
{
	private GameScreen canvas;

	protected void startApp()
	{
		// startApp also runs on resume: the screen is built once and on resume set current again.
		if (canvas == null)
		{
			canvas = new GameScreen(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
		canvas.startThread();
	}


	protected void pauseApp()
	{
		canvas.stopThread();
	}


	protected void destroyApp(boolean unconditional)
	{
		canvas.stopThread();
	}


	public void quit()
	{
		// notifyDestroyed skips destroyApp, so the thread is stopped here first.
		destroyApp(true);
		notifyDestroyed();
	}

}
