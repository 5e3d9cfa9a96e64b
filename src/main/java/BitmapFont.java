import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders UTF-8 text with variable-width bitmap glyphs.
 *
 * Each of the (up to 3) loaded fonts has its own glyph sheet image and
 * layout data asset.  A layout asset begins with the following
 * header:
 *
 * <CODE>
 * <B>BYTE</B> ascent
 * <B>BYTE</B> line height
 * <B>BYTE</B> spacing
 * </CODE>
 *
 * There follows data for each glyph in charTable order.  Glyphs below
 * fullWidthStart take 2 bytes, the second one being the advance width.
 * The others take 9 bytes:
 *
 * <CODE>
 * <B> (0-1)</B> WORD X position in the sheet
 * <B> (2-3)</B> WORD Y position in the sheet
 * <B> (4)</B>   BYTE width
 * <B> (5)</B>   BYTE height
 * <B> (6)</B>   BYTE X offset
 * <B> (7)</B>   BYTE Y offset
 * <B> (8)</B>   BYTE advance width
 * </CODE>
 */
public final class BitmapFont
{
	// Header of the layout resources
	
	/** Line height of each font. */
	public static byte[] heights;
	
	/** First header byte of each font's layout data. */
	public static byte[] ascents;
	
	/** Extra advance added after each glyph. */
	public static byte[] spacings;
	
	/** Glyph data of each font (a 2D array of [font][glyph]). */
	public static byte[][][] glyphFrames;


	/** Sheet of glyphs. */
	public static Image[] sheetImages;
	
	/** Recursion depth of wrapText. */
	public static int recursionDepth = 0;

	/** Current read index into the text being wrapped. */
	public static int cursorIndex = 0;

	/** Width carried over into the next line by wrapText. */
	public static int carryWidth = 0;
	
	/** Character of the last decoded glyph. */
	public static int lastCode;
	
	/** Glyph index of the last decoded character. */
	public static int lastIndex;
	
	public static int symbolCount;
	
	/** Index of the first glyph that has image data. */
	public static int fullWidthStart;
	
	public static char[] charTable;

	// ================================================================
	// Glyph Indicies
	// ================================================================


	/**
	 * Converts a character to its glyph index in charTable.
	 */
	public static byte indexOfChar(char c)
{
		// Glyphs below fullWidthStart come first in charTable, so the searched range covers
		// symbolCount entries after them as well.
		int count = symbolCount + fullWidthStart;
	
	for (int i = 0; i < count; i++)
{
		if (charTable[i] == c)
{
			return (byte)i;
		}
	}
	
	// A character missing from the table gives -1, which the returned byte keeps as -1.
	return -1;
}


	/**
	 * Build a glyph index array for a string -
	 * allows quick rendering of bitmap fonts.
	 */
	public static byte[] encodeString(String text)
{
		// Each UTF-16 char maps to one entry; indices above 127 would wrap negative in the byte
		// cast.
		byte[] indices = new byte[text.length()];
	
	for (int i = 0, len = text.length(); i < len; i++)
{
		indices[i] = indexOfChar(text.charAt(i));
	}
	return indices;
}

// ================================================================
//  Font Loading & Data
// ================================================================


	/**
	 * Load a font for future use.
	 *
	 * @param fontNum Font index [0-2],
	 * @param headerResource Layout data resource of the font.
	 * @param imageResource Bitmap image resource for font glyphs.
	 */
	public static void loadGlyphSet(int fontNum, int headerResource, int imageResource)
{
		try {
			// The shared arrays and character table are set up only by the first call; later fonts
			// reuse them.
			if (BitmapFont.charTable == null)
{
				// Allocate arrays.
				ascents = new byte[3];
				heights = new byte[3];
				spacings = new byte[3];
				glyphFrames = new byte[3][][];
				sheetImages = new Image[3];
					
				// Read the character table shared by all fonts.
				DataInputStream stream = ResourceReader.seekEntry(587399466);

				// Header order matters: fullWidthStart, then symbolCount, then the UTF table.
				fullWidthStart = stream.readChar();
				symbolCount = stream.readChar();
				charTable = stream.readUTF().toCharArray();
			}
			
			// Extract the layout data from the resource.
			DataInputStream dis = ResourceReader.seekEntry(headerResource);

			ascents[fontNum] = dis.readByte();
			heights[fontNum] = dis.readByte();
			spacings[fontNum] = dis.readByte();

			// One frame per charTable entry, so every font's layout asset must list glyphs for the
			// whole table.
			byte[][] glyphFrame = new byte[charTable.length][];

			for (int i = 0; i < charTable.length; i++)
			{
				byte[] glyph;
				
				// Entries from fullWidthStart on carry 9 bytes of sheet data; earlier ones carry
				// 2, with byte 1 as the advance.
				if (i >= fullWidthStart)
				{
					glyph = new byte[9];
				}
				else
				{
					glyph = new byte[2];
				}
				
				dis.readFully(glyph);
				
				glyphFrame[i] = glyph;
			}
			
			glyphFrames[fontNum] = glyphFrame;

			// Load the glyph image used when rendering the font
			byte[] fontImage = ResourceReader.readBytes(imageResource);
			sheetImages[fontNum] = Image.createImage(fontImage, 0, fontImage.length);
		}
		catch (IOException ex)
		{
			// On a read failure this font's slots are left as they were, so drawing with it can
			// fail later.
			return;
		}
	}

// ================================================================
//  Loading of common resource data
// ================================================================

