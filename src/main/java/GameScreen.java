/*
 * Sets up the game screen. initialize loads font 0, the cursor images and the texts into GameData,
 * including the yes/no texts used by the menu. When enabled, it defines MapRenderer page 1, and
 * update, render and unload pass through to MapRenderer. When disabled, the first update switches
 * the scene mode to 1.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen
{
	public static boolean enabled = false;
	
	public static int initialize()
	{
		BitmapFont.loadGlyphSet(0, 587399467, 570622252);
		MapRenderer.loadCursorImages(570622256, 570622257);
		ResourceReader.readBytes(570360325);
		GameData.loadingText = ResourceReader.readBytes(570360324);
		GameData.yesNoTexts = BitmapFont.readResourceList(new int[]{570360327, 570360326});

		if (enabled)
		{
			MapRenderer.definePage(1, 0, 0, ResourceReader.data, 0, -1, null, 0, 0, 8, 8, GameController.screenWidth - 8 * 2, GameController.screenHeight - 8 * 2, 0);
		}
			
		return -1;
	}
	
	public static void update(int delta)
	{
		if (enabled)
		{
			MapRenderer.update(delta);
		}
		else
		{
			// A disabled screen never draws anything and moves on to mode 1 the first time it is
			// updated.
			SceneManager.setMode((byte)1);
		}
	}
	
	public static void render(Graphics g)
	{
		if (enabled)
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);

			// -1 means no page is open, so only the black fill shows.
			if (MapRenderer.currentPage != -1)
			{
				MapRenderer.paint(g);
			}
		}
	}
	
	public static void unload()
	{
		if (enabled)
		{
			MapRenderer.clearPages();
		}
	}
}
