import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map drawn through a wrapping off-screen buffer; scrolling redraws only the rows and columns
 * that come into view.
 */
public final class Camera
{
    public static int tileSize;
    public static int tileShift;
    public static int tileMask;
    public static int invTileMask;

    public static byte[] mapCells;      // Map cells, one byte per cell, indexing pairs in tileIndices
    public static byte[] tileIndices;   // Two tile image indices (plus one) per cell value, 0 = none
    public static Image[] tiles;        // Image of every tile

    public static int mapWidth;         // Map size in tiles
    public static int mapHeight;
    public static int worldWidth;       // Map size in pixels
    public static int worldHeight;


    public static Image buffer;
    public static Graphics bufferGraphics;

    public static int clipW, clipH;             // Clipped map size if smaller than the view
    public static int originX, originY;
    public static int bufWidth, bufHeight;      // Buffer size (clipped size rounded to tiles plus two tiles)
    public static int bufTilesX, bufTilesY;     // Tiles count in the buffer

    public static int subX, subY;               // Inner offsets (less than single tile size)
    public static int tileX, tileY;             // Current position in tiles
    public static int prevTileX, prevTileY;

    public static int bufShiftX, bufShiftY;     // Start offset in the wrapping buffer

    public static void load ( int resID )
    {
        DataInputStream dis = ResourceReader.seekEntry( resID );

        try
        {

            // Tile geometry
            tileSize = dis.readUnsignedByte();
            tileShift = dis.readUnsignedByte();
            tileMask = tileSize - 1;
            invTileMask = ~tileMask;

            dis.readUnsignedByte();     // skipped
            // Count of cell values; each has two tile bytes.
            tileIndices = new byte[ dis.readUnsignedByte() << 1 ];
            dis.readFully( tileIndices );
            mapWidth = dis.readUnsignedShort();
            mapHeight = dis.readUnsignedShort();

            // Map size in pixels
            worldWidth = mapWidth << tileShift;
            worldHeight = mapHeight << tileShift;

            // Map cells
            mapCells = new byte[mapWidth*mapHeight];
            dis.readFully( mapCells );
        }
        catch (Exception ex) {}
        // Closed even when reading failed, since the catch swallows errors.
        ResourceReader.closeStream();
    }

    // Loads tile images into memory
    public static void loadTiles(int resBase)
    {
        ResourceReader.openStream( (resBase & 0x00ff0000) >>> 16, true );
        int tilesCount = ResourceReader.offsets.length-1;


        // Select only used tiles. Cell values index pairs in tileIndices holding tile index+1. So: value-1.
        int[] mask = null;
        if ( mapCells != null )
        {

            // One bit per tile; e.g. 40 tiles need 2 words.
            mask = new int[ ((tilesCount & -32) >> 5) + 1 ];

            for ( int i=0; i<mapCells.length; i++ )
            {
                int index = mapCells[i] & 0xff;
                index <<= 1;
                for ( int ii=0; ii<2; ii++ )
                {
                    // Stored plus one, so 0 means no tile and is skipped.
                    int value = (tileIndices[index++] & 0xff) - 1;

                    if ( value >= 0 ) mask[(value & -32) >> 5] |= 1 << (value & 31);
                }
            }
        }

        // Extract all necessary tiles
        byte[] data = null;
        tiles = new Image[tilesCount];
        // Unused tiles stay null; drawTiles only draws tiles the cells refer to, so load must run
        // before this.
        for ( int i=0; i<tilesCount; i++ )
        {
            // Load tile if used, or all tiles when no map is loaded
            if ( mask == null || (mask[(i & -32) >> 5] & (1 << (i & 31))) != 0 )
            {
                data = ResourceReader.readBytes(resBase + i);
                tiles[i] = Image.createImage(data, 0, data.length);
            }
        }

        ResourceReader.closeStream();
    }


    // View area, can be whole screen or borders (sidebars)
    public static void setViewport ( int viewX, int viewY, int viewW, int viewH )
    {
        // See if map is bigger than view, and set render area
        clipW = viewW; clipH = viewH;

        // Minus one makes an exact tile multiple round down one tile: a 192-pixel map with
        // 16-pixel tiles gives clipW 191 and a 208-pixel buffer.
        if (worldWidth  < clipW) clipW = worldWidth  - 1;
        if (worldHeight < clipH) clipH = worldHeight - 1;

        // Center the clipped area in the view
        originX = viewX + ( (viewW - clipW) >> 1 );
        originY = viewY + ( (viewH - clipH) >> 1 );

        // Buffer covers the clipped area rounded down to tiles plus two extra tiles
        bufWidth = (clipW & invTileMask) + (tileSize << 1);
        bufHeight = (clipH & invTileMask) + (tileSize << 1);
        bufTilesX = (bufWidth >> tileShift);
        bufTilesY = (bufHeight >> tileShift);

        // Off-screen buffer
        buffer = Image.createImage( bufWidth, bufHeight );
        bufferGraphics = buffer.getGraphics();

        // Start far away so the first scroll redraws the whole buffer
        tileX = -bufTilesX;
        // The negative start makes the first scroll to a non-negative position differ by at least
        // a full buffer, taking the full redraw branch.
        tileY = -bufTilesY;
    }


