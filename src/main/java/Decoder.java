/**
 * Palette swap of a PNG held in memory: the dictionary is the data of a replacement PLTE chunk
 * followed by its CRC, and is copied over the image's own PLTE chunk. The length stays the same.
 */
public final class Decoder
{
    public static void decode ( byte[] data, byte[] dictionary )
    {
        // Chunks follow the 8-byte signature: length, type, data, CRC.
        int pos = 8;
        while ( pos + 8 <= data.length )
        {
            // Big-endian length of the chunk's data only; bytes 00 00 03 00 give 768.
            int length = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);

            if ( data[pos + 4] == 'P' && data[pos + 5] == 'L' && data[pos + 6] == 'T' && data[pos + 7] == 'E' )
            {
                // The dictionary ends with the CRC, so the chunk's CRC is overwritten too; its
                // length field is not.
                System.arraycopy( dictionary, 0, data, pos + 8, dictionary.length );
                return;
            }
            // Adds 12 for the length, type and CRC fields: a 768-byte palette advances pos by 780.
            pos += length + 12;
        }
    }
}
