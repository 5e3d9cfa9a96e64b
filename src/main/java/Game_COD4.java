/*
 * Entry point for the MIDP runtime. The constructor registers this MIDlet with GameController and
 * builds the start canvas, and the lifecycle callbacks forward to GameController. setScreen
 * records the last screen shown, so startApp can restore it if the display changed while paused.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Game_COD4 extends MIDlet implements Runnable {
	/**
	 * Create MIDP class.
	 */
	public Game_COD4(){
		GameController.midlet = this;
		startScreen = GameController.startGame();
	}
	
	/**
	 * Start game.
	 */
	public void startApp(){
		// Nothing shown yet means the first launch.
		if (GameController.display.getCurrent() == null) {
			setScreen(startScreen);
		}else if (currentScreen != null && GameController.display.getCurrent() != currentScreen) {
			setScreen(currentScreen);
		}
		GameController.resumeGame();
	}

	public void pauseApp(){
		GameController.pauseGame();
	}
	
	public void destroyApp(boolean unconditional){
	}
	
	public void run(){
		GameController.busyCount++;
		GameController.busyCount--;
		// Clears the task slot at the current taskIndex; the counter change above leaves busyCount
		// as it was.
		GameController.threads[GameController.taskIndex] = null;
	}

	public static void setScreen(Displayable nextScreen) {
		if(nextScreen != null) {
			currentScreen = nextScreen;
			GameController.display.setCurrent(currentScreen);
		}
	}
	
	public final String readProperty(String propertyName){
		// The application property, trimmed, or null when it is not defined.
		String str = getAppProperty(propertyName);
		if(str != null){
			str = str.trim();
			return str;		
		}
		return null;
	}

	private static GameCanvas startScreen;
	private static Displayable currentScreen;
}
