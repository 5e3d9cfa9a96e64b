/*
 * Draws a Drawable once with a temporary transform, combining the requested flags with its current
 * ones, then puts the current value back.
 */
import javax.microedition.lcdui.Graphics;

public final class FlagPainter {
    public static void paintWithFlags(Graphics g, Drawable drawable, int x, int y, int newFlags) {
        int savedFlags = drawable.transform;
        if (savedFlags != 0) {
            // For saved value 4, the request's bits 0 and 1 are swapped before the XOR, so request
            // 1 becomes 2 and the result is 6.
            newFlags = savedFlags ^ (newFlags & 4
                    | (newFlags << (savedFlags >> 2)) & 2
                    | (newFlags >> (savedFlags >> 2)) & 1);
        }
        drawable.transform = newFlags;
        drawable.draw(g, x, y);
        drawable.transform = savedFlags;
    }
}
