/*
 * Holds shared game state: stage resource ids, level data, loaded texts, a sprite, the current
 * level and intro step. It also has two helpers, an absolute distance and a difficulty tier
 * derived from the level.
 */
import javax.microedition.lcdui.Image;

public final class GameData
{

	/** Resource ids. */
	public static int[] stageIds = 
	{
		570753371,
		571081152,
		571015483
	};

	public static byte[] levelTable;
	public static byte[] loadingText;
	
	public static byte[][] yesNoTexts;

	/**
	 * Absolute difference without Math.abs; for example (7, 3) and (3, 7) both give 4.
	 */
	public static int distance(int coordinateA, int coordinateB)
	{
		return (coordinateB >= coordinateA) ? coordinateB - coordinateA : coordinateA - coordinateB;
	}

	public static Image sprite;

	public static int level;

	public static int introStep;

	/**
	 * Levels below 15 give 0, levels 15 to 34 give 1, and 35 and above give 2; level 20 returns 1.
	 */
	public static int difficulty()
{
	if (level < 15)
	{
		return 0;
	}
	else if (level < 35)
	{
		return 1;
	}
	return 2;
}
}
