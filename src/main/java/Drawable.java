/*
 * Wraps one decoded image with a source region, draw offsets and a transform, and draws it at a
 * point shifted by those offsets. Untransformed drawing passes the anchor to drawImage; otherwise
 * the region is drawn through drawRegion.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Drawable
{
    public  Image   image;

    // Source region position in the image
    public  int x, y;

    // Draw offsets and transform
    public  int offX, offY, transform;

    // Size of the drawn region, initially the image size
    public  int width, height;


    private boolean flipped = false;

    private Drawable ( Image image )
    {
        this.image = image;
        width      = image.getWidth();
        height     = image.getHeight();
        flipped    = false;
    }

    public Drawable ( byte[] data )
    {
        this( Image.createImage( data, 0, data.length ) );
    }

    public final void draw ( Graphics g, int x, int y )
    {
        draw( g, x, y, Graphics.LEFT | Graphics.TOP );
    }


    public final void draw ( Graphics g, int x, int y, int anchor )
    {
        x += offX; y += offY;

        if ( !flipped && transform == 0 ) g.drawImage( image, x, y, anchor );
        else
        {
            // drawRegion is called here with anchor 0, so the anchor is applied by hand: with
            // VCENTER and a height of 20, y moves up 10.
            if ((anchor & Graphics.VCENTER) != 0) y -= (height >> 1);
            else if ((anchor & Graphics.BOTTOM) != 0) y -= height;

            if ((anchor & Graphics.HCENTER) != 0) x -= (width >> 1);
            else if ((anchor & Graphics.RIGHT) != 0) x -= width;

            g.drawRegion( image, this.x, this.y, width, height, transform, x, y, 0 );
        }


    }
}
