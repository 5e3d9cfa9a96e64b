/*
 * Shows the menu. load defines MapRenderer page 2 from GameData.yesNoTexts and a resource's bytes,
 * opens that page and refreshes the soft keys, so yesNoTexts must be loaded before load runs.
 * update and paintMenu pass through to MapRenderer, and unload clears the pages.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen
{
	
	public static int load()
	{
		byte[] b = ResourceReader.readBytes(570360334);
					
		MapRenderer.definePage(2, 0, 0, GameData.yesNoTexts, 0, -1, b, 0, -1, 8, 8, GameController.screenWidth - 8 * 2, GameController.screenHeight - 8 * 2, 1);	
		MapRenderer.openPage(2);
		MapRenderer.updateSoftKeys();
			
		return -1;
	}

	public static void update(int delta)
	{
		MapRenderer.update(delta);
	}
	
	public static void paintMenu(Graphics gfx)
	{
		gfx.setColor(0);
		gfx.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
				
		if (MapRenderer.currentPage != -1)
		{
			MapRenderer.paint(gfx);
		}		
	}
	
	public static void unload()
	{
		MapRenderer.clearPages();
	}
}
