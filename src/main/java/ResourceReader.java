import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Resource I/O operations.
 */
public final class ResourceReader
{
// ================================================================
	
	static
	{
		new Hashtable();
	}
	
	/** Header flags of the current resource file. */
	public static int flags;
	
	/** Offset table from the current resource stream header. */
	public static int[] offsets;
	
	/** Base entry index for the current resource. */
	public static int chunkBase;
	
	/** Data stream, randomly-read extracted resources.. */
	public static DataInputStream stream;
	
	/** File name of the currently open resource. */
	public static String currentPath = "";
	
	/** Index of the next entry in the current resource stream. */
	public static int entryIndex;
	
	/** Length of the current entry (0 = read until the end of the file). */
	public static int entryLength;


// ================================================================

	/** ID of the currently readable resource. */
	public static int currentResource;
	
	public static boolean fallbackFlag = false;
	
	public static int[] ids;
	
	public static byte[][] data;
	
	public static int[] sizes;
	
	public static String[] names;

	
	public static int namedIndex = 0;
	
// ================================================================

	/**
	 * Read the resource index.
	 */
	public static void loadIndex(String language)
	{
		// populate ids, data, sizes ;
		
		DataInputStream dis;
		
		try
		{
			// The index layout is a count and that many int ids, then a count byte and that many
			// name, data and size records.
			dis = seekEntry(538247852);
			
			ids = new int[dis.readInt()];

			for (int i = 0; i < ids.length; i++)
			{
				ids[i] = dis.readInt();
			}

			names = new String[dis.readUnsignedByte()];
			data = new byte[names.length][];
			sizes = new int[names.length];

			for (int i = 0; i < names.length; i++)
			{
				names[i] = dis.readUTF();
				data[i] = new byte[dis.readUnsignedShort()];
				dis.readFully(data[i]);
				sizes[i] = dis.readInt();

				// The entry whose name matches the file supplies sizes[namedIndex], used when
				// resource number 0xff is asked for.
				if (language.equals(names[i]))
				{
					namedIndex = i;
				}
			}
			
			closeStream();
		}
		catch (IOException ex)
		{
		}
	}

	// ================================================================

	/**
	 * Open a resource file.<br>
	 * If readOffsets is set, the entry offset table of the file is read too.
	 */
	public static DataInputStream openStream(int resourceID, boolean readOffsets)
	{
		fallbackFlag = false;
		
		try
		{
			// Close any previously open stream.
			if (stream != null)
			{
				closeStream();
			}
			
			// The path is "/" plus the low 15 bits of the id in hex.
			currentResource = resourceID & 0x7fff;
			currentPath = "/" + Integer.toHexString(currentResource);
			
			if (fallbackFlag)
			{
				stream = null;
			}
			else
			{
				stream = new DataInputStream(currentPath.getClass().getResourceAsStream(currentPath));
			}

			if (stream != null && readOffsets)
			{
				flags = stream.readUnsignedShort();
				boolean wideOffsets = (flags & 0x4000) != 0;
				// Bit 0x4000 of the flags selects 32-bit offsets. A final int offset closes the
				// table, so the last entry's length can be worked out.
				int entries = stream.readUnsignedShort();
				ResourceReader.chunkBase = stream.readUnsignedShort();
				offsets = new int[entries + 1];

				for (int i = 0; i < entries; i++)
				{
					offsets[i] = (wideOffsets) ? stream.readInt() : stream.readUnsignedShort();
				}

				offsets[entries] = stream.readInt();
				entryIndex = 0;
			}
			
		}
		catch (IOException ex)
		{
		}
		
		return stream;
	}

	// ================================================================

	public static void closeStream()
	{
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException ex)
			{
			}
			
			stream = null;
		}
	}

	public static DataInputStream seekEntry(int id)
	{
		if ((id & 0x1F000000) == 0x06000000)
		{
			// Grab the referenced non-indirect resource.
			id = ids[id & 0x7FFF];
		}

		int resourceNum  = (id & 0x00FF0000) >>> 16;
		int entryNum = id & 0x00007FFF;

		if ((id & 0x20000000) != 0)
		{
			if (resourceNum == 0xff)
			{
				resourceNum = sizes[namedIndex] & 0x7fff;
			}

			// The stream only reads forward, so a backward seek or a different file means
			// reopening.
			if (stream == null || resourceNum != currentResource || entryIndex > entryNum - chunkBase)
			{
				openStream(resourceNum, true);
			}

			int i = entryNum - chunkBase;
			int entryStart = offsets[i];

			// Note the current entry length.
			entryLength = offsets[i + 1] - entryStart;
			// The skip is relative to where the last read entry started, so every entry must be
			// read in full before the next seek.
			int seekLen = entryStart - offsets[entryIndex];

			if (seekLen > 0)
			{
				try
				{
					for (long skipped; seekLen > 0 && (skipped = stream.skip(seekLen)) > 0; seekLen -= skipped)
					{
					}
				}
				catch (IOException ex)
				{
				}
			}
			
			entryIndex = i + 1;
		}
		else
		{
			openStream(entryNum, false);

			// Zero means read until the end of the file.
			entryLength = 0;
		}
		
		return stream;
	}

	// ================================================================

	/**
	 * Get a resource's bytes as a byte array.<br>
	 * @return A resource's bytes as a byte array, or null if unreadable.
	 */
	public static byte[] readBytes(int id)
	{
		byte[] data = null;
		seekEntry(id);
		
		// An entry with a known length is read whole and leaves the stream open for later entries;
		// a whole file is read to the end and then closed.
		if (entryLength > 0)
		{
			data = new byte[entryLength];
			
			try
			{
				stream.readFully(data);
			}
			catch (IOException ex)
			{
			}
		}
		else
		{
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				byte[] buffer = new byte[128];
				int i = 0;

				while ((i = stream.read(buffer)) != -1)
				{
					baos.write(buffer, 0, i);
				}

				data = baos.toByteArray();
			}
			catch (IOException ex)
			{
			}

			closeStream();
		}
		
		return data;
	}

	// ================================================================

	/**
	 * Read in the data of the desired resource and return a
	 * stream pointing to the newly read data.
	 */
	public static DataInputStream openAsStream(int id)
	{
		seekEntry(id);
		
		if (entryLength > 0)
		{
			byte[] data = new byte[entryLength];
			
			try
			{
				stream.readFully(data);
			}
			catch (IOException ex)
			{
			}

			// The entry is copied out so the shared stream can move on without affecting the
			// caller.
			return new DataInputStream(new ByteArrayInputStream(data));
		}
		
		if (fallbackFlag)
		{
			fallbackFlag = false;
			return new DataInputStream(currentPath.getClass().getResourceAsStream(currentPath));
		}

		return stream;
	}
}
