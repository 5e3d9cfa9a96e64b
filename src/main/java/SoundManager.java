/*
 * Plays audio resources through MMAPI Players, with only one current player at a time. preload
 * caches players by id in a Hashtable, and any other id gets a fresh player on each play. The MIME
 * type comes from the type bits of the resource id. vibrate forwards to the display, and
 * releaseAll closes every cached player.
 */
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager
{
	public static boolean soundEnabled = true;
	public static boolean vibrationEnabled = true;

	private static Player currentPlayer = null;
	private static Hashtable playerCache = null;

	
	public static void preload(int id)
	{
		// Id 0 is ignored. The cache is created on first use, an existing entry is kept so a
		// second preload creates nothing, and a failed create leaves no entry.
		if (id == 0) return;
			
		if (playerCache == null)
		{
			playerCache = new Hashtable();
		}
		
		Integer key = new Integer(id);
		
		if (playerCache.get(key) == null)
		{
			Player p = createPlayer(id);
			if (p != null)
			{
				playerCache.put(key, p);
			}
		}
	}
	
	private static Player createPlayer(int id)
	{
		String mimeType;
		// Masking with 0x1F000000 picks the type: 0x0B000000 gives MIDI, 0x0A000000 gives MPEG,
		// and any other value gives WAV.
		int resType = id & 0x1F000000;
		
		if (resType == 0x0B000000)
		{
			mimeType = "audio/midi";
		}
		else if (resType == 0x0A000000)
		{
			mimeType = "audio/mpeg";
		}
		else
		{
			mimeType = "audio/x-wav";
		}
		
		Player p = null;
		
		try
		{
			InputStream is = ResourceReader.openAsStream(id);
			p = Manager.createPlayer(is, mimeType);

		}
		catch (Exception exception)
		{
			// Any failure gives null.
			return null;
		}
		
		return p;
	}

	public static void play(int id, int loopCount)
	{
		if (!soundEnabled) return;
		if (id == 0) return;
			
		playInternal(id, loopCount);
	}
	
	/**
	 * Play a sound by resource ID.
	 * @param id  The sound resource ID.
	 * @param loopCount  Number of times to play (1 = once).  0 = repeat indefinitely.
	 */
	private static void playInternal(int id, int loopCount)
	{
		if (!soundEnabled) return;
		if (id == 0) return;

		// Only one player sounds at a time; the previous one is stopped and deallocated first, and
		// closed when it is not cached.
		stopPlayer();
		Player player;
		
		if (playerCache != null)
		{
			Integer key = new Integer(id);
			player = (Player)playerCache.get(key);
		}
		else
		{
			player = null;
		}
		
		if (player == null)
		{
			// An uncached id gets a new player here, and stopPlayer closes that player when the
			// next sound starts.
			player = createPlayer(id);
		}
		
		currentPlayer = player;
		
		try
		{
			// 0 means play forever
			int loops = (loopCount == 0) ? -1 : loopCount;
			player.setLoopCount(loops);
			player.start();
		}
		catch (Exception e)
		{
		}
	}
	
	public static void stopPlayer()
	{
		Player player = currentPlayer;
		
		if (player != null)
		{
			try
			{
				// Errors from stop, deallocate or close are ignored, and currentPlayer is cleared
				// either way.
				player.stop();
				player.deallocate();
				// Hashtable.contains searches the values, so a cached player is only deallocated
				// and stays reusable, while any other player is closed.
				if (playerCache == null || !playerCache.contains(player))
				{
					player.close();
				}
			}
			catch (Exception exception)
			{
			}
			
			currentPlayer = null;
		}
	}
	
	public static void vibrate(int duration)
	{
		// When vibration is off, this does nothing.
		if (vibrationEnabled)
		{
			GameController.display.vibrate(duration);
		}
	}

	/**
	 * Release all audio players.
	 */
	public static void releaseAll()
	{
		// Closes each cached player through closePlayer, then drops the cache. currentPlayer is
		// then cleared with no separate stop call.
		if (playerCache != null)
		{
			Enumeration keys = playerCache.keys();
			
			while (keys.hasMoreElements())
			{
				Integer id = (Integer)keys.nextElement();
				closePlayer(id);
			}
			
			playerCache = null;
		}
		
		currentPlayer = null;
	}
	
	private static void closePlayer(int id)
	{
		if (id == 0) return;
		if (playerCache == null) return;
		
		Integer key = new Integer(id);
		Player player;
		
		// The entry is removed before closing, so the same id can be preloaded again later.
		player = (Player)playerCache.remove(key);
		
		if (player != null)
		{
			player.close();
		}
	}
}
