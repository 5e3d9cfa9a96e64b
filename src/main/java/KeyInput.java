/*
 * Tracks key input as bit masks. pendingFlags gathers the keys pressed during one press/release
 * cycle, and keysHeld follows the keys that are currently down. keyCodeToMask turns MIDP key codes
 * into single bits, and handleSoftKey maps the soft keys while honouring
 * GameCanvas.softkeyReverse. The class also loads the three soft-key arrow images and draws them
 * in the bottom corners.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KeyInput
{
	public static boolean pressed = false;
	public static boolean released = false;
	
	public static int pendingFlags;
	public static int keysHeld;

	public static int leftArrow;
	public static int rightArrow;

	public static Image[] arrowImages;
	
	/**
	 * Reads three consecutive image resources, so arrow indices given to setArrowIndices must be 0
	 * to 2, or negative for no arrow.
	 */
	public static void loadArrows()
{	arrowImages = new Image[3];
	for (int i = 0; i < 3; i++)
	{
		byte[] data = ResourceReader.readBytes(570622253 + i);
		arrowImages[i] = Image.createImage(data, 0, data.length);
	}
}

	public static void setArrowIndices(int left, int right)
{
	leftArrow = left;
	rightArrow = right;
}

	/**
	 * loadArrows must have run. The extra 2 pixels match the 2-pixel inset drawArrows uses from
	 * the screen edge.
	 */
	public static int getArrowHeight()
{
	return arrowImages[0].getHeight() + 2;
}

	public static void drawArrows(Graphics g)
{	int left, right;
	// When soft keys are reversed, the left and right images swap corners.
	if (GameCanvas.softkeyReverse)
	{
		left = rightArrow;
		right = leftArrow;
	}
	else
	{
		left = leftArrow;
		right = rightArrow;
	}
	
	// Resets the clip to the whole screen so an earlier, narrower clip cannot cut off the arrows.
	g.setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
	
	if (left >= 0)
	{
		g.drawImage(arrowImages[left], 2, GameController.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
	}
	if (right >= 0)
	{
		g.drawImage(arrowImages[right], GameController.screenWidth - 2, GameController.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}
}

	/**
	 * Any non-zero press starts a new cycle by clearing released. Keys keep OR-ing into
	 * pendingFlags until releaseIfDone clears them.
	 */
	public static void pressKeys(int keys)
	{
		if (keys != 0)
		{
			pressed = true;
			released = false;
		}
		
		pendingFlags |= keys;
	}
	
	public static void releaseIfDone()
	{
		// Flags are cleared only once both pressed and released are true, so a press that is not
		// yet released keeps its bits.
		if (pressed && released)
		{
			pendingFlags = 0;
			pressed = false;
			released = false;
		}
	}
	
	public static void holdKeys(int keys)
	{
		keysHeld |= keys;
	}
	
	public static void releaseKeys(int keys)
	{
		keysHeld &= ~keys;
	}
	
	/**
	 * Number keys, star and pound get fixed bits from 0x200 to 0x100000, for example KEY_NUM5
	 * gives 0x8000. Other codes go through getGameAction, and a failing call leaves 0, so codes
	 * that match nothing return 0.
	 */
	public static int keyCodeToMask(int keyCode)
	{
		switch (keyCode)
		{
			case -9999: return 0x2000000;
			case Canvas.KEY_NUM0: return 0x100000;
			case Canvas.KEY_NUM1: return 0x080000;
			case Canvas.KEY_NUM2: return 0x040000;
			case Canvas.KEY_NUM3: return 0x020000;
			case Canvas.KEY_NUM4: return 0x010000;
			case Canvas.KEY_NUM5: return 0x008000;
			case Canvas.KEY_NUM6: return 0x004000;
			case Canvas.KEY_NUM7: return 0x002000;
			case Canvas.KEY_NUM8: return 0x001000;
			case Canvas.KEY_NUM9: return 0x000800;
			case Canvas.KEY_POUND: return 0x000400;
			case Canvas.KEY_STAR: return 0x000200;
		}

		int ga = 0;
		try
		{
			ga = GameController.canvas.getGameAction(keyCode);
		}
		catch (Exception e)
		{
		}

		switch (ga)
		{
			case Canvas.UP: return 0x000100;
			case Canvas.LEFT: return 0x000040;
			case Canvas.RIGHT: return 0x000020;
			case Canvas.DOWN: return 0x000080;
			case Canvas.FIRE: return 0x000010;
			case Canvas.GAME_A: return 0x000008;
			case Canvas.GAME_B: return 0x000004;
			case Canvas.GAME_C: return 0x000002;
			case Canvas.GAME_D: return 0x000001;
		}

		return 0;
	}
	
	public static boolean handleSoftKey(int key)
	{
		int mask = 0;
		// Codes -1/1 and -4/4 map to 0x400000 and 0x200000, and the two are swapped when
		// softkeyReverse is set. A match is marked both held and pressed, and the method returns
		// true.
		if (key == -1 || key == 1)
		{
			mask = GameCanvas.softkeyReverse ? 0x200000 : 0x400000;
		}
		else if (key == -4 || key == 4)
		{
			mask = GameCanvas.softkeyReverse ? 0x400000 : 0x200000;
		}
		if (mask == 0x400000 || mask == 0x200000)
		{
			holdKeys(mask);
			pressKeys(mask);
			return true;
		}
		return false;
	}
}