    public static void setPosition ( int absoluteX, int absoluteY )
    {
        prevTileX = tileX; prevTileY = tileY;  // Save previous coordinates

        // Store inner offsets: less than single tile size
        subX = absoluteX & tileMask;
        // E.g. absoluteX 37 with 16-pixel tiles gives subX 5 and tileX 2.
        subY = absoluteY & tileMask;

        // Get tile position
        tileX = (absoluteX &= invTileMask) >> tileShift;
        tileY = (absoluteY &= invTileMask) >> tileShift;
        int tileDiffX = tileX - prevTileX;  // Difference: 1 = right adjacent, -1 = left adjacent, 0 = same
        int tileDiffY = tileY - prevTileY;

        if ( tileDiffX != 0 || tileDiffY != 0 )
        {
            // Calculate wrap offset in the buffer
            int offX = (tileX % bufTilesX) << tileShift;
            // Buffer position of the new top-left tile; e.g. tileX 20 with 17 buffer tiles lands
            // at column 3, offX 48. Java % keeps the sign, so positions are taken as non-negative.
            int offY = (tileY % bufTilesY) << tileShift;

            // If the move is larger than the buffer, redraw it completely
            if ( tileDiffX < bufTilesX && tileDiffX > -bufTilesX && tileDiffY < bufTilesY && tileDiffY > -bufTilesY )
            {
                // Add rows below
                if ( tileDiffY > 0 )
                    drawTiles( bufferGraphics, bufShiftX, bufShiftY, prevTileX, prevTileY + bufTilesY, bufTilesX, tileDiffY, 0 );
                    // Add rows above
                else if ( tileDiffY < 0 )
                    drawTiles( bufferGraphics, bufShiftX, offY, prevTileX, tileY, bufTilesX, -tileDiffY, 0 );

                // Add columns right
                if ( tileDiffX > 0 )
                    drawTiles( bufferGraphics, bufShiftX, offY, prevTileX + bufTilesX, tileY, tileDiffX, bufTilesY, 0 );
                    // Add columns left
                else if ( tileDiffX < 0 )
                    drawTiles( bufferGraphics, offX, offY, tileX, tileY, -tileDiffX, bufTilesY, 0 );
            }
            else // Redraw whole buffer
                drawTiles( bufferGraphics, offX, offY, tileX, tileY, bufTilesX, bufTilesY, 0 );

            // Updated only after drawing, because the partial redraws above start from the old
            // shift.
            bufShiftX = offX;
            bufShiftY = offY;
        }
    }

    /**
     * Draws W by H cells from map tile (tileX, tileY) into the buffer at (offX, offY), wrapping at
     * the buffer edges.
     */
    public static void drawTiles ( Graphics g, int offX, int offY, int tileX, int tileY, int W, int H, int tileHalf )
    {
        int tilesOffset = tileY * mapWidth + tileX;
        int  rotY = offY;

        // tileHalf 0 draws both tiles of a cell, 1 only the second one
        int tilesPerCell = 2 - tileHalf;


        g.setColor( 0 );


        for ( int y=0; y<H; y++ )
        {
            for ( int x=0, rotX = offX; x < W && tilesOffset < mapCells.length; x++,  tilesOffset++ )
            {
                // Tile offset: 2*cellValue + tileHalf
                int tileIndex = ((mapCells[tilesOffset] & 0xff) << 1) + tileHalf;

                if ( tileHalf == 0 )
                    g.fillRect( rotX, rotY, tileSize, tileSize );

                for (int i = 0; i < tilesPerCell; i++, tileIndex++)
                {
                    int tile = (tileIndices[tileIndex] & 0xff) - 1;

                    if ( tile >= 0 )
                        g.drawImage( tiles[tile], rotX, rotY, Graphics.TOP | Graphics.LEFT );
                }
                if ( (rotX += tileSize) >= bufWidth ) rotX = 0;
            }
            // Moves from the end of this row's W cells to the first column of the next map row.
            tilesOffset += mapWidth - W;
            if ( (rotY += tileSize) >= bufHeight ) rotY = 0;
        }

    }


