import java.io.DataInputStream;

/**
 * Sprite tables and animation data, all static. Per-sprite arrays are indexed 0..0x23c; animation
 * arrays use animation index 0..14, matching the 15 slots allocated in loadHeader.
 */
public final class ResourcePool
{
    // Dictionaries used to decode packed sprite data
    public static byte[][] dictionaries;

    // Resource IDs of the sprite data.
    // - Upper 16 bits and lower 16 bits are counted up independently while reading the header
    public static int[] spriteResourceIds;

    // Width and height of every sprite.
    // Note that due to the flag (spriteFlags[x] & 4) they are swapped
    public static short[] spriteWidths, spriteHeights;

    // Group info (bytes)
    // - index of the decoding dictionary (-1 if none)
    // - sprite flags: 0x04 swaps width and height
    // - group table: upper four bits = number of related sprites, lower four bits = offset back to the first related sprite
    public static byte[] dictIndices, spriteFlags, groupInfo;

    // Unpacked sprite data
    public static Drawable[] sprites;

    // Palette tables: sorted key part ids, replacement part ids, a flag byte, x and y offsets
    public static short[] paletteSizes;
    public static short[][] paletteKeys, paletteParts, paletteOffsetX, paletteOffsetY;
    public static byte[][] paletteFlags;

    // Animation information
    public static boolean[] loaded;
    public static short[] animCounts;
    public static byte[][] partCounts;
    public static short[][][] partSrcX, partSrcY, partSrcIndex;
    public static short[] subCounts;
    public static short[][] subLengths;
    public static short[][][] subIndices;
    public static int[][][] subDelays;
    public static byte[] frameCounts;
    public static boolean[][] frameLoaded;
    public static int[][][] frameMasks;
    public static byte[][] paletteIndices;

    // Reads general information about sprites and the dictionaries for decoding
    public static void loadHeader ()
    {
        // Any read error is swallowed, leaving the remaining tables at their defaults; the stream
        // is still closed below.
        try
        {
            DataInputStream dis = ResourceReader.seekEntry( 0x030002ae );

            loaded          = new boolean[15];              // Animation states
            animCounts      = new short[15];                // Animation: number of frames
            partCounts      = new byte[15][];               // Animation: number of parts per frame
            partSrcX        = new short[15][][];            // Animation: X offsets of parts
            partSrcY        = new short[15][][];            // Animation: Y offsets of parts
            partSrcIndex    = new short[15][][];            // Animation: indices into the sprites array
            subCounts       = new short[15];                // Animation: number of sequences
            subLengths      = new short[15][];              // Animation: number of entries per sequence
            subIndices      = new short[15][][];            // Animation: indices of sequence entries
            subDelays       = new int[15][][];              // Animation: values of sequence entries, scaled by 10
            frameCounts     = new byte[15];                 // Animation: count of animation states
            frameLoaded     = new boolean[15][];            // Animation: whether state is loaded
            frameMasks      = new int[15][][];              // Animation: 18 ints per state, one bit per needed sprite
            paletteIndices  = new byte[15][];               // Animation: palette table per state, -1 none

            // Dictionaries, used to decode sprite data
            dictionaries = new byte[3][];
            for ( int i=0; i<3; i++ )
            {
                // Each dictionary is prefixed by its length as a signed short, so a length of
                // 32768 or more would come out negative and throw.
                dictionaries[i] = new byte[ dis.readShort() ];
                dis.readFully( dictionaries[i] );
            }

            // These three hold one entry more than the per-sprite tables below; the extra last
            // entry is read directly after the loop.
            spriteResourceIds = new int  [0x23e];       // Sprite data resource IDs
            spriteWidths    = new short[0x23e];         // Sprite widths
            spriteHeights   = new short[0x23e];         // Sprite heights
            dictIndices     = new byte [0x23d];         // Dictionaries indices
            spriteFlags     = new byte [0x23d];         // Sprite flags: 0x04 - width and height swapped
            groupInfo       = new byte [0x23d];         // Group information

            sprites         = new Drawable[0x23d];      // Sprite data is null at start


            // Load resource IDs and info for each sprite
            int     currA  = 0x2210, currB = 0x02be;
            byte    aOld   = 0, bOld = 0;

            // Each record is five bytes: two marker bytes, dictionary index, flags and group byte.
            // A marker that differs from the previous record's advances its half of the ID by one,
            // so equal markers repeat an ID. Example: first markers 3 and 0 make currA 0x2211 and
            // leave currB at 0x02be, giving 0x221102be.
            for ( int i=0; i<0x23d; i++ )
            {
                byte nextA = dis.readByte(), nextB = dis.readByte();
                if ( nextA != aOld ) currA ++;
                if ( nextB != bOld ) currB ++;
                // currB must stay below 0x10000, otherwise its bits run into the upper half.
                spriteResourceIds[i] = (currA << 16) | (currB);
                aOld = nextA;
                bOld = nextB;
                dictIndices [i]= dis.readByte();
                spriteFlags [i]= dis.readByte();
                groupInfo   [i]= dis.readByte();
            }


            // The last entry stores its resource ID and size directly
            spriteResourceIds[0x23d] = dis.readInt();
            // Only this entry gets its size from the header; the others are set in loadFrame from
            // the decoded image.
            spriteWidths   [0x23d] = dis.readShort();
            spriteHeights  [0x23d] = dis.readShort();

            // Load the 4 palette tables
            paletteSizes   = new short[4];
            paletteKeys    = new short[4][];
            paletteParts   = new short[4][];
            paletteFlags   = new byte [4][];
            paletteOffsetX = new short[4][];
            paletteOffsetY = new short[4][];

            for ( int ii=0; ii<4; ii++ )
            {
                short N = dis.readShort();
                paletteSizes  [ii] = N;
                paletteKeys   [ii] = new short[N];
                paletteParts  [ii] = new short[N];
                paletteFlags  [ii] = new byte [N];
                paletteOffsetX[ii] = new short[N];
                paletteOffsetY[ii] = new short[N];

                for ( int i=0; i<N; i++ )
                {
                    paletteKeys   [ii][i] = dis.readShort();    // key part id
                    paletteParts  [ii][i] = dis.readShort();    // replacement part id
                    paletteFlags  [ii][i] = dis.readByte();     // flags
                    paletteOffsetX[ii][i] = dis.readShort();    // x offset
                    paletteOffsetY[ii][i] = dis.readShort();    // y offset
                }
            }
        }
        catch ( Exception ex ) {}

        ResourceReader.closeStream();
    }