	/**
	 * Load a range of resource byte arrays.
	 */
	public static byte[][] readResourceRange(int id_beg, int id_end)
	{
		// Both ends are inclusive: ids 10 to 12 give three arrays.
		byte[][] arrays = new byte[id_end - id_beg + 1][];

		for (int i = 0; i < arrays.length; i++)
		{
			arrays[i] = ResourceReader.readBytes(id_beg + i);
		}
		
		return arrays;
	}
	
	/**
	 * Load a list of resources as byte arrays.
	 */
	public static byte[][] readResourceList(int[] ids)
	{
		byte[][] arrays = new byte[ids.length][];

		for (int i = 0; i < arrays.length; i++)
		{
			arrays[i]= ResourceReader.readBytes(ids[i]);
		}
		
		return arrays;
	}

	/**
	 * Replaces each byte 6 of the template with the next array of inserts.
	 */
	public static byte[] expandTemplate(byte[] template, byte[][] inserts)
	{
		int length = template.length;
		
		for (int i = 0; i < inserts.length; i++)
		{
			// Each marker byte is replaced by a whole array, so it adds that array's length minus
			// one. A template of 5 bytes with two markers and arrays of 3 and 4 bytes gives 5 + 2
			// + 3 = 10.
			length += (inserts[i].length-1);
		}
		
		byte[] result = new byte[length];
		int j = 0;
		
		for (int i = 0, k = 0; i < template.length; i++)
		{
			// Each marker takes the next array in order, so inserts must hold at least one array
			// per marker byte.
			if (template[i] == 6)
			{
				int arrayLength = inserts[j].length;
				System.arraycopy(inserts[j++], 0, result, k, arrayLength);
				k += arrayLength;
			}
			else
			{
				result[k++] = template[i];
			}
		}
		
		return result;
	}
	
// ================================================================
//  Display
// ================================================================

	/**
	 * Decodes a single character from raw UTF-8-encoded text into lastCode and lastIndex.
	 *
	 * @param s An array of UTF-8 encoded bytes to decode.
	 * @param i The current read index of the array.
	 *
	 * @return The new read index of the array.
	 */
	private static int decodeChar(byte[] s, int i)
	{
		// The sign-extended byte still has bit 7 set for lead bytes, so the masks below test the
		// UTF-8 prefix bits.
		lastIndex = s[i];

		if ((lastIndex & 128) != 0)
		{
			if ((lastIndex & 224) == 192)
			{
				lastIndex = (lastIndex & 31) << 6;
				// For two bytes, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
				lastIndex |= (s[++i] & 63);
			}
			
			else if ((lastIndex & 240) == 224)
			{
				lastIndex = (lastIndex & 15) << 6;
				lastIndex |= (s[++i] & 63);
				lastIndex <<= 6;
				lastIndex |= (s[++i] & 63);
			}
			
			else if((lastIndex & 248) == 240)
			{
				lastIndex = (lastIndex & 7) << 6;
				lastIndex |= (s[++i] & 63);
				lastIndex <<= 6;
				lastIndex |= (s[++i] & 63);
				lastIndex <<= 6;
				lastIndex |= (s[++i] & 63);
			}
		}

		// The decoded value is used directly as a charTable index once it is mapped.
		lastIndex = mapCodepoint(lastIndex);
		lastCode = charTable[lastIndex];
		
		// The returned index points at the last byte consumed, so the caller's i++ moves to the
		// next character.
		return i;
	}