    /**
     * With both shifts 0 one copy is enough. Otherwise the copy at -shift shows the buffer from
     * the shift onwards and the next copy fills the wrapped part; e.g. bufWidth 272, bufShiftX 48,
     * subX 5 gives x -53 and 219.
     */
    public static void paint ( Graphics g )
    {
        // The buffer wraps around, so it is drawn in up to four pieces
        if ( bufShiftX != 0 && bufShiftY != 0 )
            {
            g.drawImage( buffer, -bufShiftX - subX, -bufShiftY - subY, Graphics.TOP | Graphics.LEFT );
            g.drawImage(buffer, bufWidth - bufShiftX - subX, -bufShiftY - subY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(buffer, -bufShiftX - subX, bufHeight - bufShiftY - subY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(buffer, bufWidth - bufShiftX - subX, bufHeight - bufShiftY - subY, Graphics.TOP | Graphics.LEFT);
        }
        else if ( bufShiftX != 0 )
            {
            g.drawImage( buffer, -bufShiftX - subX, -subY, Graphics.TOP | Graphics.LEFT );
            g.drawImage( buffer, bufWidth - bufShiftX - subX, -subY, Graphics.TOP | Graphics.LEFT );
        }
        else if ( bufShiftY != 0 )
            {
            g.drawImage( buffer, -subX, -bufShiftY - subY, Graphics.TOP | Graphics.LEFT );
            g.drawImage( buffer, -subX, bufHeight - bufShiftY - subY, Graphics.TOP | Graphics.LEFT );
        }
        else g.drawImage( buffer, -subX, -subY, Graphics.TOP | Graphics.LEFT );
    }

    public static int currentX;
    public static int currentY;
    public static int targetX;
    public static int targetY;
    
    public static int snapToTarget = 1;
    
    // shaking
    public static int shakeDx;
    public static int shakeDy;
    public static int shakeTimer;
    public static int shakeRemaining;
    
    public static void follow(int tx, int ty, int mode)
    {
        // The target centres the view on (tx, ty); mode 1 instead adds this to the current target
        // as a relative move.
        int newTargetX = tx - (Camera.clipW >> 1);
        int newTargetY = ty - (Camera.clipH >> 1);
        
        if (mode == 1)
        {
            newTargetX = newTargetX + targetX;
            newTargetY = newTargetY + targetY;
        }
        
        // The clamp keeps the view inside the map, one pixel short of the far edge.
        int maxX = Camera.worldWidth - Camera.clipW - 1;
        int maxY = Camera.worldHeight - Camera.clipH - 1;
        
        if (newTargetX < 0)
        {
            newTargetX = 0;
        }
        else if (newTargetX > maxX)
        {
            newTargetX = maxX;
        }
        
        if (newTargetY < 0)
        {
            newTargetY = 0;
        }
        else if (newTargetY > maxY)
        {
            newTargetY = maxY;
        }
        
        targetX = newTargetX;
        targetY = newTargetY;

        // With snapToTarget 1 the camera jumps straight to the target; otherwise update eases
        // toward it.
        if (snapToTarget == 1)
        {
            currentX = targetX;
            currentY = targetY;
            Camera.setPosition(currentX, currentY);
        }
    }
    
    public static void startShake(int dx, int dy, int time)
    {
        shakeDx = dx;
        shakeDy = dy;
        shakeRemaining = time;
        shakeTimer = time;
    }
    
    public static void update(int dt)
    {
        boolean moved = false;
        int step;
        
        if (currentX != targetX || currentY != targetY)
        {
            if (currentX != targetX)
            {
                // arithmetic shift = fraction of the way
                if (GameEngine.curtainHeight == 0)
                    step = targetX - currentX >> 2;
                else
                    step = targetX - currentX >> 4;
                    
                // Once the shift reaches 0, it steps one pixel so the camera always arrives.
                if (step != 0)
                    currentX += step;
                else if (targetX > currentX)
                    ++currentX;
                else
                    --currentX;
            }
            
            if (currentY != targetY)
            {
                if (GameEngine.curtainHeight == 0)
                    step = targetY - currentY >> 2;
                else
                    step = targetY - currentY >> 4;
                    
                if (step != 0)
                    currentY += step;
                else if (targetY > currentY)
                    ++currentY;
                else
                    --currentY;
            }
            
            moved = true;
        }
        
        if (shakeRemaining > 0)
        {
            // flip the shake offset every 100 units of elapsed time
            if (shakeTimer - shakeRemaining >= 100)
            {
                currentX += shakeDx;
                currentY += shakeDy;
                shakeDx = -shakeDx;
                shakeDy = -shakeDy;
                
                int maxX = Camera.worldWidth - Camera.clipW - 1;
                int maxY = Camera.worldHeight - Camera.clipH - 1;
                
                // After shaking the position is clamped again so the view stays inside the map.
                if (currentX < 0)
                    currentX = 0;
                else if (currentX > maxX)
                    currentX = maxX;
                if (currentY < 0)
                    currentY = 0;
                else if (currentY > maxY)
                    currentY = maxY;
                    
                shakeTimer -= 100;
            }
            
            shakeRemaining -= dt;
            moved = true;
        }
        
        if (moved)
        {
            Camera.setPosition(currentX, currentY);
        }
    }
}
