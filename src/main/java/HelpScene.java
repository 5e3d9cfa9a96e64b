/*
 * Runs a help screen that loads in three steps, then shows a shared background image centred at
 * the top, with black fill on any uncovered sides and the open menu page drawn over it. start
 * opens page 3 and requests a tune only once per visit. destroy clears the pages, drops the image
 * and resets the tune flag, so the next visit requests the tune again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpScene
{
    public static boolean tuneRequested = false;

    /**
     * Step 1 builds the menu pages, 2 loads and decodes the background once, 3 preloads two
     * sounds. Returns step*128/3, e.g. 3 gives 128 and 1 gives 42.
     */
    public static int load ( int step )
    {
        switch ( step )
        {
            case 1:
                MapRenderer.defineAllPages();
                break;

            case 2:
                // The null check keeps a background already held in GameData.sprite from being
                // read and decoded a second time.
                if ( GameData.sprite == null )
                {
                    byte[] data = ResourceReader.readBytes( 0x22040104 );
                    Decoder.decode( data, ResourceReader.readBytes(0x24040105) );
                    GameData.sprite = Image.createImage(data, 0, data.length);
                }
                break;

            case 3:
                SoundManager.preload( 0x2b030134 );
                SoundManager.preload( 0x2b030138 );
        }

        return ( step * 128 ) / 3;
    }

    public static void start()
    {
        MapRenderer.openPage( 3 );

        if (! tuneRequested )
        {
            GameController.requestCommand(0x2b030138, false, 1 );
            tuneRequested = true;
        }
    }



    public static void update( int delta )
    {
        MapRenderer.update( delta );
    }

    public static void paint ( Graphics g )
    {
        // Needs GameData.sprite, which step 2 loads.
        int imgWidth= GameData.sprite.getWidth();
        int imgHeight=GameData.sprite.getHeight();
        // This is the centring offset. When the image is wider than the screen it is negative: a
        // 260-wide image on a 240-wide screen gives -10, and the side fills below are skipped.
        int x= ( GameController.screenWidth - imgWidth ) >> 1;
        g.drawImage( GameData.sprite, x, 0, 0 );

        if ( imgWidth < GameController.screenWidth )
        {
            g.setColor( 0 );
            g.fillRect( 0, 0, x, imgHeight );
            g.fillRect( x + imgWidth, 0, GameController.screenWidth - x - imgWidth, imgHeight );
        }

        if ( imgHeight < GameController.screenHeight ) {
            g.setColor( 0 );
            g.fillRect( 0, imgHeight, GameController.screenWidth, GameController.screenHeight - imgHeight );
        }

        // A page value of -1 means no page is open, so MapRenderer is not painted.
        if ( MapRenderer.currentPage != -1) MapRenderer.paint( g );
    }

    public static void destroy()
    {
        MapRenderer.clearPages();
        GameData.sprite = null;
        tuneRequested = false;

        GameController.resetCommand();
        SoundManager.releaseAll();

        System.gc();
    }
}