	private static int mapCodepoint(int cp)
	{
		// Values up to 0x5A index charTable as they stand.
		if (cp <= 0x5A)
			return cp;

		// Only values past the end of the table are remapped; anything else unlisted becomes glyph
		// 0x09.
		if (cp >= charTable.length)
		{
			switch (cp)
			{
				case 0xd1:
					cp = 0x8e; // Ñ
					break;
				case 0xc7:
					cp = 0x6a; // Ç
					break;
				case 0xca:
					cp = 0x70; // Ê
					break;
				default:
					cp = 0x09; // Unknown character
					break;
			}
		}

		return cp;
	}
	
	/**
	 * Render a section of text with the given font to graphics.
	 *
	 * @param g Graphics object used to render this string.
	 * @param str UTF-8 encoded bytes to render.
	 * @param i Index of beginning of text to render.
	 * @param i_end Index of ending of text to render.
	 * @param fontNum Font index [0-2].
	 * @param x X - position in pixels to start rendering.
	 * @param y Y - position in pixels to start rendering.
	 * @param clipX
	 * @param clipY
	 * @param clipW
	 * @param clipH
	 *
	 * @return The last control code (1-9) met in the text.  Otherwise returns negative 1.
	 */
	public static int drawText(Graphics g, byte[] str, int i, int i_end, int fontNum, int x, int y, int clipX, int clipY, int clipW, int clipH)
	{
		// The caller's clip is saved here because glyphs change it, and it is restored before
		// returning.
		int savedClipX = g.getClipX();
		int savedClipY = g.getClipY();
		int savedClipW = g.getClipWidth();
		int savedClipH = g.getClipHeight();
		int  ret = -1;
		int penX = x;
		int penY = y;

		byte[][] glyphData = glyphFrames[fontNum];

		for ( ; i < i_end; i++)
		{
			i = decodeChar(str, i);

			// Codes 1 to 9 are control codes. They draw nothing, add no advance, and the last one
			// seen is returned.
			if (lastCode > 0 && lastCode < 10)
			{
				ret = lastCode;
			}
			else if (penY < clipY + clipH && penY + heights[fontNum] > clipY)
			{
				byte width = 0;
				byte glyph[];

				if ((glyph = glyphData[lastIndex]).length == 2)
				{
					width = glyph[1];
				}
				else
				{
					int  glyphW = glyph[4];
					int  glyphH = glyph[5];
					int  drawX  = glyph[6];
					int  drawY  = glyph[7];
					width = glyph[8];
					drawX += penX;
					drawY += penY;

					// Only glyphs that overlap the clip rectangle are drawn.
					if (drawX + glyphW > clipX && drawX <= clipX + clipW && drawY + glyphH > clipY && drawY <= clipY + clipH)
					{
						if (drawX >= clipX && drawX + glyphW < clipX + clipW && drawY >= clipY && drawY + glyphH < clipY + clipH)
						{
							// A glyph wholly inside is clipped to its own cell, so only that part
							// of the sheet shows.
							g.setClip(drawX, drawY, glyphW, glyphH);
						}
						else
						{
							int left = drawX;
							int top = drawY;
							int w = glyphW;
							int h = glyphH;

							// A glyph that lies partly outside has its cell trimmed to the clip
							// rectangle on each side.
							if (left < clipX)
							{
								w += left - clipX;
								left = clipX;
							}
							
							if (top < clipY)
							{
								h += top - clipY;
								top = clipY;
							}
							
							if (left + w > clipX + clipW)
							{
								w = clipX + clipW - left;
							}
							
							if (top + h > clipY + clipH)
							{
								h = clipY + clipH - top;
							}
							
							g.setClip(left, top, w, h);
						}

						// The whole sheet is drawn shifted by the glyph's sheet position, so the
						// clip shows just this glyph.
						int sheetX = (glyph[0] << 8 | glyph[1] & 0xff);
						int sheetY = (glyph[2] << 8 | glyph[3] & 0xff);
						g.drawImage(sheetImages[fontNum], drawX - sheetX, drawY - sheetY, 0);
					}
				}
				
				penX += width + spacings[fontNum];
			}
		}

		g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);