    // Loads animation data for index (once) and the sprites needed by the given state
    public static void request ( int index, int state )
    {
        // An index outside 0..14, or a state past frameCounts[index], throws on the lookups below
        // and is swallowed, so nothing is loaded.
        try
        {
            // Load animation (just parts positions and indices)
            if (index < 15 && !loaded[index])
            {
                loaded[index] = true;

                DataInputStream dis = ResourceReader.seekEntry( 0x030002af + index );

                // Load frames and their parts
                short count = dis.readShort();
                animCounts[index] = count;

                partCounts[index] = new byte [count];
                partSrcX  [index] = new short[count][];
                partSrcY  [index] = new short[count][];
                partSrcIndex[index] = new short[count][];

                for ( int ii=0; ii<count; ii++ )
                {
                    // Part count is a signed byte: at most 127 parts per frame.
                    byte partCount = dis.readByte();
                    partCounts[index][ii] = partCount;

                    partSrcX  [index][ii] = new short[partCount];
                    partSrcY  [index][ii] = new short[partCount];
                    partSrcIndex[index][ii] = new short[partCount];

                    for ( int i=0; i<partCount; i++ )
                    {
                        partSrcX  [index][ii][i] = dis.readShort();           // X offset of part
                        partSrcY  [index][ii][i] = dis.readShort();           // Y offset
                        partSrcIndex[index][ii][i] = dis.readShort();         // Index
                    }
                }


                // Load sequences
                count = dis.readShort();
                subCounts[index] = count;

                subLengths   [index] = new short[count];
                subIndices[index] = new short[count][];
                subDelays   [index] = new int  [count][];

                for ( int ii=0; ii<count; ii++ )
                {
                    byte entryCount = dis.readByte();
                    subLengths[index][ii] = entryCount;

                    subIndices[index][ii] = new short[entryCount];
                    subDelays   [index][ii] = new int  [entryCount];

                    for ( int i=0; i<entryCount; i++ )
                    {
                        subIndices[index][ii][i] = dis.readShort();           // Entry index
                        // Stored times 10, e.g. a raw 25 becomes 250.
                        subDelays   [index][ii][i] = dis.readShort() * 10;    // Entry value, scaled by 10
                    }
                }

                // States: each has an 18-int bit mask of the sprites it needs,
                // so only those sprites are kept in memory
                count = dis.readByte();
                frameCounts   [index] = (byte)count;
                frameLoaded   [index] = new boolean[count];
                frameMasks[index] = new int   [count][];
                paletteIndices[index] = new byte   [count];

                for ( int ii=0; ii<count; ii++ )
                {
                    // 18 ints give 576 bits, enough for all 0x23d (573) sprites.
                    int[] mask = new int[18];
                    for ( int i=0; i<18; i++ ) mask[i] = dis.readInt();

                    frameMasks[index][ii] = mask;
                    paletteIndices[index][ii] = dis.readByte();
                }
                dis.close();
            }


            // Unpack the sprites needed by this state
            if (!frameLoaded[index][state])
            {
                frameLoaded[index][state] = true;

                // Bit i of a mask lives in word i >> 5 at bit i & 31; for example sprite 70 is
                // word 2, bit 6.
                for ( int i=0; i<0x23d; i++ )
                {
                    // Sprite should be cached into memory
                    if ( (frameMasks[index][state][(i & -32) >> 5] & (1 << (i & 0x1f))) != 0 )
                    {
                        // Not in memory yet: reuse a loaded sprite of its group or decode it
                        if ( sprites[i] == null )
                        {
                            // -1 makes findSprite return any already loaded sprite of the same
                            // group, so group members share one Drawable.
                            int  imgFlag = -1;
                            Drawable img = null;

                            if ( (img = findSprite(i, imgFlag)) == null )
                            {
                                byte[] data = ResourceReader.readBytes( spriteResourceIds[i] );
                                // -1 means the data is used as read; otherwise it is decoded in
                                // place with dictionary 0..2.
                                if ( dictIndices[i] != -1 ) Decoder.decode( data, dictionaries[ dictIndices[i] ] );
                                img = new Drawable( data );
                            }

                            if ( img != null )
                            {
                                sprites[i] = img;
                                // With flag 0x04 set, a 16x32 image is recorded as width 32 and
                                // height 16.
                                spriteWidths[i] = (short) ((spriteFlags[i] & 0x04) == 0 ? img.width : img.height);
                                spriteHeights[i] = (short) ((spriteFlags[i] & 0x04) == 0 ? img.height : img.width);
                            }
                        }
                    }
                }
            }
        }
        catch ( Exception ex ) {}
    }


