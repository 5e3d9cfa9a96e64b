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
    public static int[] packedOffsets;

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

    // Sprite parts data
    public static short[] groupCounts;
    public static short[][] partOffsetX, partOffsetY, partWidths, partHeights;
    public static byte[][] partFlags;

    // Animation information
    public static boolean[] loaded;
    public static short[] animCounts;
    public static byte[][] partCounts;
    public static short[][][] partSrcX, partSrcY, partSrcIndex;
    public static short[] subCounts;
    public static short[][] subTypes;
    public static short[][][] subIndices;
    public static int[][][] subDelays;
    public static byte[] frameCounts;
    public static boolean[][] frameLoaded;
    public static int[][][] frameMasks;
    public static byte[][] frameDurations;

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
            subTypes        = new short[15][];              // Animation: number of entries per sequence
            subIndices      = new short[15][][];            // Animation: indices of sequence entries
            subDelays       = new int[15][][];              // Animation: values of sequence entries, scaled by 10
            frameCounts     = new byte[15];                 // Animation: count of animation states
            frameLoaded     = new boolean[15][];            // Animation: whether state is loaded
            frameMasks      = new int[15][][];              // Animation: 18 ints per state, one bit per needed sprite
            frameDurations  = new byte[15][];               // Animation: one byte per state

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
            packedOffsets   = new int  [0x23e];         // Sprite data resource IDs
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
                packedOffsets[i] = (currA << 16) | (currB);
                aOld = nextA;
                bOld = nextB;
                dictIndices [i]= dis.readByte();
                spriteFlags [i]= dis.readByte();
                groupInfo   [i]= dis.readByte();
            }


            // The last entry stores its resource ID and size directly
            packedOffsets  [0x23d] = dis.readInt();
            // Only this entry gets its size from the header; the others are set in loadFrame from
            // the decoded image.
            spriteWidths   [0x23d] = dis.readShort();
            spriteHeights  [0x23d] = dis.readShort();

            // Load the 4 part tables
            groupCounts = new short[4];
            partOffsetX = new short[4][];
            partOffsetY = new short[4][];
            partFlags   = new byte [4][];
            partWidths  = new short[4][];
            partHeights = new short[4][];

            for ( int ii=0; ii<4; ii++ )
            {
                short N = dis.readShort();
                groupCounts[ii] = N;
                partOffsetX[ii] = new short[N];
                partOffsetY[ii] = new short[N];
                partFlags  [ii] = new byte [N];
                partWidths [ii] = new short[N];
                partHeights[ii] = new short[N];

                for ( int i=0; i<N; i++ )
                {
                    partOffsetX[ii][i] = dis.readShort();                 // X offset
                    partOffsetY[ii][i] = dis.readShort();                 // Y offset
                    partFlags  [ii][i] = dis.readByte();                  // flags
                    partWidths [ii][i] = dis.readShort();                 // widths
                    partHeights[ii][i] = dis.readShort();                 // heights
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
                short tmpShort = dis.readShort();
                animCounts[index] = tmpShort;

                partCounts[index] = new byte [tmpShort];
                partSrcX  [index] = new short[tmpShort][];
                partSrcY  [index] = new short[tmpShort][];
                partSrcIndex[index] = new short[tmpShort][];

                for ( int ii=0; ii<tmpShort; ii++ )
                {
                    // Part count is a signed byte: at most 127 parts per frame.
                    byte tmpByte = dis.readByte();
                    partCounts[index][ii] = tmpByte;

                    partSrcX  [index][ii] = new short[tmpByte];
                    partSrcY  [index][ii] = new short[tmpByte];
                    partSrcIndex[index][ii] = new short[tmpByte];

                    for ( int i=0; i<tmpByte; i++ )
                    {
                        partSrcX  [index][ii][i] = dis.readShort();           // X offset of part
                        partSrcY  [index][ii][i] = dis.readShort();           // Y offset
                        partSrcIndex[index][ii][i] = dis.readShort();         // Index
                    }
                }


                // Load sequences
                tmpShort = dis.readShort();
                subCounts[index] = tmpShort;

                subTypes   [index] = new short[tmpShort];
                subIndices[index] = new short[tmpShort][];
                subDelays   [index] = new int  [tmpShort][];

                for ( int ii=0; ii<tmpShort; ii++ )
                {
                    byte tmpByte = dis.readByte();
                    subTypes[index][ii] = tmpByte;

                    subIndices[index][ii] = new short[tmpByte];
                    subDelays   [index][ii] = new int  [tmpByte];

                    for ( int i=0; i<tmpByte; i++ )
                    {
                        subIndices[index][ii][i] = dis.readShort();           // Entry index
                        // Stored times 10, e.g. a raw 25 becomes 250.
                        subDelays   [index][ii][i] = dis.readShort() * 10;    // Entry value, scaled by 10
                    }
                }

                // States: each has an 18-int bit mask of the sprites it needs,
                // so only those sprites are kept in memory
                tmpShort = dis.readByte();
                frameCounts   [index] = (byte)tmpShort;
                frameLoaded   [index] = new boolean[tmpShort];
                frameMasks[index] = new int   [tmpShort][];
                frameDurations[index] = new byte   [tmpShort];

                for ( int ii=0; ii<tmpShort; ii++ )
                {
                    // 18 ints give 576 bits, enough for all 0x23d (573) sprites.
                    int[] tmpInt = new int[18];
                    for ( int i=0; i<18; i++ ) tmpInt[i] = dis.readInt();

                    frameMasks[index][ii] = tmpInt;
                    frameDurations[index][ii] = dis.readByte();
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
                                byte[] data = ResourceReader.readBytes( packedOffsets[i] );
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
                    subTypes[i]= null;
                    subIndices[i]= null;
                    subDelays[i]   = null;
                    frameLoaded[i]= null;
                    frameMasks[i]= null;
                    frameDurations[i]= null;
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