		return ret;
	}

	/**
	 * Return the render width of the text using the font.
	 *
	 * @param str UTF-8 encoded bytes to render.
	 * @param i  Text beginning at.
	 * @param end Text ending at.
	 * @param font font To render with.
	 *
	 * @return Sum of the char widths of a string rendered with a font.
	 */
	public static int measureText(byte[] str, int i, int end, int font)
	{
		int  width = 0;
		byte glyph[];
		byte[][] glyphData = glyphFrames[font];

		for ( ; i < end; i++)
		{
			// This handles multi-byte characters the same way drawText does, so widths match the
			// rendered output.
			i = decodeChar(str, i);

			if (lastCode > 0 && lastCode < 10)
			{
				continue;
			}

			if ((glyph = glyphData[lastIndex]).length == 2)
			{
				width += glyph[1];
			}
			else
			{
				width += glyph[8];
			}

			// Spacing is added after every glyph, including the last one.
			width += spacings[font];
		}

		return width;
	}

	/**
	 * Breaks text into lines that fit winWidth.
	 * Returns pairs of (line end index, line width).
	 */
	public static short[] wrapText(byte[] text, int fontNum, int winWidth)
{
		short[] wrap = null;
		int breakIndex;
	
	byte[][] glyphData = glyphFrames[fontNum];
	// carryWidth carries in the width of a word moved down from the previous line.
	int  width = carryWidth;
	byte glyph[];
	int  wordWidth = carryWidth;
	int  advance = 0;
		
		breakIndex = cursorIndex;

		// Each recursion level adds one line; the depth sizes the result array once the end is
		// reached.
		recursionDepth++;

		while (true)
		{
			if (cursorIndex >= text.length)
				break;

			cursorIndex = decodeChar(text, cursorIndex);
			advance = 0;

			if ((glyph = glyphData[lastIndex]).length == 2)
			{
				advance = glyph[1];
			}
			else
			{
				advance = glyph[8];
			}

			// Include glyph spacing...
			advance += spacings[fontNum];
			width += advance;
			wordWidth += advance;

			// A space or control character, or the second-to-last byte, marks a break point;
			// wordWidth then counts only the word after it.
			if (lastCode <= 0x20 || cursorIndex == text.length - 1)
			{
				breakIndex = cursorIndex + 1;
				wordWidth = 0;
			}

			// The loop keeps going while the line fits and the character is printable.
			if (width <= winWidth && lastCode >= 0x20)
			{
				cursorIndex++;
				continue;
			}

			// If one word is wider than the whole window, it is broken before the current
			// character.
			if (width > winWidth && wordWidth == width)
			{
				breakIndex = cursorIndex - 1;
				wordWidth = advance;
			}

			cursorIndex++;
			break;
		}

		int lineLength = width - wordWidth;

		// The innermost call allocates two shorts per line and resets the shared state for the
		// next wrap.
		if (cursorIndex == text.length)
		{
			wrap = new short[2 * recursionDepth];

			carryWidth = 0;
			cursorIndex = 0;
		}
		else
		{
			carryWidth = wordWidth;
			wrap = wrapText(text, fontNum, winWidth);
		}

		recursionDepth--;
		// Entries are filled as the recursion unwinds, so line n lands at index 2n.
		wrap[(recursionDepth << 1) + 0] = (short)breakIndex;
		wrap[(recursionDepth << 1) + 1] = (short)lineLength;

		return wrap;	
	}

	public static void drawLines(Graphics g, byte[] text, short[] lineLayout,
		int font, int x, int y, int alX, int alY, int alW, int alH,
		int alignment, boolean hide)
	{
		int cX = x;
		int cY = y;
		int w = alW + (alX - x);
		int i = 0;
		short lineStart = 0;
		short lineEnd = 0;
		int ret;

		while (i < lineLayout.length)
		{
			if ((alignment & 1) != 0)
			{
				// Bit 1 centres the line and bit 8 right-aligns it, using the line width stored at
				// i + 1.
				cX += (w - lineLayout[i + 1]) / 2;
			}
			else if ((alignment & 8) != 0)
			{
				cX += (w - lineLayout[i + 1]);
			}

			lineEnd = lineLayout[i + 0];

			// A control code in the line sets the alignment of the following lines.
			if ((ret = drawText(g, text, lineStart, lineEnd, font, cX, cY, alX, alY, alW, (hide && (cY < alY || cY + heights[font] > alY + alH)) ? 0 : alH)) >= 0)
			{
				alignment = ret;
			}
	
			lineStart = lineEnd;
			i += 2;
			cX = x;
			cY += heights[font];
			
			// Drawing stops once the next line would start below the area.
			if (cY > (alY + alH))
			{
				i = lineLayout.length;
			}
		}
	}
}
