/**
 * True only for exactly "true" or "1"; null or any other string gives false.
 */
public final class FlagParser {

    public static boolean parseFlag(String text)
    {
		if ("true".equals(text) || "1".equals(text)) {
			return true;
		} else {
			return false;
		}
    }
}
