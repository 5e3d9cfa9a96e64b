/*
 * Holds one shared Font, requested at class load with the system face, plain style and small size.
 */
import javax.microedition.lcdui.Font;

public final class Fonts {
	 public static Font font = Font.getFont(0, 0, 8);
}
