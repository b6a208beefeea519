/*
 * MIDlet entry point: the constructor builds the one GameScreen, and startApp() shows it and runs
 * it on a new thread. pauseApp() routes to the ad screen or the game, and destroyApp() saves
 * settings.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class mazingerz extends MIDlet 
{
	private Display display;
	public static GameScreen gameScreen;
	private Thread thread = null;
	public static mazingerz instance = null;

	public mazingerz() 
	{
		display = Display.getDisplay(this);
		gameScreen = new GameScreen(display,this);
	}

	public void startApp()
	{
		  // instance is cleared only in destroyApp(), so resuming after a pause never starts a
		  // second game thread.
		  if(instance==null)
		  {
			instance = this;
		    display.setCurrent(gameScreen);
		    thread = new Thread(gameScreen);
		    thread.start();
		  }
	}
	public void pauseApp() {
		
		// While GameScreen.promoActive is set, a pause goes to the ad screen instead of suspending the
		// game.
		if(GameScreen.promoActive){
			GameScreen.promoBanner.view.onPause();
			return;
		}    
		gameScreen.pauseGame();
	}
	public void destroyApp(boolean unconditional) 
	{
		instance = null;
		GameScreen.saveConfigSafely();
	}


}
