/*
 * Shows one splash image per visit. The image is read from a resource chosen by GameData.introStep
 * and centred on white at step 0 or on black after that. update ends the screen after 3000 time
 * units or while a key in mask 0x8010 is held. unload drops the image and text and increments
 * introStep.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionsScene
{
    public static int timer = 0;

    private static byte[] demoText;

    public static int load ()
    {
        timer = 0;

        byte[] data = ResourceReader.readBytes( 0x22040103 + GameData.introStep );
        GameData.sprite = Image.createImage( data, 0, data.length );
        demoText = ResourceReader.readBytes( 0x21ff02a5 );

        return -1;
    }

    public static void update(int deltaTimer)
    {
        timer += deltaTimer;

        if ( timer >= 3000 || (KeyInput.keysHeld & 0x8010) != 0 )
        {
            // Step 0 leads to mode 3, and any later step leads to mode 4.
            if ( GameData.introStep >= 1 ) SceneManager.setMode( (byte) 4 );
            else                             SceneManager.setMode( (byte) 3 );
        }
    }

    public static void paint ( Graphics g )
    {
        g.setColor( GameData.introStep == 0 ? 0xffffff : 0x000000 );
        g.fillRect( 0,0, GameController.screenWidth, GameController.screenHeight );

        int x = (GameController.screenWidth - GameData.sprite.getWidth()) >> 1;
        int y = (GameController.screenHeight - GameData.sprite.getHeight()) >> 1;
        g.drawImage( GameData.sprite, x, y, 0 );

        if ( GameController.demoMode > 0 && GameData.introStep == 1 )
        {
            int width = BitmapFont.measureText( demoText, 0, demoText.length, 0);
            g.setColor(0);
            // The black box is two pixels wider than the text and three pixels taller than font
            // height 0. It sits one pixel above and left of the text, which is placed a quarter of
            // the screen height up from the bottom.
            g.fillRect( (GameController.screenWidth - width - 2) / 2, GameController.screenHeight - (GameController.screenHeight >> 2) - 1, width + 2, BitmapFont.heights[0] + 3);
            BitmapFont.drawText ( g, demoText, 0, demoText.length, 0, (GameController.screenWidth - width) / 2, GameController.screenHeight - (GameController.screenHeight >> 2), 0, 0, GameController.screenWidth, GameController.screenHeight );
        }
    }

    public static void unload()
    {
        GameData.sprite = null;
        demoText = null;
        GameData.introStep ++;
    }
}