    /**
     * Clears one state, then drops every animation with no loaded state left and every sprite that
     * no loaded state's mask needs. Counts such as frameCounts are kept.
     */
    private static void releaseFrame ( int index, int state )
    {
        // The check matters in releaseAll: once an animation is dropped its frameLoaded row is
        // null, while that loop still runs up to frameCounts.
        if ( loaded[index] ) frameLoaded[index][state] = false;

        // If animation has no loaded state, release it
        for ( int i=0; i<15; i++ )
        {
            if (loaded[i])
            {
                boolean isLoaded = false;
                for ( int ii=0; ii<frameCounts[i]; ii++ ) { isLoaded = frameLoaded[i][ii]; if (isLoaded) break; }

                if ( !isLoaded )
                {
                    loaded[i]   = false;
                    partCounts[i]  = null;
                    partSrcX[i] = partSrcY[i] = partSrcIndex[i] = null;
                    subLengths[i]= null;
                    subIndices[i]= null;
                    subDelays[i]   = null;
                    frameLoaded[i]= null;
                    frameMasks[i]= null;
                    paletteIndices[i]= null;
                }
            }
        }

        // If sprite is not used, release it
        for ( int i=0; i<0x023d; i++ )
        {
            if (sprites[i] != null)
            {
                boolean used = false;

                for (int ii = 0; ii < 15; ii++)
                {
                    if ( loaded[ii] )
                    {
                        for (int iii = 0; iii < frameCounts[ii]; iii++)
                        {
                            if ( frameLoaded[ii][iii] )
                            {
                                if ((frameMasks[ii][iii][(i & -32) >> 5] & (1 << (i & 0x1f))) != 0)
                                {
                                    used = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                // Only this slot is cleared; another slot may still refer to the same Drawable
                // through findSprite.
                if (!used) sprites[i] = null;
            }
        }
    }


    public static void releaseAll()
    {
        for ( int i=0; i<15; i++ )
            if ( loaded[i] )
                for ( int ii=0; ii<frameCounts[i]; ii++ )
                    releaseFrame( i, ii );
    }

    private static Drawable findSprite( int spriteIndex, int flag )
    {
        // groupInfo is signed, so the mask keeps the count in 0..15. Example: 0x32 at sprite 10
        // gives first 8 and scans 8, 9 and 10.
        int relationsCount = (groupInfo[spriteIndex] >> 4) & 0x0f;
        int first          = spriteIndex - ( groupInfo[spriteIndex] & 0x0f);

        for ( int i=first; i<first+relationsCount; i++ )
        {
            Drawable img = sprites[i];
            // With flag -1 the first non-null member wins; otherwise the first member whose flags
            // equal flag, even if its sprite is null.
            if ( flag == -1 ) {if ( img != null ) return img;}
            else if ( spriteFlags[i] == flag ) return img;

        }

        return null;
    }


}
