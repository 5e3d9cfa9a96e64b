/*
 * Level data flows from loadLevel and loadTables into static tables, and spawnWave turns the cells
 * of one wave into pool units through spawnUnit. Each frame updateAll visits the used slots. Class
 * 3 objects run updateObject, actors run updateUnitState (which hands class 0 to updatePlayer),
 * and any step they leave in stepX/stepY is applied by moveUnit, which may shorten it with
 * clipMove. Positions are held both in fixed point with 10 fractional bits (speedX, speedY) and in
 * whole pixels (posX, posY), and relinkUnit keeps unitOrder sorted by row so paint can draw in
 * that order. The collision helpers pass results through static scratch fields such as clipDX and
 * hitIndex, so each clipMove call overwrites the previous result.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// Battle/world state. It owns the unit pool and the level tables (cells, obstacle rectangles,
// nav edges, unit records) and runs the unit AI, the collision sweeps and the HUD helpers.
// Direction key masks used below: 0x92040 left, 0x24820 right, 0xe0100 up, 0x3880 down.
public final class BattleWorld
{
    /**
     * One list per class 0 to 3 of the record numbers this level uses, read by loadLevel.
     * loadTables matches each list against the record index in the shared table in order, so a
     * list must be ascending for all of its ids to be found.
     */
    public static byte[][] classRecordIds;
    /**
     * Start of each class's records inside animRecords. Index 0 stays 0, and indices 1 and 2 are
     * running sums of the earlier list lengths. Index 3 stays 0 because class 3 records live in
     * their own array, spawnRecords.
     */
    public static byte[] tableOffsets;
    /**
     * Fixed-size unit pool. Bit 1 of statusFlags marks a slot in use, and a free slot is parked at
     * posY = worldHeight so the paint order treats it as below every real row.
     */
    public static SpriteObject[] units;
    /**
     * Paint order of pool indices. relinkUnit keeps units[i].orderSlot equal to the position of i
     * in this array, so a unit's place is found without searching.
     */
    public static short[] unitOrder;
    /**
     * Number of leading unitOrder slots kept for units with posY of 0 or less. These slots sit
     * ahead of the row-sorted zone, and updateAll moves a fresh corpse into this zone by relinking
     * it at row 0.
     */
    public static int unitOrderSplit;
    /**
     * Last unitOrder slot of the row-sorted zone. The slots after it hold units at row worldHeight
     * - 1 or below, free ones included, and -1 means the zone is empty.
     */
    public static int unitOrderTop;
    /**
     * Four shorts per spawn cell: class and record offset, wave and kind, then x and y in world
     * pixels. spawnWave decodes them with the same masks loadLevel packs them with.
     */
    public static short[] cellRecords;
    /**
     * Four ints per bounds entry. Entry 0 (ints 0 to 3) is shared by every class 0-2 unit, and
     * entry k + 1 belongs to class 3 record k. That is why spawnWave uses (entry + 1) * 4.
     */
    public static int[] unitBounds;
    /**
     * x, y pairs in world pixels. An index into this array is a node number times 2.
     */
    public static short[] nodeCoords;
    /**
     * Pairs of nodeCoords offsets, already doubled, one pair per nav edge. clipMove treats each
     * pair as a wall segment that the moving box slides along.
     */
    public static short[] edgeLinks;
    /**
     * 22 bytes per class 0-2 record. [0] is the sprite id and [1] is a value the damage formula
     * subtracts from 255. [2] is an offset into attackTimings and [4] the hit chance out of 128.
     * [5..8] are two big-endian wait bounds and [9] is the starting AI state.
     */
    public static byte[] animRecords;
    /**
     * Two bytes per class 3 record: a code in the low 7 bits plus one extra flag bit, then the
     * facing used when the object spawns.
     */
    public static byte[] spawnRecords;
    /**
     * Three shorts per obstacle: a side code 0-3, then the x and y of a point in world pixels.
     * clipMove blocks a square 4 pixels across around that point.
     */
    public static short[] obstacleRects;
    /**
     * Seven shorts per weapon record: burst and reload shot counts, x and y reach in pixels,
     * damage on the 256-point health scale, and two values scaled by the tile size.
     */
    public static short[] attackTimings;
    /**
     * Pool index of the class 0 unit spawned in wave 0. If several cells qualify, the last one
     * processed wins.
     */
    public static int playerUnit;
    /**
     * Pool indices of the HUD and helper objects that spawnWave creates on wave 0. updateObject
     * moves them to their screen spots each frame.
     */
    public static int healthBarUnit;
    public static int markerUnit;
    public static int helperUnit;
    public static int weaponIconUnit;
    public static int ammoIconUnit;
    /**
     * Fixed-point points beside an obstacle, computed by updatePlayer when the player touches one.
     * The player walks to approach before taking cover, and to exit before firing from it.
     */
    public static int approachX;
    public static int approachY;
    public static int exitX;
    public static int exitY;
    /**
     * Player health regeneration. Each time regenInterval of accumulated dt passes, regenAmount is
     * added, and any overshoot carries into the next interval.
     */
    public static int regenInterval;
    public static int regenAmount;
    public static int regenTimer;
    /**
     * Camera look-ahead. scrollX/scrollY move one step per scrollCamera call toward about plus or
     * minus scrollMax; the limits are set from the screen size at the end of loadLevel.
     */
    public static int scrollMaxX = 0;
    public static int scrollMaxY = 0;
    public static int scrollStepX = 0;
    public static int scrollStepY = 0;
    public static int scrollX = 0;
    public static int scrollY = 0;
    /**
     * Fixed-point half sizes of the box findTarget searches, and of the close range that triggers
     * melee and immediate target picks.
     */
    public static int targetRangeX;
    public static int targetRangeY;
    public static int meleeRangeX;
    public static int meleeRangeY;
    /**
     * Health removed by one melee strike, on the 0-256 scale; class 1 attackers remove twice this.
     */
    public static int meleeDamage;
    /**
     * Fixed-point half side of the square that blast() clears.
     */
    public static int blastRadius;
    /**
     * Pixel spacing for formation goals in AI states 4 and 5.
     */
    public static int formationSpacing;
    /**
     * Per-frame counters. updateAll zeroes them, and each unit handled in state 5 or 4 takes the
     * next value, so followers of one target get different formation offsets.
     */
    public static int guardSlot;
    public static int chaseSlot;
    /**
     * How long the player must push toward a held passage, in dt units, before the jump starts.
     */
    public static int grabTime;
    /**
     * Time per shot in dt units. tickAttack reloads the low half of animTimer with it after each
     * shot.
     */
    public static int tickLength;
    /**
     * Speeds in fixed-point pixels per frame. moveSpeed and wanderSpeed start equal to walkSpeed,
     * and diagonalSpeed is about 0.7 of moveSpeed.
     */
    public static int baseSpeed;
    public static int walkSpeed;
    public static int moveSpeed;
    public static int wanderSpeed;
    public static int diagonalSpeed;
    /**
     * Flyover frames in three rows of two, one row per direction group. startWave picks the row
     * and updateWave alternates its two frames.
     */
    public static Drawable[] waveSprites;
    /**
     * Four x, y pixel offsets around the wave centre. paintWave reads one pair per copy, so the
     * wave count must be at most 4.
     */
    public static short[] spreadOffsets = { -70, 0, 0, -70, 70, 0, 0, 70 };
    /**
     * Fixed-point pixels per frame (about 6.8 pixels), added on each axis the wave moves along.
     */
    public static int waveSpeed = 7000;
    public static int waveState;
    public static int waveFrame;
    public static int waveX;
    public static int waveY;
    public static Drawable scopeSprite;
    /**
     * Pool index the camera follows. updateAll calls scrollCamera only when it processes this
     * slot.
     */
    public static int focusUnit;
    /**
     * Scratch shared by clipMove, clipToBox and resolveCollision: the current nav segment, the
     * moving box, the box being tested and the possibly shortened delta, all in fixed point.
     */
    public static int segStartX;
    public static int segStartY;
    public static int segEndX;
    public static int segEndY;
    public static int boxLeft;
    public static int boxTop;
    public static int boxRight;
    public static int boxBottom;
    public static int obstacleLeft;
    public static int obstacleTop;
    public static int obstacleRight;
    public static int obstacleBottom;
    public static int clipDX;
    public static int clipDY;
    /**
     * Result of the last clipMove. hitIndex holds the pool index of the unit hit, units.length
     * plus an obstacle record offset, or -1. hitSide holds the direction code of the motion that
     * was blocked.
     */
    public static int hitIndex;
    public static int hitSide;
    /**
     * Count of used slots. spawnUnit adds one and removeUnit takes one away.
     */
    public static int activeCount;
    /**
     * Toggled in updateAll while GameController.cheatsEnabled is set. While on, it restores class
     * 0 health to 256 after shots, and spares class 0 from blasts and melee strikes.
     */
    public static boolean invulnerable = false;
    /**
     * Pixels left at the bottom of the clip area; HUD objects 53, 58 and 59 sit this far above the
     * clip bottom.
     */
    public static int hudMargin;

    // distance outside the screen where a flyover wave starts
    private static final int WAVE_MARGIN = 150;

    /**
     * Reads one level resource in a fixed order: unit pool, four class record lists, cells,
     * obstacles, nav nodes and edges, then NavGraph and EventTable. Any exception is swallowed, so
     * a short or bad stream leaves the tables read so far and the rest unset.
     */
    public static void loadLevel(int resId, int maxUnits)
    {
        try
        {
            DataInputStream stream = ResourceReader.openAsStream(resId);

            //load all units
            units = new SpriteObject[maxUnits];
            unitOrder = new short[maxUnits];

            // No row-0 zone and an empty sorted zone (top -1): every slot counts as parked.
            unitOrderSplit = 0;
            unitOrderTop = -1;

            // Every slot starts free and parked at the world's far corner, so relinkUnit sees it
            // as below the last row, and the identity order below is already valid.
            for (int i = 0; i < units.length; i++)
            {
                units[i] = new SpriteObject();
                units[i].statusFlags = 0;

                units[i].posX = Camera.worldWidth;
                units[i].posY = Camera.worldHeight;
                units[i].speedX = units[i].posX << 10;
                units[i].speedY = units[i].posY << 10;

                // orderSlot and unitOrder start as inverse maps, with slot i holding unit i.
                units[i].orderSlot = i;

                unitOrder[i] = (short)i;
            }

            classRecordIds = new byte[4][];

            // Each class list is a length byte followed by that many signed record ids.
            for (int i = 0; i < 4; i++)
            {
                int len = stream.readUnsignedByte();
                classRecordIds[i] = new byte[len];

                for (int j = 0; j < len; j++)
                {
                    classRecordIds[i][j] = stream.readByte();
                }
            }

            tableOffsets = new byte[4];

            // Only offsets 1 and 2 are needed, because class 0 starts at 0 and class 3 indexes
            // spawnRecords separately. Example: lists of 2 and 5 records give offsets 0, 2 and 7.
            for (int i = 1; i <= 2; i++)
            {
                tableOffsets[i] = (byte)(tableOffsets[i - 1] + classRecordIds[i - 1].length);
            }

            ///////////////////////////////////////////////////////////////
            //CELLS
            ///////////////////////////////////////////////////////////////
            int count = stream.readUnsignedByte();
            // The count is an unsigned byte, so a level holds at most 255 cells.
            cellRecords = new short[count * 4];

            for (int i = 0; i < cellRecords.length; i += 4)
            {
                // Each cell starts with a type byte and a wave byte. The type byte holds the class
                // in bits 6-7 and the index into that class's list in bits 0-5, so at most 64
                // entries per class are addressable.
                int typeByte = stream.readUnsignedByte();
                int waveByte = stream.readUnsignedByte();
                int tableIndex = typeByte >> 6;
                int tableEntry = typeByte & 0x3f;
                byte kindId = classRecordIds[tableIndex][tableEntry];
                // Example: class 1, entry 3, with two class 0 ids gives record offset 5 into
                // animRecords.
                int recordOffset = tableEntry + tableOffsets[tableIndex];

                // Word 0 is class << 14 | offset into the class's record array. Word 1 is the wave
                // byte << 8 | the kind id. spawnWave unpacks both words with the same masks.
                cellRecords[i + 0] = (short)((tableIndex << 14) | recordOffset);
                // The kind stored here is the level record id from the class list; spawnWave
                // passes it to spawnUnit as the variant.
                cellRecords[i + 1] = (short)((waveByte << 8) | kindId);
                // Map coordinates are scaled by 2^tileShift / 16 into world pixels. With
                // tileShift 4 the stored value is used as is; with tileShift 3 it is halved.
                cellRecords[i + 2] = (short)((stream.readShort() << Camera.tileShift) >> 4);
                cellRecords[i + 3] = (short)((stream.readShort() << Camera.tileShift) >> 4);
            }

            ///////////////////////////////////////////////////////////////
            //OBSTACLES
            ///////////////////////////////////////////////////////////////
            count = stream.readUnsignedByte();
            // Same coordinate scaling as cells; the side code comes first as an unsigned byte.
            obstacleRects = new short[count * 3];

            for (int i = 0; i < obstacleRects.length; i += 3)
            {
                // The side code is compared with 0-3 in updatePlayer and in the camera code of
                // updateAll.
                obstacleRects[i + 0] = (short)stream.readUnsignedByte();
                obstacleRects[i + 1] = (short)((stream.readShort() << Camera.tileShift) >> 4);
                obstacleRects[i + 2] = (short)((stream.readShort() << Camera.tileShift) >> 4);
            }

            ///////////////////////////////////////////////////////////////
            //NAV NODES
            ///////////////////////////////////////////////////////////////
            short nodeCount = stream.readShort();
            short edgeCount = stream.readShort();
            // edgeLinks is sized from edgeCount, so the link counts listed under the nodes must
            // not add up to more, or the write fails and the catch ends loading there.
            nodeCoords = new short[nodeCount * 2];
            edgeLinks = new short[edgeCount * 2];

            int linkIndex = 0;
            for (int i = 0; i < nodeCoords.length; i += 2)
            {
                nodeCoords[i + 0] = (short)((stream.readShort() << Camera.tileShift) >> 4);
                nodeCoords[i + 1] = (short)((stream.readShort() << Camera.tileShift) >> 4);

                // Each node is followed by its link count and one target node number per link, and
                // every edge is stored as starting at this node.
                int linkTotal = stream.readByte() & 0xff;

                for (int k = 0; k < linkTotal; k++)
                {
                    // i steps by 2, so it is already this node's offset into nodeCoords; the
                    // target number is doubled to match.
                    edgeLinks[linkIndex + 0] = (short)i;
                    edgeLinks[linkIndex + 1] = (short)((stream.readByte() & 0xff) * 2);

                    linkIndex += 2;
                }
            }

            // The rest of the stream is read by NavGraph and then EventTable, in that order.
            NavGraph.load(stream);

            EventTable.load(stream);
            ResourceReader.closeStream();

            // Example: a 240-pixel-wide screen gives scrollMaxX 60 and scrollStepX 7. scrollCamera
            // then climbs 0, 7, ..., 56, 63 and stops, because 63 is not below 60.
            scrollMaxX = GameController.screenWidth / 4;
            scrollMaxY = GameController.screenHeight / 4;
            scrollStepX = scrollMaxX / 8;
            scrollStepY = scrollMaxY / 8;

            activeCount = 0;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reads the shared unit tables. This must run after loadLevel, because the array sizes and the
     * record matching come from classRecordIds.
     */
    public static void loadTables()
    {
        try
        {
            // The unit tables come from one fixed resource id.
            DataInputStream stream = ResourceReader.openAsStream(587661575);

            // four ints per bounds entry: half width, half height, packed left|top and right|bottom margins
            unitBounds = new int[(classRecordIds[3].length + 1) * 4];

            // Shared bounds for classes 0-2: each size byte is scaled to three quarters and stored
            // in fixed point. Example: 20 gives 15 pixels, 15360.
            unitBounds[0] = (stream.readUnsignedByte() * 3 / 4) << 10;
            unitBounds[1] = (stream.readUnsignedByte() * 3 / 4) << 10;
            // Paint margins packed as left << 16 | top and right << 16 | bottom; paint and
            // updateScope unpack them with >> 16 and & 0xffff.
            unitBounds[2] = (stream.readUnsignedByte() << 16) | stream.readUnsignedByte();
            unitBounds[3] = (stream.readUnsignedByte() << 16) | stream.readUnsignedByte();

            // Speeds come as whole pixels per frame and are shifted into fixed point.
            baseSpeed = stream.readUnsignedByte() << 10;
            walkSpeed = stream.readUnsignedByte() << 10;
            moveSpeed = walkSpeed;
            wanderSpeed = walkSpeed;
            // 90/128 is about 0.70, close to 1/sqrt(2), so moving on both axes covers about the
            // same distance per frame. Example: walk 3 gives 3072, and diagonal 2160.
            diagonalSpeed = moveSpeed * 90 >> 7;

            int minSide = GameController.screenWidth < GameController.screenHeight ? GameController.screenWidth : GameController.screenHeight;

            // Target range is the signed byte over 256 times the screen size, in fixed point.
            // Example: width 240 and 64 give 60 pixels.
            int scale = stream.readByte();
            targetRangeX = ((GameController.screenWidth * scale) >> 8) << 10;
            targetRangeY = ((GameController.screenHeight * scale) >> 8) << 10;

            // Melee range uses /128 instead of /256, so the same byte gives twice the fraction.
            scale = stream.readByte();
            meleeRangeX = ((GameController.screenWidth * scale) >> 7) << 10;
            meleeRangeY = ((GameController.screenHeight * scale) >> 7) << 10;

            // Damage bytes are fractions over 128 of the 256-point health scale. Example: 16 gives
            // 32, an eighth of full health.
            meleeDamage = (256 * stream.readByte()) >> 7;
            // Formation spacing is a fraction over 128 of the smaller screen side, in pixels.
            formationSpacing = (minSide * stream.readByte()) >> 7;

            grabTime = stream.readUnsignedShort();

            // This byte is read and dropped to keep the stream aligned.
            stream.readByte();
            tickLength = stream.readShort();
            regenInterval = stream.readShort();
            // The regeneration timer starts with a full interval.
            regenTimer = regenInterval;
            regenAmount = (256 * stream.readByte()) >> 7;

            // Blast radius is a fraction over 128 of a tile, in fixed point. Example: tileSize 16
            // and 256 give 32 pixels.
            blastRadius = ((Camera.tileSize * stream.readShort()) >> 7) << 10;
            // hudMargin is a fraction over 128 of the clip height, but never less than the arrow
            // height from KeyInput.
            hudMargin = Math.max((Camera.clipH * stream.readByte()) >> 7, KeyInput.getArrowHeight());

            // Arrays are sized from the level's class lists, so only records the level uses are
            // kept.
            animRecords = new byte[(classRecordIds[0].length + classRecordIds[1].length + classRecordIds[2].length) * 22];
            spawnRecords = new byte[classRecordIds[3].length * 2];

            // boundsPtr starts at 4, so entry 0 keeps the shared bounds read above.
            int boundsPtr = 4;
            int recordPtr = 0;
            //class 0-3 records
            for (int i = 0; i < 4; i++)
            {
                // A count of 0 or less skips the class without reading its record-size byte.
                byte entryCount = stream.readByte();

                if (entryCount <= 0)
                {
                    continue;
                }

                // Size of one stream record, used to skip unused ones. Matched records must take
                // the same number of bytes (5 for class 0, 22 for classes 1 and 2, 8 for class 3),
                // or later reads drift.
                byte skipLength = stream.readByte();
                if (i == 3)
                {
                    // Class 3 writes spawnRecords from its start, while classes 0-2 follow one
                    // another in animRecords.
                    recordPtr = 0;
                }

                // matchIndex walks the class list. A record is kept when its index j equals the
                // next wanted id, so ids out of order or past entryCount are never matched.
                int matchIndex = 0;
                for (int j = 0; j < entryCount; j++)
                {
                    if (!(matchIndex < classRecordIds[i].length && j == classRecordIds[i][matchIndex]))
                    {
                        stream.skip(skipLength);
                        continue;
                    }

                    if (i == 3)
                    {
                        spawnRecords[recordPtr + 0] = stream.readByte();
                        spawnRecords[recordPtr + 1] = stream.readByte();

                        // Class 3 sizes are halved before the three-quarter scaling. Example: 20
                        // gives 7 pixels, 7168.
                        unitBounds[boundsPtr + 0] = ((stream.readUnsignedByte() >> 1) * 3 / 4) << 10;
                        unitBounds[boundsPtr + 1] = ((stream.readUnsignedByte() >> 1) * 3 / 4) << 10;
                        unitBounds[boundsPtr + 2] = (stream.readUnsignedByte() << 16) | stream.readUnsignedByte();
                        unitBounds[boundsPtr + 3] = (stream.readUnsignedByte() << 16) | stream.readUnsignedByte();

                        boundsPtr += 4;
                        recordPtr += 2;
                    }
                    else
                    {
                        animRecords[recordPtr + 0] = stream.readByte();
                        // Byte 1 is the value that attack subtracts from 255 when a class 0-2 unit
                        // is hit.
                        animRecords[recordPtr + 1] = stream.readByte();
                        // The stored index is turned into an offset into attackTimings, which has 7
                        // shorts per record. For example, record 2 becomes 14.
                        animRecords[recordPtr + 2] = (byte)(stream.readByte() * 7);
                        animRecords[recordPtr + 3] = stream.readByte();
                        animRecords[recordPtr + 4] = stream.readByte();

                        // Class 0 records stop after five bytes, so bytes 5-21 of their slot stay
                        // 0.
                        if (i != 0)
                        {
                            animRecords[recordPtr + 5] = stream.readByte();
                            animRecords[recordPtr + 6] = stream.readByte();
                            animRecords[recordPtr + 7] = stream.readByte();
                            animRecords[recordPtr + 8] = stream.readByte();
                            animRecords[recordPtr + 9] = stream.readByte();
                            animRecords[recordPtr + 10] = stream.readByte();
                            animRecords[recordPtr + 11] = stream.readByte();
                            animRecords[recordPtr + 12] = stream.readByte();
                            animRecords[recordPtr + 13] = stream.readByte();
                            animRecords[recordPtr + 14] = stream.readByte();
                            animRecords[recordPtr + 15] = stream.readByte();
                            animRecords[recordPtr + 16] = stream.readByte();
                            animRecords[recordPtr + 17] = stream.readByte();
                            animRecords[recordPtr + 18] = stream.readByte();
                            animRecords[recordPtr + 19] = stream.readByte();
                            animRecords[recordPtr + 20] = stream.readByte();
                            animRecords[recordPtr + 21] = stream.readByte();
                        }

                        // Every class 0-2 record takes 22 bytes in the array whatever its stream
                        // size, so list entry k of a class starts at (tableOffset + k) * 22.
                        recordPtr += 22;
                    }

                    matchIndex++;
                }
            }

            ///////////////////////////////////////////////////////////////
            //ATTACK TIMINGS
            ///////////////////////////////////////////////////////////////
            attackTimings = new short[stream.readByte() * 7];

            // The record count is a signed byte, with seven shorts per record.
            for (int i = 0; i < attackTimings.length; i += 7)
            {
                // Field 0 is the shot count of the firing phase and field 1 that of the reload
                // phase. tickAttack loads one of them into the high half of animTimer.
                attackTimings[i + 0] = stream.readShort();
                attackTimings[i + 1] = stream.readShort();

                // Reach is a fraction over 128 of the screen on each axis. Example: width 240 and
                // 16 give 30 pixels.
                short reach = stream.readShort();
                attackTimings[i + 2] = (short)((GameController.screenWidth * reach) >> 7);
                attackTimings[i + 3] = (short)((GameController.screenHeight * reach) >> 7);

                // Damage uses the same over-128 scale as meleeDamage: 64 gives 128, half of full
                // health.
                attackTimings[i + 4] = (short)((256 * stream.readShort()) >> 7);
                attackTimings[i + 5] = (short)((Camera.tileSize * stream.readShort()) >> 7);
                attackTimings[i + 6] = (short)((Camera.tileSize * stream.readShort()) >> 7);
            }

            // AnimationData reads the rest of the stream.
            AnimationData.load(stream);
            ResourceReader.closeStream();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Requests the sprite set spriteId from ResourcePool if at least one class 0-2 record uses it,
     * and does nothing otherwise. Any exception, such as a NullPointerException when the tables
     * are not loaded yet, is ignored.
     */
    public static void requestActorSprite(int spriteId)
    {
        try
        {
            for (int i = 0; i < animRecords.length; i += 22)
            {
                if (animRecords[i + 0] != spriteId)
                {
                    continue;
                }

                // The method returns after the first match, so a sprite shared by several records
                // is requested only once.
                ResourcePool.request(0, spriteId);
                return;
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Requests each class 3 code whose remainder by stride equals value, which lets callers spread
     * loading over several calls. A code used by several records is requested once per record. A
     * stride of 0 throws ArithmeticException, which the catch swallows.
     */
    public static void requestObjectSprites(int value, int stride)
    {
        try
        {
            for (int i = 0; i < spawnRecords.length; i += 2)
            {
                // The top bit of the first byte is a flag and is not part of the code.
                int code = spawnRecords[i + 0] & 0x7f;

                if ((code % stride) != value)
                {
                    continue;
                }

                ResourcePool.request(code, 0);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Requests pool entries 1 and 2 and closes the reader; failures are ignored.
     */
    public static void initHud()
    {
        try
        {
            ResourcePool.request(1, 0);
            ResourcePool.request(2, 0);
            ResourceReader.closeStream();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Loads six flyover frames (two per direction row) from consecutive ids, then the scope.
     */
    public static void loadSprites()
    {
        try
        {
            // Six frames in rows 0, 1 and 2 of two frames each; startWave addresses a row as row *
            // 2.
            waveSprites = new Drawable[6];

            for (int i = 0; i < waveSprites.length; i++)
            {
                waveSprites[i] = new Drawable(ResourceReader.readBytes(570556699 + i));
            }

            scopeSprite = new Drawable(ResourceReader.readBytes(570556698));
            ResourceReader.closeStream();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Spawns every cell whose wave byte equals wave; wave 0 first creates the HUD objects ahead of
     * any cell. Class 3 cells also get their bounds entry and, for passage kinds, two nav nodes.
     * Actors get their AI state, burst counter and nearest node.
     */
    public static void spawnWave(int wave)
    {
        if (wave == 0)
        {
            // The HUD objects start on the last world row, in fixed point. updateObject moves them
            // to their screen spots, and paint does not cull class 3 variants of 45 and above.
            int topY = (Camera.worldHeight - 1) << 10;

            // Arguments: class, variant, flags, subType, spriteId, x, y, offsetX, offsetY, action,
            // facing. In flags, 1 marks the slot used, 2 hides the object, and 8 is passed to
            // setAnimation as its boolean.
            healthBarUnit = spawnUnit(3, 52, 1, 1, 0, 0, 0, 0, 0, 0, 14);
            ammoIconUnit = spawnUnit(3, 59, 3, 1, 0, 0, topY, 0, 0, 31, 0);
            weaponIconUnit = spawnUnit(3, 58, 1, 1, 0, 0, topY, 0, 0, 30, 0);
            spawnUnit(3, 53, 1, 1, 0, 0, topY, 0, 0, 15, 10);
            helperUnit = spawnUnit(3, 55, 11, 1, 0, 0, topY, 0, 0, 28, 0);
            spawnUnit(3, 62, 1, 1, 0, 0, topY, 0, 0, 29, 0);
            spawnUnit(3, 61, 1, 1, 0, 0, topY, 0, 0, 29, 0);
            markerUnit = spawnUnit(3, 54, 3, 1, 0, 0, topY, 0, 0, 26, 0);
        }

        for (int i = 0; i < cellRecords.length; i += 4)
        {
            // The short is masked to 16 bits before the shift, so wave bytes of 128 and up are not
            // sign-extended.
            int cellWave = (cellRecords[i + 1] & 0xffff) >> 8;
            if (wave != cellWave)
            {
                continue;
            }

            int kind = cellRecords[i + 1] & 0xff;
            int type = (cellRecords[i + 0] & 0xffff) >> 14;
            // Default flags 9: slot used, plus the animation boolean.
            int flags = 9;
            int entry = cellRecords[i + 0] & 0x3fff;
            int recordIndex;
            int unitIndex;

            if (type == 3)
            {
                // Class 3 records are two bytes apart in spawnRecords.
                recordIndex = entry * 2;

                int subType = spawnRecords[recordIndex + 0] & 0x7f;
                // Records with a code of 15 or more are never spawned from a cell.
                if (subType >= 15)
                {
                    continue;
                }

                byte facing = spawnRecords[recordIndex + 1];

                // Kind 10 adds flag 0x100 and the record's top bit adds 0x200. Both fall inside
                // the 0x3c0 mask that a crushing clipMove destroys, and inside blast mask 0x7c0.
                if (kind == 10)
                {
                    flags = 265;
                }
                else if ((spawnRecords[recordIndex + 0] & ~0x7f) != 0)
                {
                    flags = 521;
                }

                // Class 3 cells spawn with action 0 and the record's facing.
                unitIndex = spawnUnit(type, kind, flags, subType, 0,
                        cellRecords[i + 2] << 10, cellRecords[i + 3] << 10, 0, 0, 0, facing);
            }
            else
            {
                // Actor records are 22 bytes apart in animRecords.
                recordIndex = entry * 22;

                byte spriteId = animRecords[recordIndex + 0];
                int actorFlags;

                // Class 2 units carry flag 0x40, and classes 0 and 1 carry 0x80. findTarget and
                // blast pick victims by these bits; for example, class 2 searches with mask 128
                // and class 1 with 64.
                if (type == 2)
                {
                    actorFlags = 73;
                }
                else
                {
                    actorFlags = 137;
                }

                // Actors start in action 12 with facing 0.
                unitIndex = spawnUnit(type, kind, actorFlags, 0, spriteId,
                        cellRecords[i + 2] << 10, cellRecords[i + 3] << 10, 0, 0, 12, 0);
            }

            // spawnUnit returns units.length when the pool is full, and that cell is skipped.
            if (unitIndex == -1 || unitIndex >= units.length)
            {
                continue;
            }

            SpriteObject unit = units[unitIndex];

            // The player is the class 0 unit of wave 0; with several such cells, the last one
            // wins.
            if (wave == 0 && type == 0)
            {
                playerUnit = unitIndex;
            }

            // These are set after spawnUnit, which resets them to -1.
            unit.wave = cellWave;
            unit.recordIndex = recordIndex;

            if (type == 3)
            {
                // Class 3 bounds entries follow the shared entry 0, matching boundsPtr in
                // loadTables. Example: entry 2 uses ints 12 to 15.
                unit.boundsIndex = (entry + 1) * 4;

                // Passage kinds store two nav nodes: the first search result in the low half of
                // navNode and the second in the high half. updateUnitState reads both halves to
                // path through the passage, and updateAll clears flag 0x200 on both when the
                // object dies.
                switch (kind)
                {
                    // Kind 26 keeps a single node, found with a third argument of 0.
                    case 26:
                        unit.navNode = NavGraph.findNearest(unit.posX, unit.posY, 0);
                        break;

                    case 0:
                    case 2:
                    case 9:
                    case 12:
                        unit.navNode = NavGraph.findNearest(unit.posX, unit.posY, 2560) & 0xffff;
                        unit.navNode |= NavGraph.findNearest(unit.posX, unit.posY, 3584) << 16;
                        break;

                    case 1:
                    case 3:
                        unit.navNode = NavGraph.findNearest(unit.posX, unit.posY, 512) & 0xffff;
                        unit.navNode |= NavGraph.findNearest(unit.posX, unit.posY, 1536) << 16;
                        break;
                }
            }
            else
            {
                unit.boundsIndex = 0;
                // The starting AI state is byte 9 of the record.
                unit.aiState = animRecords[unit.recordIndex + 9];

                byte timing = animRecords[unit.recordIndex + 2];
                // The burst count of the record's weapon goes in the high half and tickLength, the
                // time to the next shot, in the low half.
                unit.animTimer = (attackTimings[timing + 0] << 16) | tickLength;

                // Actors start attached to the node nearest their spawn point.
                unit.navNode = NavGraph.findNearest(unit.posX, unit.posY, 0);
            }
        }
    }

    // Takes the first free pool slot; returns units.length when the pool is full.
    private static int spawnUnit(int type, int variant, int flags, int subType, int spriteId, int x, int y, int offsetX, int offsetY, int action, int facing)
    {
        SpriteObject unit = null;

        int index;
        // Linear scan for the first slot without bit 1; unit is left pointing at that slot.
        for (index = 0; index < units.length && ((unit = units[index]).statusFlags & 1) != 0; index++)
        {
        }

        if (index < units.length)
        {
            // The old row is kept so relinkUnit knows which way to bubble. A free slot sits at
            // worldHeight, so a spawn on any world row moves up.
            int oldY = unit.posY;

            unit.statusFlags = flags;
            unit.type = type;
            unit.variant = variant;
            unit.subType = subType;
            unit.spriteId = spriteId;
            // The fixed-point position is given; the pixel position is derived from it by >> 10.
            unit.speedX = x;
            unit.speedY = y;

            unit.posX = x >> 10;
            unit.posY = y >> 10;
            // The steering destination starts at the spawn point, so the travel code in updateAll
            // finds no distance left to cover.
            unit.accelX = x;
            unit.accelY = y;

            unit.stepX = 0;
            unit.stepY = 0;

            unit.offsetX = offsetX;
            unit.offsetY = offsetY;

            unit.action = action;
            unit.facing = facing;

            // -1 marks each link as unset: wave, bounds, record, node, target and contact.
            unit.wave = -1;
            unit.boundsIndex = -1;
            unit.recordIndex = -1;
            unit.navNode = -1;
            unit.targetUnit = -1;
            unit.contact = -1;

            unit.animTimer = 0;
            unit.collisionFlags = 0;
            unit.aiState = 0;
            unit.waitTime = 0;

            // Health uses a 0-256 scale, where 256 is full.
            unit.health = 256;

            // A negative action or facing skips starting the animation.
            if (action >= 0 && facing >= 0)
            {
                unit.setAnimation(action + facing, 0, (flags & 8) != 0, 0);
            }

            //sort at insert
            relinkUnit(index, unit.posY > oldY);

            activeCount++;
        }

        return index;
    }

    /**
     * Frees a slot. It clears bit 1 and parks the unit at row worldHeight so relinkUnit moves it
     * past unitOrderTop. It also drops the marker if the marker pointed here, and clears each
     * targetUnit that pointed here. Other fields keep their values until spawnUnit reuses the
     * slot, and contact links held by other units are not touched.
     */
    public static void removeUnit(int unitIndex)
    {
        SpriteObject unit = units[unitIndex];
        unit.statusFlags &= ~1;
        // Only posY is reset; posX and the fixed-point position keep their last values.
        unit.posY = Camera.worldHeight;

        if (unitIndex == units[markerUnit].targetUnit)
        {
            setMarkerTarget(-1);
        }

        // Units aiming at this slot lose it before the slot can be reused.
        unlinkTarget(unitIndex);
        relinkUnit(unitIndex, true);
        activeCount--;
    }

    // Keeps unitOrder sorted by row (active units first) so painting goes back to front.
    private static void relinkUnit(int unitIndex, boolean movedDown)
    {
        // One bubble pass in a single direction. The unit swaps with its neighbour until it is in
        // row order, and each swap fixes the neighbour's orderSlot. Example: with rows 10, 20, 30,
        // the first unit moving to row 25 swaps once and stops before 30.
        int slot = units[unitIndex].orderSlot;

        if (movedDown)
        {
            int limit = unitOrderTop;

            // Reaching the last row parks the unit. It may bubble to the end of the array, and the
            // sorted zone shrinks by one if the unit was inside it.
            if (units[unitIndex].posY >= Camera.worldHeight - 1)
            {
                limit = unitOrder.length - 1;

                if (slot <= unitOrderTop)
                {
                    unitOrderTop--;
                }
            }

            // A unit leaving row 0 while inside the front zone shrinks that zone by one.
            if (units[unitIndex].posY > 0 && slot < unitOrderSplit)
            {
                unitOrderSplit--;
            }

            for (; slot < limit; slot++)
            {
                short next = unitOrder[slot + 1];

                // Inside the front zone the unit swaps unconditionally. In the sorted zone it
                // stops at the first neighbour whose row is equal to or greater than its own.
                if (slot >= unitOrderSplit && units[unitIndex].posY <= units[next].posY)
                {
                    break;
                }

                units[next].orderSlot--;

                short swap = unitOrder[slot];
                unitOrder[slot] = unitOrder[slot + 1];
                unitOrder[slot + 1] = swap;
            }
        }
        else
        {
            int limit = unitOrderSplit;

            // A unit at row 0 or above goes all the way to the front and joins the front zone.
            if (units[unitIndex].posY <= 0)
            {
                limit = 0;

                if (slot >= unitOrderSplit)
                {
                    unitOrderSplit++;
                }
            }

            // A unit rising out of the parked zone rejoins the sorted zone, which grows by one.
            if (units[unitIndex].posY < Camera.worldHeight - 1 && slot > unitOrderTop)
            {
                unitOrderTop++;
            }

            for (; slot > limit; slot--)
            {
                short previous = unitOrder[slot - 1];

                // This mirrors the downward pass: inside the sorted zone the unit stops at the
                // first neighbour whose row is not greater than its own.
                if (slot <= unitOrderTop && units[unitIndex].posY >= units[previous].posY)
                {
                    break;
                }

                units[previous].orderSlot++;

                short swap = unitOrder[slot];
                unitOrder[slot] = unitOrder[slot - 1];
                unitOrder[slot - 1] = swap;
            }
        }

        // The final slot is stored so the next relink starts from here.
        units[unitIndex].orderSlot = slot;
    }

    /**
     * Applies a fixed-point move. When moveFlags is set and the unit has bounds, clipMove shortens
     * the move first. The method then updates the pixel position, the paint order on a vertical
     * change and the player's nav node, and fires area events crossed by the whole-pixel move.
     */
    private static void moveUnit(int unitIndex, int deltaX, int deltaY, int moveFlags)
    {
        SpriteObject unit = units[unitIndex];

        // clipMove returns true only when it changed the delta; otherwise the delta given is used
        // unchanged.
        if (moveFlags != 0 && unit.boundsIndex >= 0 && clipMove(unitIndex, deltaX, deltaY, moveFlags))
        {
            deltaX = clipDX;
            deltaY = clipDY;
        }

        int oldX = unit.speedX;
        int oldY = unit.speedY;
        int newX = oldX + deltaX;
        int newY = oldY + deltaY;

        if (newX != oldX || newY != oldY)
        {
            int oldPosX = unit.posX;
            int oldPosY = unit.posY;

            unit.speedX = newX;
            unit.speedY = newY;

            unit.posX = newX >> 10;
            unit.posY = newY >> 10;

            // Paint order depends only on the row, so horizontal moves skip the relink.
            if (newY != oldY)
            {
                relinkUnit(unitIndex, newY > oldY);
            }

            // Only the player's node is tracked here; AI units update navNode themselves through
            // NavGraph.stepToward.
            if (unit.type == 0 && !NavGraph.contains(unit.posX, unit.posY, unit.navNode))
            {
                unit.navNode = NavGraph.findNearestLinked(unit.posX, unit.posY, unit.navNode);
            }

            // Events fire only on a whole-pixel change. 1 << type passes the unit's class as a
            // one-bit mask, along with its wave and the old and new pixel positions.
            if (unit.posX != oldPosX || unit.posY != oldPosY)
            {
                EventTable.activateInArea(1 << unit.type, unit.wave, oldPosX, oldPosY, unit.posX, unit.posY);
            }
        }
    }

    /**
     * Returns the first used slot at or after startIndex whose wave matches, or -1. Callers loop
     * by passing the found index plus one.
     */
    public static int findUnit(int wave, int startIndex)
    {
        for (int i = startIndex; i < units.length; i++)
        {
            if ((units[i].statusFlags & 1) != 0 && units[i].wave == wave)
            {
                return i;
            }
        }

        //not found
        return -1;
    }

    // Mode 0 heads for the target inside the node area, 1 and 2 pick a random spot (1 on the target's side),
    // 3 and 4 head straight for the target (4 as a lobbed arc).
    private static void steerUnit(int unitIndex, int targetX, int targetY, int mode, int speed)
    {
        // Sets accelX/accelY to a fixed-point destination and stepX/stepY to a per-frame step
        // toward it, then flags the unit as travelling. updateAll walks the unit there and clears
        // the flag on arrival. Modes 0-2 take targets in pixels; modes 3 and 4 take fixed point.
        SpriteObject unit = units[unitIndex];

        int padX = 0;
        int padY = 0;

        // The unit's half size in pixels shrinks the node's area, so the goal keeps the whole box
        // inside the area.
        if (unit.boundsIndex >= 0)
        {
            padX = unitBounds[unit.boundsIndex + 0] >> 10;
            padY = unitBounds[unit.boundsIndex + 1] >> 10;
        }

        int dx = 0;
        int dy = 0;

        if (mode != 3 && mode != 4)
        {
            // Node offsets index NavGraph.nodes: [0] and [1] are the centre, and [2] packs the
            // half ranges as x << 8 | y.
            int node = unit.navNode & 0xffff;
            short nodeX = NavGraph.nodes[node + 0];
            short nodeY = NavGraph.nodes[node + 1];
            int rangeX = (NavGraph.nodes[node + 2] >> 8) - padX;
            int rangeY = (NavGraph.nodes[node + 2] & 0xff) - padY;

            // A unit larger than the area gets range 0 and heads for the centre.
            if (rangeX < 0)
            {
                rangeX = 0;
            }

            if (rangeY < 0)
            {
                rangeY = 0;
            }

            if (mode == 0)
            {
                // Example: node x 100, half range 20, target x 150. dx of 50 is cut to 20, so the
                // goal is x 120.
                if ((dx = targetX - nodeX) > 0 && dx > rangeX)
                {
                    dx = rangeX;
                }
                else if (dx < 0 && dx < -rangeX)
                {
                    dx = -rangeX;
                }

                if ((dy = targetY - nodeY) > 0 && dy > rangeY)
                {
                    dy = rangeY;
                }
                else if (dy < 0 && dy < -rangeY)
                {
                    dy = -rangeY;
                }
            }
            else
            {
                if (rangeX != 0)
                {
                    // nextInt() may be negative, so dx falls strictly between -rangeX and rangeX.
                    dx = GameController.random.nextInt() % rangeX;
                }

                if (rangeY != 0)
                {
                    dy = GameController.random.nextInt() % rangeY;
                }

                if (mode == 1)
                {
                    // The XOR is negative only when the two signs differ; dx is then flipped onto
                    // the target's side.
                    if ((targetX - nodeX ^ dx) < 0)
                    {
                        dx = -dx;
                    }

                    if ((targetY - nodeY ^ dy) < 0)
                    {
                        dy = -dy;
                    }
                }
            }

            // + binds tighter than <<, so this is (nodeX + dx) << 10.
            unit.accelX = nodeX + dx << 10;
            unit.accelY = nodeY + dy << 10;
        }
        else
        {
            unit.accelX = targetX;
            unit.accelY = targetY;
            unit.offsetY = 0;
        }

        // The remaining distance to the destination, in fixed point.
        int moveX = unit.accelX - unit.speedX;
        int moveY = unit.accelY - unit.speedY;

        unit.stepX = 0;
        unit.stepY = 0;

        if (moveX != 0 || moveY != 0)
        {
            int absX = moveX < 0 ? -moveX : moveX;
            int absY = moveY < 0 ? -moveY : moveY;
            int longest = absY;

            if (absX > absY)
            {
                longest = absX;
            }

            // The longer axis moves exactly speed per frame and the other a proportional part.
            // Example: a move of 3000, 1000 at speed 2048 gives steps 2048 and 682.
            unit.stepX = (moveX << 10) / longest;
            unit.stepY = (moveY << 10) / longest;

            unit.stepX = unit.stepX * speed >> 10;
            unit.stepY = unit.stepY * speed >> 10;

            //clamp
            if (unit.stepX >= 0 && moveX <= unit.stepX || unit.stepX <= 0 && moveX >= unit.stepX)
            {
                // A step that would overshoot becomes the remaining distance, so the unit lands
                // exactly on the destination.
                unit.stepX = moveX;
            }

            if (unit.stepY >= 0 && moveY <= unit.stepY || unit.stepY <= 0 && moveY >= unit.stepY)
            {
                unit.stepY = moveY;
            }

            if (mode == 4)
            {
                // In the lobbed mode, targetX/targetY hold the midpoint between start and
                // destination, which the arc height in updateAll measures from.
                unit.targetX = unit.accelX + unit.speedX >> 1;
                unit.targetY = unit.accelY + unit.speedY >> 1;

                // 0x20 marks a lobbed flight and 0x10 a straight one; updateAll and updatePlayer
                // treat either bit as travelling. A zero move sets neither and leaves the step at
                // 0.
                unit.statusFlags |= 0x20;
                return;
            }

            unit.statusFlags |= 0x10;
        }
    }

    ///////////////////////////////////////////////////////////////
    //COLLISIONS
    ///////////////////////////////////////////////////////////////
    // Sweeps the unit's box by the delta and shortens it against the world edge (flag 1), nav edges (2),
    // objects (4), other units (8) and obstacle rectangles (0x10). The result is left in clipDX/clipDY.
    private static boolean clipMove(int unitIndex, int deltaX, int deltaY, int checkFlags)
    {
        // Cleared first, so a sweep with no hit leaves hitIndex -1 and hitSide 0.
        hitIndex = -1;
        hitSide = 0;

        SpriteObject unit = units[unitIndex];

        // Flag 0x20 sweeps a point instead of the box. findTarget and attack pass 34 (0x20 | 2) to
        // test a straight path against nav edges only.
        int halfW = (checkFlags & 0x20) == 0 ? unitBounds[unit.boundsIndex + 0] : 0;
        int halfH = (checkFlags & 0x20) == 0 ? unitBounds[unit.boundsIndex + 1] : 0;

        // The box is centred on the fixed-point position, using the unit's half sizes.
        boxLeft = unit.speedX - halfW;
        boxRight = unit.speedX + halfW;
        boxTop = unit.speedY - halfH;
        boxBottom = unit.speedY + halfH;

        clipDX = deltaX;
        clipDY = deltaY;

        // The swept box covers both the start and the end position, so the overlap tests below
        // catch anything the move passes through.
        int sweepRight = boxRight + (clipDX > 0 ? clipDX : 0);
        int sweepBottom = boxBottom + (clipDY > 0 ? clipDY : 0);
        int sweepLeft = boxLeft + (clipDX < 0 ? clipDX : 0);
        int sweepTop = boxTop + (clipDY < 0 ? clipDY : 0);

        if ((checkFlags & 1) != 0)
        {
            int maxX = Camera.worldWidth << 10;
            int maxY = Camera.worldHeight << 10;

            if (sweepLeft < 0)
            {
                // Example: a sweep starting 2 pixels past the left edge (sweepLeft -2048) adds
                // 2048 to clipDX.
                clipDX -= sweepLeft;
                sweepRight -= sweepLeft;
                sweepLeft = 0;
            }
            else if (sweepRight >= maxX)
            {
                // On the far edges the box stops one pixel inside, at maxX - 1024.
                clipDX -= sweepRight - maxX + 1024;
                sweepLeft -= sweepRight - maxX + 1024;
                sweepRight = maxX - 1024;
            }

            if (sweepTop < 0)
            {
                clipDY -= sweepTop;
                sweepBottom -= sweepTop;
                sweepTop = 0;
            }
            else if (sweepBottom >= maxY)
            {
                clipDY -= sweepBottom - maxY + 1024;
                sweepTop -= sweepBottom - maxY + 1024;
                sweepBottom = maxY - 1024;
            }
        }

        if ((checkFlags & 0x10) != 0)
        {
            for (int i = 0; i < obstacleRects.length; i += 3)
            {
                // Precedence makes this (x - 2) << 10, so each obstacle blocks a square 4 pixels
                // across.
                obstacleLeft = obstacleRects[i + 1] - 2 << 10;
                obstacleRight = obstacleRects[i + 1] + 2 << 10;
                obstacleTop = obstacleRects[i + 2] - 2 << 10;
                obstacleBottom = obstacleRects[i + 2] + 2 << 10;

                if (obstacleLeft <= sweepRight && obstacleRight >= sweepLeft && obstacleTop <= sweepBottom && obstacleBottom >= sweepTop && clipToBox())
                {
                    // Obstacle hits are reported as units.length plus the record offset, which
                    // updatePlayer and the camera code in updateAll decode.
                    hitIndex = units.length + i;

                    // Once the move is cut to nothing, no later test can change it.
                    if (clipDX == 0 && clipDY == 0)
                    {
                        break;
                    }
                }
            }
        }

        if ((checkFlags & 0xc) != 0)
        {
            for (int i = 0; i < units.length; i++)
            {
                SpriteObject other = units[i];

                if ((other.statusFlags & 1) == 0)
                {
                    continue;
                }

                // Flag 4 tests class 3 objects and flag 8 every other class.
                if (!(other.type == 3 && (checkFlags & 4) != 0 || other.type != 3 && (checkFlags & 8) != 0))
                {
                    continue;
                }

                int bounds = other.boundsIndex;

                if (i == unitIndex || bounds < 0)
                {
                    continue;
                }

                // Dead units stop blocking, except variants 25 and 44.
                if (other.health <= 0 && other.variant != 25 && other.variant != 44)
                {
                    continue;
                }

                int otherHalfW = unitBounds[bounds + 0];
                int otherHalfH = unitBounds[bounds + 1];

                // Zero-size bounds, possible for small class 3 records after halving, never block.
                if (otherHalfW <= 0 || otherHalfH <= 0)
                {
                    continue;
                }

                obstacleLeft = other.speedX - otherHalfW;
                obstacleRight = other.speedX + otherHalfW;
                obstacleTop = other.speedY - otherHalfH;
                obstacleBottom = other.speedY + otherHalfH;

                if (obstacleLeft <= sweepRight && obstacleRight >= sweepLeft && obstacleTop <= sweepBottom && obstacleBottom >= sweepTop && clipToBox())
                {
                    if ((checkFlags & 0x40) != 0)
                    {
                        // crushing move: breakable units are destroyed and the move goes on unclipped
                        if ((other.statusFlags & 0x3c0) != 0)
                        {
                            // The crushed unit only gets health 0 here; updateAll runs its death
                            // on the next visit.
                            other.health = 0;

                            clipDX = deltaX;
                            clipDY = deltaY;
                        }
                    }
                    else
                    {
                        hitIndex = i;

                        if (clipDX == 0 && clipDY == 0)
                        {
                            break;
                        }
                    }
                }
            }
        }

        // Each nav edge is first tested by its bounding box against the sweep, and only an overlap
        // calls resolveCollision.
        if ((checkFlags & 2) != 0)
        {
            for (int i = 0; i < edgeLinks.length; i += 2)
            {
                short from = edgeLinks[i + 0];
                short to = edgeLinks[i + 1];

                segStartX = nodeCoords[from + 0] << 10;
                segStartY = nodeCoords[from + 1] << 10;
                segEndX = nodeCoords[to + 0] << 10;
                segEndY = nodeCoords[to + 1] << 10;

                if (segStartX < segEndX)
                {
                    obstacleLeft = segStartX;
                    obstacleRight = segEndX;
                }
                else
                {
                    obstacleLeft = segEndX;
                    obstacleRight = segStartX;
                }

                if (segStartY < segEndY)
                {
                    obstacleTop = segStartY;
                    obstacleBottom = segEndY;
                }
                else
                {
                    obstacleTop = segEndY;
                    obstacleBottom = segStartY;
                }

                // The loop ends early only when a slide left no move at all.
                if (obstacleLeft <= sweepRight && obstacleRight >= sweepLeft && obstacleTop <= sweepBottom && obstacleBottom >= sweepTop
                        && resolveCollision((checkFlags & 0x20) != 0) && clipDX == 0 && clipDY == 0)
                {
                    break;
                }
            }
        }

        //moved
        return deltaX != clipDX || deltaY != clipDY;
    }

    // Stops the box in front of the obstacle box and records the side that was hit in hitSide.
    private static boolean clipToBox()
    {
        // Works on copies of the current delta so each axis is judged against the move as it
        // stood.
        int startDX = clipDX;
        int startDY = clipDY;

        // An axis is shortened only when the box starts fully outside on that side and moves
        // toward the obstacle; overlapping on an axis already leaves it alone.
        if (boxRight < obstacleLeft && startDX > 0)
        {
            // The move stops one pixel short. Example: boxRight 10240, obstacleLeft 20480 and dx
            // 15360 give clipDX 9216.
            clipDX = obstacleLeft - boxRight - 1024;
        }
        else if (obstacleRight < boxLeft && startDX < 0)
        {
            clipDX = obstacleRight - boxLeft + 1024;
        }

        if (boxBottom < obstacleTop && startDY > 0)
        {
            clipDY = obstacleTop - boxBottom - 1024;
        }
        else if (obstacleBottom < boxTop && startDY < 0)
        {
            clipDY = obstacleBottom - boxTop + 1024;
        }

        // Nothing shortened means no hit, and hitSide stays as it was.
        if (clipDX == startDX && clipDY == startDY)
        {
            return false;
        }

        // The ratios give the kept part of each axis in 1024ths; the axis cut more reached the
        // obstacle first and names the side. An uncut axis keeps 1024, and a tie goes to the
        // vertical side. Example: 9216 of 15360 gives 614.
        int ratioX = 1024;
        int ratioY = 1024;

        if (clipDX - startDX != 0)
        {
            ratioX = startDX < 0 ? (-clipDX << 10) / -startDX : (clipDX << 10) / startDX;
        }

        if (clipDY - startDY != 0)
        {
            ratioY = startDY < 0 ? (-clipDY << 10) / -startDY : (clipDY << 10) / startDY;
        }

        // hitSide uses the direction codes: 0 left, 1 right, 2 up, 3 down, naming the way the
        // unit was moving.
        if (ratioX < ratioY)
        {
            hitSide = startDX > 0 ? 1 : 0;
        }
        else
        {
            hitSide = startDY > 0 ? 3 : 2;
        }

        return true;
    }

    // Slides the box corners (only the first one when singleCorner is set) along the nav edge they would cross.
    private static boolean resolveCollision(boolean singleCorner)
    {
        boolean moved = false;

        // Edge vector in pixels. (edgeY, -edgeX) is a normal to it, and the sign of a corner's dot
        // product with the normal tells which side of the line the corner is on.
        int edgeX = segEndX - segStartX >> 10;
        int edgeY = segEndY - segStartY >> 10;
        int normalX = edgeY;
        int normalY = -edgeX;

        // Corners in order top-left, top-right, bottom-right, bottom-left. With singleCorner only
        // the first is used; under flag 0x20 that is the unit's own point, since clipMove zeroed
        // the half sizes.
        int[] cornersX = { boxLeft, boxRight, boxRight, boxLeft };
        int[] cornersY = { boxTop, boxTop, boxBottom, boxBottom };
        int corners = singleCorner ? 1 : cornersX.length;

        for (int c = 0; c < corners; c++)
        {
            int relX = cornersX[c] - segStartX;
            int relY = cornersY[c] - segStartY;
            int movedX = relX + clipDX;
            int movedY = relY + clipDY;

            int sideBefore = relX * normalX + relY * normalY;
            int sideAfter = movedX * normalX + movedY * normalY;

            // The corner touches or crosses the line when its side value is zero before or after
            // the move, or when the two signs differ.
            if (sideBefore == 0 || sideAfter == 0 || (sideBefore ^ sideAfter) < 0)
            {
                // Projection of the moved corner onto the edge, divided by the squared edge
                // length. edgeX * along is then a fixed-point point on the line, relative to
                // segStart.
                int along = (movedX * edgeX + movedY * edgeY) / (edgeX * edgeX + edgeY * edgeY);

                // A non-horizontal edge blocks x. A nonzero x delta is reset to one pixel against
                // the motion, then shifted by the corner's offset to its projected point. A
                // horizontal edge leaves x free, so the unit slides along it.
                if (edgeY != 0)
                {
                    if (clipDX != 0)
                    {
                        clipDX = clipDX > 0 ? -1024 : 1024;
                    }

                    clipDX += edgeX * along - relX;
                }

                // The same rule applies to y against a non-vertical edge.
                if (edgeX != 0)
                {
                    if (clipDY != 0)
                    {
                        clipDY = clipDY > 0 ? -1024 : 1024;
                    }

                    clipDY += edgeY * along - relY;
                }

                moved = true;
            }
        }

        // If the whole box would still cover the segment's start node after the slide, the move is
        // cancelled.
        if (!singleCorner && segStartX >= boxLeft + clipDX && segStartX <= boxRight + clipDX
                && segStartY >= boxTop + clipDY && segStartY <= boxBottom + clipDY)
        {
            clipDX = 0;
            clipDY = 0;
            moved = true;
        }

        return moved;
    }

    // Picks a target for the unit: keeps the current one while it is valid (keep), otherwise scans
    // the pool starting after the current target for a visible unit in range matching the mask.
    private static int findTarget(int unitIndex, int current, int rangeX, int rangeY, int mask, boolean keep)
    {
        SpriteObject unit = units[unitIndex];
        int originX;
        int originY;

        // The player measures from a point 36 pixels below the centre of the view, not from its
        // own position.
        if (unit.type == 0)
        {
            originX = Camera.currentX + (GameController.screenWidth >> 1) << 10;
            originY = Camera.currentY + (GameController.screenHeight >> 1) + 36 << 10;
        }
        else
        {
            originX = unit.speedX;
            originY = unit.speedY;
        }

        // With keep set, a current target is never replaced by the scan below. Only the player's
        // target can be dropped here, by leaving the search box.
        if (current >= 0 && keep)
        {
            SpriteObject target = units[current];

            // Escorts (an ally on the player, an enemy on an enemy) keep that target
            // unconditionally.
            if (unit.type == 1 && target.type == 0 || unit.type == 2 && target.type == 2)
            {
                return current;
            }

            // Distances run from the measuring point to the target's fixed-point position.
            int distX = GameData.distance(originX, target.speedX);
            int distY = GameData.distance(originY, target.speedY);

            if (unit.type == 0 && (distX > rangeX || distY > rangeY))
            {
                current = -1;
            }

            if (distX <= meleeRangeX && distY <= meleeRangeY)
            {
                return current;
            }
        }

        // Class 1 and 2 units without a target copy one from a mate in the same wave, unless that
        // mate is not class 2 and is aiming at the player.
        if (current < 0 && (unit.type == 2 || unit.type == 1))
        {
            for (int i = 0; (i = findUnit(unit.wave, i)) >= 0; i++)
            {
                SpriteObject mate = units[i];

                if (i != unitIndex && mate.targetUnit >= 0 && (mate.type == 2 || mate.targetUnit != playerUnit))
                {
                    return mate.targetUnit;
                }
            }
        }

        int facingX = 0;
        int facingY = 0;

        // Facing as a unit vector: directions 0, 4 and 7 point left; 1, 5 and 6 right; 2, 4 and 6
        // up; 3, 5 and 7 down. Class 3 skips this and looks all round.
        if (unit.type != 3)
        {
            if (unit.facing != 0 && unit.facing != 4 && unit.facing != 7)
            {
                if (unit.facing == 1 || unit.facing == 6 || unit.facing == 5)
                {
                    facingX += 1024;
                }
            }
            else
            {
                facingX -= 1024;
            }

            if (unit.facing != 2 && unit.facing != 4 && unit.facing != 6)
            {
                if (unit.facing == 3 || unit.facing == 7 || unit.facing == 5)
                {
                    facingY += 1024;
                }
            }
            else
            {
                facingY -= 1024;
            }
        }

        // The scan starts after the current target and wraps, so repeated calls with keep false
        // step through candidates in turn. It visits every slot except the current target, and
        // every slot when there is none.
        int best = current;
        // The scan starts just after the current target, wrapping to 0 at the end of the pool.
        int candidate = current + 1;
        int bestDistance = rangeX + rangeY;

        if (candidate >= units.length)
        {
            candidate = 0;
        }

        for (int n = current < 0 ? -1 : 0; n < units.length - 1; n++)
        {
            SpriteObject other = units[candidate];

            // A candidate must be used, alive, not the searcher itself, and carry one of the mask
            // bits.
            if ((other.statusFlags & 1) != 0 && candidate != unitIndex && other.health > 0 && (other.statusFlags & mask) != 0)
            {
                int distX = GameData.distance(other.speedX, originX);
                int distY = GameData.distance(other.speedY, originY);

                if (distX <= rangeX && distY <= rangeY)
                {
                    // Direction tests use the unit's own position, even for the player whose range
                    // is measured from the view.
                    int dx = other.speedX - unit.speedX;
                    int dy = other.speedY - unit.speedY;
                    int absX = dx < 0 ? -dx : dx;
                    int absY = dy < 0 ? -dy : dy;

                    // A dot product of 0 or more accepts anything ahead of or level with the
                    // facing. With keep set, a new choice is made only when there is no current
                    // target.
                    if ((unit.type == 3 || facingX * dx + facingY * dy >= 0) && (!keep || current < 0))
                    {
                        // A candidate within melee range is taken at once.
                        if (absX <= meleeRangeX && absY <= meleeRangeY)
                        {
                            return candidate;
                        }

                        // Flag 0x800 skips the sight test; otherwise the straight path must clear
                        // every nav edge.
                        if ((other.statusFlags & 0x800) != 0 || !clipMove(unitIndex, dx, dy, 34))
                        {
                            // Without keep, the first visible candidate after the current one
                            // wins, which is how repeated presses cycle targets.
                            if (!keep)
                            {
                                return candidate;
                            }

                            // With keep, the nearest by x + y distance wins, and <= gives ties to
                            // the later candidate.
                            if (absX + absY <= bestDistance)
                            {
                                best = candidate;
                                bestDistance = absX + absY;
                            }
                        }
                    }
                }
            }

            candidate++;

            if (candidate >= units.length)
            {
                candidate = 0;
            }
        }

        return best;
    }

    /**
     * Rebuilds bits 0x200, 0x400 and 0x800 of collisionFlags from the current target: 0x200 when a
     * target exists, 0x400 when it is within melee range, and 0x800 when it is within the weapon's
     * reach (always set for the player).
     */
    private static void updateTargetFlags(int unitIndex)
    {
        SpriteObject unit = units[unitIndex];
        int oldFlags = unit.collisionFlags;

        unit.collisionFlags &= ~0xe00;

        if (unit.targetUnit >= 0)
        {
            SpriteObject target = units[unit.targetUnit];
            int distX = GameData.distance(unit.speedX, target.speedX);
            int distY = GameData.distance(unit.speedY, target.speedY);

            byte timing = animRecords[unit.recordIndex + 2];
            // The weapon reach, stored in pixels, is compared in fixed point.
            int reachX = attackTimings[timing + 2] << 10;
            int reachY = attackTimings[timing + 3] << 10;

            unit.collisionFlags |= 0x200;

            if (unit.type == 0 || distX <= reachX && distY <= reachY)
            {
                unit.collisionFlags |= 0x800;
            }

            if (distX <= meleeRangeX && distY <= meleeRangeY)
            {
                unit.collisionFlags |= 0x400;

                // On the frame the player enters melee range (bit 0x400 changed), an object of
                // variant 16 is spawned at the player; updateObject removes it once the bit
                // clears.
                if (unitIndex == playerUnit && ((unit.collisionFlags ^ oldFlags) & 0x400) != 0)
                {
                    spawnUnit(3, 16, 9, 2, 0, unit.speedX, unit.speedY, 0, 0, 0, 13);
                }
            }
        }
    }

    /**
     * Clears targetUnit in every slot, used or free, that points at the given unit; contact links
     * are left alone.
     */
    private static void unlinkTarget(int unitIndex)
    {
        for (int i = 0; i < units.length; i++)
        {
            if (units[i].targetUnit == unitIndex)
            {
                units[i].targetUnit = -1;
            }
        }
    }

    /**
     * Moves the marker to a new target. The old target loses flag 4 and the new one gains it. The
     * marker is shown with its animation restarted, or hidden with flag 2 when target is -1.
     */
    private static void setMarkerTarget(int target)
    {
        SpriteObject marker = units[markerUnit];

        if (marker.targetUnit >= 0)
        {
            units[marker.targetUnit].statusFlags &= ~4;
        }

        marker.targetUnit = target;

        if (target >= 0)
        {
            marker.statusFlags &= ~2;
            marker.setAnimation(marker.action + marker.facing, 0, (marker.statusFlags & 8) != 0, 0);
            units[marker.targetUnit].statusFlags |= 4;
            return;
        }

        marker.statusFlags |= 2;
    }

    /**
     * Fires one shot. The path is a straight line to the target, or one screen length along the
     * facing when there is no target, tested against nav edges with clipMove flags 34. A clear
     * path to a target deals hits times the weapon damage when the hit roll passes. The impact
     * effect spawns whenever there is a target or the path was blocked.
     */
    private static void attack(int unitIndex, int targetIndex, int hits)
    {
        SpriteObject unit = units[unitIndex];
        SpriteObject target = null;
        int dx = 0;
        int dy = 0;

        if (targetIndex >= 0)
        {
            target = units[targetIndex];
            dx = target.speedX - unit.speedX;
            dy = target.speedY - unit.speedY;
            // The attacker turns to face its target first.
            unit.facing = directionTo(unitIndex, targetIndex, unit.action >= 0);
        }
        else
        {
            // With no target, each axis of the facing becomes a full screen length in that
            // direction.
            if (unit.facing != 1 && unit.facing != 6 && unit.facing != 5)
            {
                if (unit.facing == 0 || unit.facing == 4 || unit.facing == 7)
                {
                    dx = -GameController.screenWidth << 10;
                }
            }
            else
            {
                dx = GameController.screenWidth << 10;
            }

            if (unit.facing != 3 && unit.facing != 7 && unit.facing != 5)
            {
                if (unit.facing == 2 || unit.facing == 4 || unit.facing == 6)
                {
                    dy = -GameController.screenHeight << 10;
                }
            }
            else
            {
                dy = GameController.screenHeight << 10;
            }
        }

        // blocked means the path met a nav edge, and clipDX/clipDY then hold the shortened path.
        boolean blocked = clipMove(unitIndex, dx, dy, 34);
        // The impact point is nudged half a tile right when the path goes right, and a tile up
        // when it goes down.
        int impactX = clipDX + (clipDX > 0 ? Camera.tileSize >> 1 << 10 : 0);
        int impactY = clipDY - (clipDY > 0 ? Camera.tileSize << 10 : 0);

        if (target != null && !blocked && hits > 0)
        {
            int targetState = target.aiState & 0xffff;

            // A target can be hit when its flag 0x80 is clear, when it is in action 4, or when it
            // is a non-player in AI state 11 or 12. The roll then succeeds when record byte 4 is
            // at least a random 0-127. Example: 64 passes for 65 of the 128 values.
            if (((target.collisionFlags & 0x80) == 0 || target.action == 4 || target.type != 0 && (targetState == 12 || targetState == 11))
                    && animRecords[unit.recordIndex + 4] >= (GameController.random.nextInt() & 0x7f))
            {
                byte timing = animRecords[unit.recordIndex + 2];
                int damage = attackTimings[timing + 4];

                // hits comes from tickAttack and is 1 for a due shot; a value of 0 deals nothing.
                if (hits != 1)
                {
                    damage *= hits;
                }

                if (target.type != 3)
                {
                    // >> applies after the multiply: damage * (255 - value) >> 7. Example: damage
                    // 32 with value 0 removes 63; with value 127 it removes 32.
                    target.health -= damage * (255 - (animRecords[target.recordIndex + 1] & 0xff)) >> 7;
                }
                else
                {
                    // Class 3 objects take four times the base damage.
                    target.health -= damage << 2;
                }

                if (target.health < 0)
                {
                    target.health = 0;
                }

                if (GameController.cheatsEnabled && target.type == 0 && invulnerable)
                {
                    target.health = 256;
                }

                // 0x10 marks a landed hit; updateAll clears it at the end of the attacker's frame.
                unit.collisionFlags |= 0x10;
            }

            // A target without a target of its own turns on its attacker.
            if (target.targetUnit < 0)
            {
                target.targetUnit = unitIndex;
            }
        }

        if (target != null || blocked)
        {
            // The effect (variant 48) is placed at the impact point, one pixel higher.
            spawnUnit(3, 48, 1, 2, 0, unit.speedX + impactX, unit.speedY + impactY - 1024, 0, 0, 0, 7);
        }

        // A fixed controller command is requested on every shot, hit or miss.
        GameController.requestCommand(721617205, false, 0);
    }

    // Kills every unit matching the mask inside the blast square around the unit.
    private static void blast(int unitIndex, int mask)
    {
        SpriteObject unit = units[unitIndex];
        int left = unit.speedX - blastRadius;
        int right = unit.speedX + blastRadius;
        int top = unit.speedY - blastRadius;
        int bottom = unit.speedY + blastRadius;

        for (int i = 0; i < units.length; i++)
        {
            SpriteObject other = units[i];

            // The player is spared while GameEngine.curtainHeight is nonzero.
            if ((other.statusFlags & 1) != 0 && (GameEngine.curtainHeight == 0 || i != playerUnit) && (other.statusFlags & mask) != 0)
            {
                // Each victim's bounds box is tested against the blast square.
                int halfW = unitBounds[other.boundsIndex + 0];
                int halfH = unitBounds[other.boundsIndex + 1];

                if (other.speedX + halfW >= left && other.speedX - halfW <= right && other.speedY + halfH >= top && other.speedY - halfH <= bottom
                        && (!GameController.cheatsEnabled || other.type != 0 || !invulnerable))
                {
                    other.health = 0;
                }
            }
        }

        // A fixed command and a vibration follow every blast, whether or not anything was hit.
        GameController.requestCommand(721617204, false, 1);
        SoundManager.vibrate(1000);
    }

    // Direction code: bit 4 diagonal, bit 2 vertical or mixed signs, bit 1 down or right.
    private static int directionOf(int dx, int dy, boolean strict)
    {
        int direction = 0;
        int absX = dx < 0 ? -dx : dx;
        int absY = dy < 0 ? -dy : dy;

        // Without strict, an axis less than a quarter of the other is dropped. With strict, the
        // smaller axis is dropped whenever the other is larger, so only exact ties stay diagonal.
        // Example: dx 3, dy 2 gives 5 without strict and 1 with it.
        if (absX <= absY << 2 && (!strict || absX <= absY))
        {
            if (absY > absX << 2 || strict && absY > absX)
            {
                dx = 0;
            }
        }
        else
        {
            dy = 0;
        }

        // Example: dx -5, dy 4 stays diagonal with mixed signs and dy downward, giving 4 | 2 | 1 =
        // 7.
        if (dx != 0 && dy != 0)
        {
            direction = 4;
        }

        if (dx == 0 || dy != 0 && (dx ^ dy) < 0)
        {
            direction |= 2;
        }

        if (dy > 0 || dy == 0 && dx > 0)
        {
            direction |= 1;
        }

        return direction;
    }

    /**
     * Direction from one unit to another by fixed-point position. An axis less than a quarter of
     * the other is dropped before directionOf is called.
     */
    private static int directionTo(int fromIndex, int toIndex, boolean strict)
    {
        SpriteObject from = units[fromIndex];
        SpriteObject to = units[toIndex];
        int dx = to.speedX - from.speedX;
        int dy = to.speedY - from.speedY;

        if (dx != 0 && dy != 0)
        {
            int absX = dx < 0 ? -dx : dx;
            int absY = dy < 0 ? -dy : dy;

            if (absX > absY << 2)
            {
                dy = 0;
            }
            else if (absY > absX << 2)
            {
                dx = 0;
            }
        }

        return directionOf(dx, dy, strict);
    }

    /**
     * Points the camera at a unit. Mode 1 also zeroes the look-ahead, and the camera moves at
     * once. Callers pass 1 then 0, which resets the offset and leaves Camera.snapToTarget at 0.
     */
    public static void setCameraFocus(int unitIndex, int mode)
    {
        focusUnit = unitIndex;
        Camera.snapToTarget = mode;

        if (mode == 1)
        {
            scrollX = 0;
            scrollY = 0;
        }

        scrollCamera(0, 0);
    }

    /**
     * Moves the look-ahead one step per call in the sign of each argument, staying within about
     * plus or minus scrollMax, then follows the focus unit's pixel position plus the offset.
     * Passing the negated offset steps back toward the centre.
     */
    private static void scrollCamera(int dirX, int dirY)
    {
        SpriteObject unit = units[focusUnit];

        if (dirX > 0 && scrollX < scrollMaxX)
        {
            scrollX += scrollStepX;
        }
        else if (dirX < 0 && scrollX > -scrollMaxX)
        {
            scrollX -= scrollStepX;
        }

        if (dirY > 0 && scrollY < scrollMaxY)
        {
            scrollY += scrollStepY;
        }
        else if (dirY < 0 && scrollY > -scrollMaxY)
        {
            scrollY -= scrollStepY;
        }

        Camera.follow(unit.posX + scrollX, unit.posY + scrollY, 0);
    }

    // Nearest free passage object (vertical kinds 0/2/9/12 or horizontal kinds 1/3), optionally in one wave.
    private static int findNearestPassage(int x, int y, int wave, boolean vertical)
    {
        // The starting distance is the screen width plus height, so passages farther than that in
        // x + y pixels are never returned; -1 means none was found.
        int bestDistance = GameController.screenWidth + GameController.screenHeight;
        int best = -1;

        for (int i = 0; i < units.length; i++)
        {
            SpriteObject unit = units[i];

            // Passages already touched by a unit (contact) or claimed by one (targetUnit) are
            // skipped.
            if ((unit.statusFlags & 1) != 0 && unit.type == 3
                    && (vertical && (unit.variant == 0 || unit.variant == 2 || unit.variant == 9 || unit.variant == 12)
                        || !vertical && (unit.variant == 1 || unit.variant == 3))
                    && (wave < 0 || unit.wave == wave) && unit.contact < 0 && unit.targetUnit < 0)
            {
                int distX = GameData.distance(x, unit.posX);
                int distY = GameData.distance(y, unit.posY);

                if (bestDistance > distX + distY)
                {
                    best = i;
                    bestDistance = distX + distY;
                }
            }
        }

        return best;
    }

    // Moves the unit by the held direction keys, kept inside the given box.
    private static void clampUnit(int unitIndex, int minX, int minY, int maxX, int maxY)
    {
        SpriteObject unit = units[unitIndex];

        // Left wins over right and up over down when both are held; the box limits are in fixed
        // point.
        if ((KeyInput.keysHeld & 0x92040) != 0)
        {
            unit.speedX -= moveSpeed;
        }
        else if ((KeyInput.keysHeld & 0x24820) != 0)
        {
            unit.speedX += moveSpeed;
        }

        if ((KeyInput.keysHeld & 0xe0100) != 0)
        {
            unit.speedY -= moveSpeed;
        }
        else if ((KeyInput.keysHeld & 0x3880) != 0)
        {
            unit.speedY += moveSpeed;
        }

        if (unit.speedX < minX)
        {
            unit.speedX = minX;
        }
        else if (unit.speedX > maxX)
        {
            unit.speedX = maxX;
        }

        if (unit.speedY < minY)
        {
            unit.speedY = minY;
        }
        else if (unit.speedY > maxY)
        {
            unit.speedY = maxY;
        }

        unit.posX = unit.speedX >> 10;
        unit.posY = unit.speedY >> 10;
    }

    // animTimer holds shots left << 16 | time to the next shot; returns 1 when a shot is due, else -1.
    private static int tickAttack(int unitIndex, int dt)
    {
        SpriteObject unit = units[unitIndex];
        // The high half counts shots left in the current phase.
        int time = unit.animTimer & 0xffff;
        int shots = unit.animTimer >> 16;
        int fired = -1;

        if (shots > 0)
        {
            int remaining;

            // Leftover time carries over. Example: time 30, dt 50 and tickLength 100 fire a shot
            // and leave 80.
            if ((remaining = time - dt) <= 0)
            {
                fired = 1;
                remaining = tickLength + remaining;

                if (--shots < 0)
                {
                    shots = 0;
                }
            }

            unit.animTimer = shots << 16 | remaining;
        }
        else
        {
            // An empty count switches phase through flag 0x100: entering the reload phase loads
            // field 1, and leaving it loads field 0. Either way no shot is due on this call.
            byte timing = animRecords[unit.recordIndex + 2];

            if ((unit.collisionFlags & 0x100) == 0)
            {
                unit.collisionFlags |= 0x100;
                unit.animTimer = attackTimings[timing + 1] << 16 | tickLength;
            }
            else
            {
                unit.collisionFlags &= ~0x100;
                unit.animTimer = attackTimings[timing + 0] << 16 | tickLength;

                if (unit.type == 0)
                {
                    // The player gets a fixed command when a reload phase ends.
                    GameController.requestCommand(721617209, false, 1);
                }
            }
        }

        return fired;
    }

    /**
     * Turns held keys and the current contact into the player's action, step and helper state;
     * moveUnit in updateAll applies the step. The method then refreshes the target, the marker and
     * regeneration. Nothing runs while the player is travelling under steerUnit.
     */
    private static void updatePlayer(int unitIndex, int dt)
    {
        SpriteObject unit = units[unitIndex];
        SpriteObject helper = units[helperUnit];

        if ((unit.statusFlags & 0x30) != 0)
        {
            return;
        }

        // Steps start at 0 each frame, so only this frame's keys or steering move the player.
        unit.stepX = 0;
        unit.stepY = 0;

        SpriteObject contactUnit = null;
        int side = 0;
        short obstacleSide = -1;
        int obstacleX = 0;
        int obstacleY = 0;

        // contact: side << 16 | unit index, or units.length + obstacle record offset
        if (unit.contact >= 0)
        {
            // The low half is the contact index and the high half the side code.
            int contactIndex = unit.contact & 0xffff;
            side = unit.contact >> 16;

            if (contactIndex < units.length)
            {
                contactUnit = units[contactIndex];
            }
            else
            {
                // Obstacle contacts carry units.length plus the record offset.
                int rect = contactIndex - units.length;
                obstacleSide = obstacleRects[rect + 0];
                obstacleX = obstacleRects[rect + 1] << 10;
                obstacleY = obstacleRects[rect + 2] << 10;
            }
        }

        // Actions 36, 40 and 44 are the reload-phase forms of 12, 16 and 20. Once flag 0x100 is
        // gone, the else branch at the end turns them back.
        if (unit.action != 36 && unit.action != 40 && unit.action != 44 || (unit.collisionFlags & 0x100) != 0)
        {
            // The helper and melee branches release the fire keys with releaseKeys(32784), which
            // is 0x8010, so they act once per press; plain fire keeps acting while held.
            if ((KeyInput.keysHeld & 0x8010) != 0)
            {
                // A visible helper means a special weapon is out: variant 55 throws, 57 is the
                // scope, and the rest launch a shell.
                if ((helper.statusFlags & 2) == 0)
                {
                    if (helper.variant == 55)
                    {
                        unit.action = 24;
                        unit.statusFlags &= ~8;
                        unit.facing = directionTo(unitIndex, helperUnit, unit.action >= 0);
                        // The high 16 bits of statusFlags count the remaining throws; this takes
                        // one.
                        unit.statusFlags = (unit.statusFlags >> 16) - 1 << 16 | unit.statusFlags & 0xffff;
                        helper.statusFlags |= 2;
                    }
                    else if (helper.variant == 57)
                    {
                        // The scope fires only in aiming phase 1 with the cooldown done. It kicks
                        // up by a sixteenth of the screen and moves to phase 2, which slides it
                        // back. updateScope sets marker bit 8 while the scope sits on the marker,
                        // and then the target dies.
                        if (unit.waitTime <= 0 && helper.animTimer == 1)
                        {
                            helper.animTimer = 2;
                            helper.offsetY = -GameController.screenHeight >> 4;

                            if (helper.targetUnit >= 0 && (units[markerUnit].statusFlags & 8) != 0)
                            {
                                units[helper.targetUnit].health = 0;
                                helper.targetUnit = -1;
                                setMarkerTarget(-1);
                            }

                            GameController.requestCommand(721617210, false, 1);
                            // attackTimings[8] is field 1 of record 1. The cooldown is that many
                            // ticks.
                            unit.waitTime = tickLength * attackTimings[8];
                        }
                    }
                    else
                    {
                        unit.action = 32;
                        unit.statusFlags &= ~8;
                        // The launcher turns the player toward the cursor; the shell leaves at the
                        // end of action 32.
                        unit.facing = directionOf(helper.speedX - unit.speedX, helper.speedY - unit.speedY, unit.action >= 0);
                        helper.statusFlags |= 2;
                    }

                    KeyInput.releaseKeys(32784);
                    updateHudIcons();
                }
                else if (unit.targetUnit >= 0 && (unit.collisionFlags & 0x400) != 0)
                {
                    // A target within melee range is killed outright, with action 48.
                    unit.action = 48;
                    unit.statusFlags &= ~8;
                    unit.facing = directionOf(units[unit.targetUnit].speedX - unit.speedX, units[unit.targetUnit].speedY - unit.speedY, unit.action >= 0);
                    units[unit.targetUnit].health = 0;
                    KeyInput.releaseKeys(32784);
                }
                else if (unit.action != 36 && unit.action != 40 && unit.action != 44)
                {
                    // Plain fire. In the reload phase the player takes the reload-phase forms;
                    // otherwise action 4 and an attack call.
                    if ((unit.collisionFlags & 0x100) != 0)
                    {
                        if ((unit.collisionFlags & 0x80) != 0)
                        {
                            if (obstacleSide >= 0)
                            {
                                if (unit.speedX == approachX && unit.speedY == approachY)
                                {
                                    unit.action = 44;
                                    unit.facing = side;
                                }
                                else
                                {
                                    // The player walks to the approach point before taking cover
                                    // to fire.
                                    steerUnit(unitIndex, approachX, approachY, 3, moveSpeed);
                                }
                            }
                            else
                            {
                                unit.action = 40;
                            }
                        }
                        else
                        {
                            unit.action = 36;
                        }

                        unit.statusFlags |= 8;
                    }
                    else if (unit.action != 4)
                    {
                        // In cover, the player first walks to the exit point, then shoots.
                        if (obstacleSide >= 0 && (unit.speedX != exitX || unit.speedY != exitY))
                        {
                            steerUnit(unitIndex, exitX, exitY, 3, moveSpeed);
                        }
                        else
                        {
                            unit.action = 4;
                            unit.statusFlags |= 8;

                            if (unit.contact >= 0 && unit.targetUnit < 0)
                            {
                                unit.facing = side;
                            }

                            // hits 0: this call only turns the player, shows the impact and
                            // requests the command. Damage comes from tickAttack in
                            // updateUnitState.
                            attack(unitIndex, unit.targetUnit, 0);
                        }
                    }
                }
            }
            else if ((KeyInput.keysHeld & 0x200) != 0)
            {
                // Key 0x200 hides a visible throw helper. Otherwise, with throws left, it brings
                // out the throw helper (item bit 0x1000) or uses item 0x2000.
                if ((helper.statusFlags & 2) == 0)
                {
                    if (helper.variant == 55)
                    {
                        helper.statusFlags |= 2;
                    }
                }
                else if (unit.statusFlags >> 16 > 0)
                {
                    if ((unit.statusFlags & 0x1000) != 0)
                    {
                        if ((unit.collisionFlags & 0x80) == 0)
                        {
                            unit.action = 12;
                            unit.statusFlags |= 8;
                        }

                        helper.variant = 55;
                        helper.action = 28;
                        helper.facing = 0;
                        helper.setAnimation(helper.action + helper.facing, 0, (helper.statusFlags & 8) != 0, 0);
                        helper.statusFlags &= ~2;
                        helper.speedX = unit.speedX;
                        helper.speedY = unit.speedY;

                        // The helper starts 30 pixels (30720) from the player in the facing
                        // direction.
                        if (unit.facing != 0 && unit.facing != 4 && unit.facing != 7)
                        {
                            if (unit.facing == 1 || unit.facing == 6 || unit.facing == 5)
                            {
                                helper.speedX += 30720;
                            }
                        }
                        else
                        {
                            helper.speedX -= 30720;
                        }

                        if (unit.facing != 2 && unit.facing != 4 && unit.facing != 6)
                        {
                            if (unit.facing == 3 || unit.facing == 7 || unit.facing == 5)
                            {
                                helper.speedY += 30720;
                            }
                        }
                        else
                        {
                            helper.speedY -= 30720;
                        }

                        helper.posX = helper.speedX >> 10;
                        helper.posY = helper.speedY >> 10;
                    }
                    else if ((unit.statusFlags & 0x2000) != 0)
                    {
                        // Item 0x2000 spawns variant 49 one pixel below the player, which later
                        // becomes explosion 46, and variant 63.
                        spawnUnit(3, 49, 1, 2, 0, unit.speedX, unit.speedY + 1024, 0, 0, 0, 4);

                        // Variant 63 is spawned on the last row and then placed one pixel below
                        // the player.
                        int index = spawnUnit(3, 63, 1, 2, 0, unit.speedX, Camera.worldHeight - 1 << 10, 0, 0, 0, 10);
                        if (index < units.length)
                        {
                            units[index].speedY = unit.speedY + 1024;
                            units[index].posY = units[index].speedY >> 10;
                        }

                        // & 0xffff clears the count in the high half.
                        unit.statusFlags &= 0xffff;
                    }
                }

                KeyInput.releaseKeys(512);
                updateHudIcons();
            }
            else if ((KeyInput.keysHeld & 0x100000) != 0)
            {
                // Key 0x100000 with a visible helper sends the scope away (phase 3) or hides the
                // launcher cursor. With the helper hidden, item 0x4000 brings up the scope and
                // item 0x8000 the launcher cursor.
                if ((helper.statusFlags & 2) == 0)
                {
                    if (helper.variant == 57)
                    {
                        helper.targetUnit = -1;
                        setMarkerTarget(-1);
                        helper.animTimer = 3;
                    }
                    else if (helper.variant == 56)
                    {
                        helper.statusFlags |= 2;
                    }
                }
                else if ((unit.statusFlags & 0x4000) != 0)
                {
                    if ((unit.collisionFlags & 0x80) == 0)
                    {
                        unit.action = 16;
                        unit.statusFlags |= 8;
                    }

                    // The scope starts at the view centre with offsetY one screen lower, which
                    // updateObject halves to 0 as it slides in.
                    helper.posX = Camera.currentX + (GameController.screenWidth >> 1);
                    helper.posY = Camera.currentY + (GameController.screenHeight >> 1);
                    helper.speedX = helper.posX << 10;
                    helper.speedY = helper.posY << 10;
                    helper.offsetX = 0;
                    helper.offsetY = GameController.screenHeight;

                    // the scope may move inside the screen, widened by one screen in the facing direction
                    helper.accelX = Camera.currentX << 10;
                    helper.accelY = Camera.currentY << 10;
                    helper.targetX = Camera.currentX + GameController.screenWidth << 10;
                    helper.targetY = Camera.currentY + GameController.screenHeight << 10;

                    if (unit.facing != 0 && unit.facing != 4 && unit.facing != 7)
                    {
                        if (unit.facing == 1 || unit.facing == 6 || unit.facing == 5)
                        {
                            helper.targetX += GameController.screenWidth << 10;
                        }
                    }
                    else
                    {
                        helper.accelX -= GameController.screenWidth << 10;
                    }

                    if (unit.facing != 2 && unit.facing != 4 && unit.facing != 6)
                    {
                        if (unit.facing == 3 || unit.facing == 7 || unit.facing == 5)
                        {
                            helper.targetY += GameController.screenHeight << 10;
                        }
                    }
                    else
                    {
                        helper.accelY -= GameController.screenHeight << 10;
                    }

                    helper.animTimer = 0;
                    helper.variant = 57;
                    helper.action = 29;
                    helper.facing = 0;
                    helper.setAnimation(helper.action + helper.facing, 0, (helper.statusFlags & 8) != 0, 0);

                    // Two calls: mode 1 zeroes the look-ahead, and mode 0 leaves snapToTarget at
                    // 0.
                    setCameraFocus(helperUnit, 1);
                    setCameraFocus(helperUnit, 0);

                    helper.targetUnit = -1;
                    setMarkerTarget(-1);
                    unit.waitTime = 0;
                    helper.statusFlags &= ~2;
                }
                else if ((unit.statusFlags & 0x8000) != 0)
                {
                    unit.action = 12;
                    unit.statusFlags |= 8;

                    helper.variant = 56;
                    helper.action = 27;
                    helper.facing = 0;
                    helper.setAnimation(helper.action + helper.facing, 0, (helper.statusFlags & 8) != 0, 0);
                    helper.statusFlags &= ~2;
                    helper.speedX = unit.speedX;
                    helper.speedY = unit.speedY;

                    if (unit.facing != 0 && unit.facing != 4 && unit.facing != 7)
                    {
                        if (unit.facing == 1 || unit.facing == 6 || unit.facing == 5)
                        {
                            helper.speedX += 30720;
                        }
                    }
                    else
                    {
                        helper.speedX -= 30720;
                    }

                    if (unit.facing != 2 && unit.facing != 4 && unit.facing != 6)
                    {
                        if (unit.facing == 3 || unit.facing == 7 || unit.facing == 5)
                        {
                            helper.speedY += 30720;
                        }
                    }
                    else
                    {
                        helper.speedY -= 30720;
                    }

                    helper.posX = helper.speedX >> 10;
                    helper.posY = helper.speedY >> 10;
                }

                KeyInput.releaseKeys(1048576);
                updateHudIcons();
            }
            else if ((helper.statusFlags & 2) == 0)
            {
                // With no key held and the scope out, phase 4 means it has left the screen: the
                // camera returns to the player and the scope is hidden. Otherwise the shot
                // cooldown runs down to 0.
                if (helper.variant == 57)
                {
                    if (helper.animTimer == 4)
                    {
                        helper.offsetX = 0;
                        helper.offsetY = 0;

                        setCameraFocus(playerUnit, 1);
                        setCameraFocus(playerUnit, 0);

                        helper.statusFlags |= 2;
                        units[markerUnit].statusFlags &= ~8;

                        unit.action = 12;
                        unit.statusFlags |= 8;
                        updateHudIcons();
                    }
                    else if (unit.waitTime > 0)
                    {
                        unit.waitTime -= dt;

                        if (unit.waitTime < 0)
                        {
                            unit.waitTime = 0;
                        }
                    }
                }
            }
            else if (unit.action == 32)
            {
                // Launcher shot at the last frame of action 32. A shell starts 15 pixels from the
                // player toward the cursor and flies a lobbed path at twice moveSpeed.
                int[] frame;

                if ((frame = unit.frameData[0])[4] == frame[11])
                {
                    unit.action = 12;
                    unit.statusFlags |= 8;

                    int direction = directionOf(helper.speedX - unit.speedX, helper.speedY - unit.speedY, unit.action >= 0);
                    int startX = 0;
                    int startY = 0;

                    if (direction != 0 && direction != 4 && direction != 7)
                    {
                        if (direction == 1 || direction == 6 || direction == 5)
                        {
                            startX = 15360;
                        }
                    }
                    else
                    {
                        startX = -15360;
                    }

                    if (direction != 2 && direction != 4 && direction != 6)
                    {
                        if (direction == 3 || direction == 7 || direction == 5)
                        {
                            startY = 15360;
                        }
                    }
                    else
                    {
                        startY = -15360;
                    }

                    int index = spawnUnit(3, 50, 9, 2, 0, unit.speedX + startX, unit.speedY + startY, 0, 0, 0, 8);
                    if (index < units.length)
                    {
                        SpriteObject shell = units[index];

                        steerUnit(index, helper.speedX, helper.speedY, 4, moveSpeed << 1);

                        // Flight is the x + y distance in pixels plus 1. animTimer packs flight <<
                        // 16, a height of 3 in bits 8-15 and a drop of 18 in the low byte, which
                        // matches offsetY -18; the arc code in updateAll reads them.
                        int flight = (GameData.distance(shell.speedX, shell.accelX) + GameData.distance(shell.speedY, shell.accelY) >> 10) + 1;
                        shell.offsetY = -18;
                        shell.animTimer = flight << 16 | 0x300 | 0x12;
                    }
                }
            }
            else if (unit.contact >= 0 && (unit.action == 8 || unit.action == 0 || unit.action == 12 || unit.action == 4))
            {
                // Contact is acted on only while standing, walking or shooting (actions 0, 4, 8,
                // 12).
                if (contactUnit != null)
                {
                    // Variants 21, 18 and 20 are picked up; other objects are treated as passages.
                    if (contactUnit.variant != 21 && contactUnit.variant != 18 && contactUnit.variant != 20)
                    {
                        // A passage is refused when another unit holds it, or when the side does
                        // not fit: kinds 0, 2, 9 and 12 need side 2 or 3, and kinds 1 and 3 need
                        // side 0 or 1. The contact is then dropped.
                        if (contactUnit.contact >= 0 && contactUnit.contact != unitIndex
                                || (contactUnit.variant != 0 && contactUnit.variant != 2 && contactUnit.variant != 9 && contactUnit.variant != 12 || side != 2 && side != 3)
                                && (contactUnit.variant != 1 && contactUnit.variant != 3 || side != 1 && side != 0))
                        {
                            unit.contact = -1;
                            contactUnit.contact = -1;
                            unit.collisionFlags &= ~0x80;
                        }
                        else
                        {
                            // Taking a passage gives action 40 in the reload phase, else 16,
                            // facing the passage; both sides record the link.
                            if ((unit.collisionFlags & 0x100) != 0)
                            {
                                unit.action = 40;
                            }
                            else
                            {
                                unit.action = 16;
                            }

                            unit.statusFlags |= 8;
                            unit.facing = side;
                            contactUnit.contact = unitIndex;
                            unit.collisionFlags |= 0x80;
                            unit.waitTime = 0;
                            unit.accelY = 0;

                            // For kinds 1 and 3, accelY keeps the player's height above the
                            // passage plus one pixel. The unit is lifted by that amount and drawn
                            // lowered by offsetY, so it does not appear to move, and the health
                            // bar copies it.
                            if (contactUnit.variant == 1 || contactUnit.variant == 3)
                            {
                                unit.accelY = unit.speedY - contactUnit.speedY - 1024;
                                unit.offsetY = unit.accelY >> 10;
                                moveUnit(unitIndex, 0, -unit.accelY, 0);

                                units[healthBarUnit].offsetY = unit.offsetY;
                                units[healthBarUnit].speedX = unit.speedX;
                                units[healthBarUnit].speedY = unit.speedY;
                                units[healthBarUnit].posX = unit.posX;
                                units[healthBarUnit].posY = unit.posY;
                            }

                            // The reach is both half widths plus 2 pixels; targetX/targetY get it
                            // with the side's sign, and the jump in updateUnitState moves twice
                            // that.
                            int reachX = unitBounds[contactUnit.boundsIndex + 0] + unitBounds[unit.boundsIndex + 0] + 2048;
                            int reachY = unitBounds[contactUnit.boundsIndex + 1] + unitBounds[unit.boundsIndex + 1] + 2048;

                            unit.targetX = 0;
                            unit.targetY = 0;

                            if (side == 1)
                            {
                                unit.targetX = reachX;
                            }
                            else if (side == 3)
                            {
                                unit.targetY = reachY;
                            }
                            else if (side == 0)
                            {
                                unit.targetX = -reachX;
                            }
                            else if (side == 2)
                            {
                                unit.targetY = -reachY;
                            }
                        }
                    }
                    else
                    {
                        // The pickup's facing selects an item bit, 4096 << (facing - 3): facing 3
                        // gives 0x1000 and facing 6 gives 0x8000.
                        unit.statusFlags |= 4096 * (1 << contactUnit.facing - 3);

                        if (contactUnit.variant == 21)
                        {
                            // Variant 21 also sets the throw count to 3.
                            unit.statusFlags = 0x30000 | unit.statusFlags & 0xffff;
                        }

                        removeUnit(unit.contact & 0xffff);
                        unit.contact = -1;
                        updateHudIcons();
                    }
                }
                else
                {
                    // Obstacle contact: the hit side and the obstacle's side code combine into the
                    // side used for cover, and pairs not listed keep the hit side. Example: side 3
                    // on an obstacle with code 3 becomes 1.
                    if (side == 3)
                    {
                        if (obstacleSide == 3)
                        {
                            side = 1;
                        }
                        else if (obstacleSide == 0)
                        {
                            side = 0;
                        }
                    }
                    else if (side == 1)
                    {
                        if (obstacleSide == 1)
                        {
                            side = 3;
                        }
                        else if (obstacleSide == 0)
                        {
                            side = 2;
                        }
                    }
                    else if (side == 2)
                    {
                        if (obstacleSide == 2)
                        {
                            side = 1;
                        }
                        else if (obstacleSide == 1)
                        {
                            side = 0;
                        }
                    }
                    else if (side == 0)
                    {
                        if (obstacleSide == 2)
                        {
                            side = 3;
                        }
                        else if (obstacleSide == 3)
                        {
                            side = 2;
                        }
                    }

                    // The reworked side is written back into the high half of contact.
                    unit.contact = side << 16 | unit.contact & 0xffff;

                    // For sides 2 and 3, the approach and exit points lie 8 pixels (8192) either
                    // side of the obstacle on x, at the player's row. For sides 0 and 1 they lie
                    // either side on y. The obstacle's code decides which point is which.
                    if (side != 1 && side != 0)
                    {
                        approachY = unit.speedY;
                        exitY = unit.speedY;

                        if (obstacleSide != 2 && obstacleSide != 3)
                        {
                            approachX = obstacleX - 8192;
                            exitX = obstacleX + 8192;
                        }
                        else
                        {
                            approachX = obstacleX + 8192;
                            exitX = obstacleX - 8192;
                        }
                    }
                    else
                    {
                        approachX = unit.speedX;
                        exitX = unit.speedX;

                        if (obstacleSide != 2 && obstacleSide != 1)
                        {
                            approachY = obstacleY - 8192;
                            exitY = obstacleY + 8192;
                        }
                        else
                        {
                            approachY = obstacleY + 8192;
                            exitY = obstacleY - 8192;
                        }
                    }

                    // At the approach point the player takes cover with action 44 in the reload
                    // phase (else 20) and sets flag 0x80.
                    if (unit.speedX == approachX && unit.speedY == approachY)
                    {
                        if ((unit.collisionFlags & 0x100) != 0)
                        {
                            unit.action = 44;
                        }
                        else
                        {
                            unit.action = 20;
                        }

                        unit.statusFlags |= 8;
                        unit.facing = side;
                        unit.collisionFlags |= 0x80;
                    }
                    else
                    {
                        steerUnit(unitIndex, approachX, approachY, 3, moveSpeed);
                    }
                }
            }
            else if (unit.action != 16 && unit.action != 40)
            {
                // Free movement. When a horizontal and a vertical key are both held, the step
                // drops to diagonalSpeed.
                if (unit.action != 20 && unit.action != 44)
                {
                    if ((unit.collisionFlags & 0x100) != 0)
                    {
                        unit.action = 36;
                    }
                    else
                    {
                        unit.action = 12;
                    }

                    unit.statusFlags |= 8;

                    int speed = moveSpeed;

                    if (((KeyInput.keysHeld & 0x92040) != 0 || (KeyInput.keysHeld & 0x24820) != 0)
                            && ((KeyInput.keysHeld & 0xe0100) != 0 || (KeyInput.keysHeld & 0x3880) != 0))
                    {
                        speed = diagonalSpeed;
                    }

                    if ((KeyInput.keysHeld & 0x92040) != 0)
                    {
                        unit.stepX -= speed;
                    }
                    else if ((KeyInput.keysHeld & 0x24820) != 0)
                    {
                        unit.stepX += speed;
                    }

                    if ((KeyInput.keysHeld & 0xe0100) != 0)
                    {
                        unit.stepY -= speed;
                    }
                    else if ((KeyInput.keysHeld & 0x3880) != 0)
                    {
                        unit.stepY += speed;
                    }
                }
                else if ((KeyInput.keysHeld & 0xf79e0) != 0
                        && (side == 3 && (KeyInput.keysHeld & 0x3880) == 0 || side == 1 && (KeyInput.keysHeld & 0x24820) == 0
                            || side == 2 && (KeyInput.keysHeld & 0xe0100) == 0 || side == 0 && (KeyInput.keysHeld & 0x92040) == 0))
                {
                    // 0xf79e0 is the union of the four direction masks, so pressing any direction
                    // except the one toward the cover side leaves cover.
                    unit.action = 12;
                    unit.statusFlags |= 8;
                    unit.contact = -1;
                    unit.collisionFlags &= ~0x80;
                }
            }
            else if (unit.waitTime >= grabTime)
            {
                // Holding a passage: pushing toward its side for grabTime starts the jump (action
                // 56) and hides the health bar until landing.
                unit.waitTime = 0;
                unit.action = 56;
                unit.statusFlags &= ~8;
                unit.contact = -1;
                contactUnit.contact = -1;
                unit.collisionFlags &= ~0x80;
                units[healthBarUnit].statusFlags |= 2;
            }
            else if ((KeyInput.keysHeld & 0xe0100) != 0 && side == 2 || (KeyInput.keysHeld & 0x24820) != 0 && side == 1
                    || (KeyInput.keysHeld & 0x3880) != 0 && side == 3 || (KeyInput.keysHeld & 0x92040) != 0 && side == 0)
            {
                // Time only builds up while the push toward the passage side is held.
                unit.waitTime += dt;
            }
            else
            {
                // Letting go of the push resets the timer. Pressing another direction lets go of
                // the passage and lowers the player back by accelY.
                unit.waitTime = 0;

                if ((KeyInput.keysHeld & 0xf79e0) != 0)
                {
                    unit.action = 12;
                    unit.statusFlags |= 8;
                    moveUnit(unitIndex, 0, unit.accelY, 0);
                    unit.offsetX = 0;
                    unit.offsetY = 0;

                    units[healthBarUnit].offsetX = 0;
                    units[healthBarUnit].offsetY = 0;
                    units[healthBarUnit].speedX = unit.speedX;
                    units[healthBarUnit].speedY = unit.speedY;
                    units[healthBarUnit].posX = unit.posX;
                    units[healthBarUnit].posY = unit.posY;

                    unit.contact = -1;
                    contactUnit.contact = -1;
                    unit.collisionFlags &= ~0x80;
                }
            }
        }
        else
        {
            // The reload phase has ended, so the reload-phase forms fall back to 12, 16 and 20.
            if (unit.action == 36)
            {
                unit.action = 12;
            }
            else if (unit.action == 40)
            {
                unit.action = 16;
            }
            else
            {
                unit.action = 20;
            }

            unit.statusFlags |= 8;
        }

        // Any step makes the player walk (action 8), facing along the step.
        if (unit.stepX != 0 || unit.stepY != 0)
        {
            unit.action = 8;
            unit.facing = directionOf(unit.stepX, unit.stepY, unit.action >= 0);
        }

        // Key 0x400 cycles targets, searching with mask 320 (0x140) so objects flagged 0x100 can
        // be picked too. Otherwise the current target is kept.
        if ((KeyInput.keysHeld & 0x400) != 0)
        {
            unit.targetUnit = findTarget(unitIndex, unit.targetUnit, targetRangeX, targetRangeY, 320, false);
            KeyInput.releaseKeys(1024);
        }
        else
        {
            unit.targetUnit = findTarget(unitIndex, unit.targetUnit, targetRangeX, targetRangeY, 64, true);
        }

        updateTargetFlags(unitIndex);

        // The marker follows the player's target except while the scope is out, since updateScope
        // drives the marker then.
        if (units[markerUnit].targetUnit != unit.targetUnit && ((helper.statusFlags & 2) != 0 || helper.variant != 57))
        {
            setMarkerTarget(unit.targetUnit);
        }

        regenTimer -= dt;

        if (regenTimer <= 0)
        {
            // The overshoot carries into the next interval, and health is capped at 256.
            regenTimer = regenInterval + regenTimer;
            unit.health += regenAmount;

            if (unit.health > 256)
            {
                unit.health = 256;
            }
        }
    }

    /**
     * Per-frame logic of actors. Running animations (jump, throw, melee finish) return early.
     * Otherwise class 0 goes to updatePlayer, and the others run the AI: target choice, state
     * changes from AnimationData, movement by state, and a gap jump when both nav nodes are
     * flagged. Shooting is ticked at the end.
     */
    private static void updateUnitState(int unitIndex, int dt)
    {
        SpriteObject unit = units[unitIndex];

        // While GameEngine.curtainHeight is nonzero, every actor except a non-player focus unit is
        // frozen in action 12.
        if (GameEngine.curtainHeight != 0 && (unitIndex != focusUnit || unitIndex == playerUnit))
        {
            unit.action = 12;
            unit.statusFlags |= 8;
            unit.statusFlags &= ~0x30;
            unit.stepX = 0;
            unit.stepY = 0;
            unit.accelX = unit.speedX;
            unit.accelY = unit.speedY;
            return;
        }

        // jump over a gap: 56 is the first half, 60 the landing
        if (unit.action == 56 || unit.action == 60)
        {
            // frame[4] reaching frame[11] is the end-of-animation test used throughout.
            int[] frame = unit.frameData[0];
            int current = frame[4];
            int last = frame[11];

            if (current == last)
            {
                if (unit.action == 56)
                {
                    // The first half is done. The offsets are mirrored and the unit moves the full
                    // jump, so the sprite stays put while the second half shrinks the offset to 0.
                    // The lift from accelY stays in offsetY.
                    unit.action = 60;
                    unit.statusFlags &= ~8;
                    unit.offsetX = -unit.offsetX;
                    unit.offsetY = -unit.offsetY + (unit.accelY >> 10 << 1);
                    moveUnit(unitIndex, unit.targetX << 1, unit.targetY << 1, 0);
                    return;
                }

                // Landed: back to action 12, the contact is dropped and the lift undone; the
                // player's health bar is shown again.
                unit.action = 12;
                unit.statusFlags |= 8;
                unit.contact = -1;
                unit.offsetX = 0;
                unit.offsetY = 0;
                moveUnit(unitIndex, 0, unit.accelY, 0);

                if (unit.type == 0)
                {
                    units[healthBarUnit].offsetX = 0;
                    units[healthBarUnit].offsetY = 0;
                    units[healthBarUnit].speedX = unit.speedX;
                    units[healthBarUnit].speedY = unit.speedY;
                    units[healthBarUnit].posX = unit.posX;
                    units[healthBarUnit].posY = unit.posY;
                    units[healthBarUnit].statusFlags &= ~2;
                    return;
                }
            }
            else
            {
                if (unit.action == 56)
                {
                    // Example: targetX 20480 (20 pixels) over 10 frames grows the offset 2 pixels
                    // per frame while the unit itself stays put.
                    unit.offsetX = (unit.targetX >> 10) * current / last;
                    unit.offsetY = (unit.targetY >> 10) * current / last + (unit.accelY >> 10);
                    return;
                }

                int sign = unit.targetX <= 0 && unit.targetY <= 0 ? -1 : 1;
                int jumpX = unit.targetX >> 10;
                int jumpY = unit.targetY >> 10;

                // sign keeps the offset one pixel off zero on the landing side until the reset at
                // the last frame.
                unit.offsetX = jumpX * current / last - jumpX + sign;
                unit.offsetY = jumpY * current / last - jumpY + sign + (unit.accelY >> 10);
            }

            return;
        }

        // throwing: the bomb leaves on the last frame
        if (unit.action == 24)
        {
            int[] frame;

            if ((frame = unit.frameData[0])[4] == frame[11])
            {
                // The bomb spawns at the thrower. The player aims at the cursor helper, and other
                // units aim at their target.
                unit.action = 28;
                unit.statusFlags &= ~8;

                int index = spawnUnit(3, 45, 9, 2, 0, unit.speedX, unit.speedY, 0, 0, 0, 11);
                if (index < units.length)
                {
                    SpriteObject bomb = units[index];

                    if (unit.type == 0)
                    {
                        steerUnit(index, units[helperUnit].speedX, units[helperUnit].speedY, 4, moveSpeed);
                    }
                    else
                    {
                        steerUnit(index, units[unit.targetUnit].speedX, units[unit.targetUnit].speedY, 4, moveSpeed);
                    }

                    int flight = (GameData.distance(bomb.accelX, bomb.speedX) + GameData.distance(bomb.accelY, bomb.speedY) >> 10) + 1;
                    // reference is a quarter of width plus height, in pixels. Past half of it, the
                    // step is scaled by flight / reference. Example: with reference 140, flight
                    // 280 doubles the step and flight 100 cuts it to 100/140.
                    int reference = GameController.screenWidth + GameController.screenHeight >> 2;

                    if (flight > reference >> 1)
                    {
                        bomb.stepX = bomb.stepX * flight / reference;
                        bomb.stepY = bomb.stepY * flight / reference;
                    }

                    bomb.offsetY = -36;
                    // Packs flight, a height of 50 (0x32) and a drop of 36 (0x24), which matches
                    // offsetY -36.
                    bomb.animTimer = flight << 16 | 0x3200 | 0x24;
                }
                updateHudIcons();
            }

            return;
        }

        if (unit.action == 28 || unit.action == 48)
        {
            int[] frame;

            // Actions 28 and 48 return to 12 at their last frame.
            if ((frame = unit.frameData[0])[4] == frame[11])
            {
                unit.action = 12;
                unit.statusFlags |= 8;
            }

            return;
        }

        SpriteObject target = null;
        SpriteObject targetsTarget = null;
        boolean escorting = false;

        if (unit.type == 0)
        {
            updatePlayer(unitIndex, dt);
        }
        else
        {
            int state = unit.aiState & 0xffff;
            int dx = 0;
            int dy = 0;
            int absX = 0;
            int absY = 0;

            // Class 2 looks for units flagged 0x80, and the others for 0x40.
            if (unit.type == 2)
            {
                unit.targetUnit = findTarget(unitIndex, unit.targetUnit, targetRangeX, targetRangeY, 128, true);
            }
            else
            {
                unit.targetUnit = findTarget(unitIndex, unit.targetUnit, targetRangeX, targetRangeY, 64, true);
            }

            updateTargetFlags(unitIndex);
            // The low half is kept, and below the target's low flags are copied into the high
            // half.
            unit.collisionFlags &= 0xffff;

            if (unit.targetUnit >= 0)
            {
                if ((target = units[unit.targetUnit]).targetUnit >= 0)
                {
                    targetsTarget = units[target.targetUnit];
                }

                dx = target.speedX - unit.speedX;
                dy = target.speedY - unit.speedY;
                absX = dx < 0 ? -dx : dx;
                absY = dy < 0 ? -dy : dy;

                unit.collisionFlags |= (target.collisionFlags & 0xffff) << 16;

                // escorting: an ally after the player or an enemy after an enemy follows the target's own target
                escorting = unit.type == 1 && target.type == 0 || unit.type == 2 && target.type == 2;
            }

            // State 12 skips AnimationData.selectFrame. When it returns true, the low half of
            // aiState holds the new state and the high half the previous one, and the unit stops
            // before the exit and entry handling below.
            if (state != 12 && AnimationData.selectFrame(unit, dt))
            {
                state = unit.aiState & 0xffff;
                int previous = unit.aiState >> 16;

                unit.stepX = 0;
                unit.stepY = 0;
                unit.accelX = unit.speedX;
                unit.accelY = unit.speedY;
                unit.action = 12;
                unit.statusFlags |= 8;

                switch (previous)
                {
                    // Leaving state 2 clears the passage flags 0x2000 and 0x8000 and releases the
                    // claimed passage; the contact stays when the new state is 3.
                    case 2:
                        unit.collisionFlags &= ~0x2000;
                        unit.collisionFlags &= ~0x8000;

                        if (unit.contact >= 0)
                        {
                            units[unit.contact].targetUnit = -1;

                            if (state != 3)
                            {
                                unit.contact = -1;
                            }
                        }
                        break;

                    case 3:
                        // Leaving state 3 for anything but 8 or 11 lets go of the held passage.
                        if (state != 8 && state != 11)
                        {
                            if (unit.contact >= 0)
                            {
                                units[unit.contact].contact = -1;
                                unit.contact = -1;
                            }

                            unit.collisionFlags &= ~0x80;
                        }
                        break;

                    default:
                        break;
                }

                switch (state)
                {
                    case 2:
                        unit.contact = -1;
                        break;

                    case 3:
                    {
                        // Entering state 3 holds the passage: both sides link, the action becomes
                        // 16, and the facing comes from bits 10-11 of the node's flags. Example:
                        // 0x800 gives facing 2.
                        if (previous != 8 && state != 11)
                        {
                            if (unit.contact >= 0)
                            {
                                units[unit.contact].contact = unitIndex;
                            }

                            unit.collisionFlags |= 0x80;
                        }

                        unit.action = 16;
                        unit.statusFlags |= 8;

                        int node = unit.navNode & 0xffff;
                        unit.facing = NavGraph.nodes[node + 3] >> 10 & 3;
                        break;
                    }

                    case 6:
                    {
                        // Entering state 6 finds the first variant 26 object of the unit's wave,
                        // or none.
                        int i = 0;
                        unit.contact = -1;

                        while (true)
                        {
                            if ((i = findUnit(unit.wave, i)) < 0)
                            {
                                break;
                            }

                            if (units[i].type == 3 && units[i].variant == 26)
                            {
                                unit.contact = i;
                                break;
                            }

                            i++;
                        }
                        break;
                    }

                    case 7:
                        // An escort whose target holds cover takes action 16, and escorts face the
                        // target's target.
                        if (escorting && (target.collisionFlags & 0x80) != 0)
                        {
                            unit.action = 16;
                            unit.statusFlags |= 8;
                        }

                        if (escorting && targetsTarget != null)
                        {
                            unit.facing = directionOf(targetsTarget.speedX - unit.speedX, targetsTarget.speedY - unit.speedY, unit.action >= 0);
                            break;
                        }

                        unit.facing = directionOf(dx, dy, unit.action >= 0);
                        break;

                    case 8:
                        // State 8 goes straight back to 12, keeping the previous state in the high
                        // half.
                        unit.aiState = unit.aiState & ~0xffff | 0xc;
                        unit.action = 12;
                        unit.statusFlags |= 8;

                        if (escorting && targetsTarget != null)
                        {
                            unit.facing = directionOf(targetsTarget.speedX - unit.speedX, targetsTarget.speedY - unit.speedY, unit.action >= 0);
                            break;
                        }

                        unit.facing = directionOf(dx, dy, unit.action >= 0);
                        break;

                    case 9:
                        // A melee strike on entry uses action 52, turning toward the target. It
                        // removes meleeDamage, doubled for class 1, unless the target is class 0
                        // and invulnerable.
                        unit.action = 52;
                        unit.statusFlags &= ~8;
                        unit.facing = directionOf(dx, dy, unit.action >= 0);

                        if (GameController.cheatsEnabled && target.type == 0 && invulnerable)
                        {
                            break;
                        }

                        if (unit.type == 1)
                        {
                            target.health -= meleeDamage << 1;
                        }
                        else
                        {
                            target.health -= meleeDamage;
                        }

                        if (target.health < 0)
                        {
                            target.health = 0;
                        }
                        break;

                    case 10:
                        unit.action = 24;
                        unit.statusFlags |= 8;
                        break;

                    case 11:
                        unit.action = 36;
                        unit.statusFlags |= 8;
                        break;

                    default:
                        break;
                }
            }

            // A new move is planned only when the unit is not already travelling; stepX/stepY stay
            // set until updateAll reaches the destination.
            if (unit.stepX == 0 && unit.stepY == 0)
            {
                switch (state)
                {
                    case 1:
                        // Wander: a neighbouring node, then a random spot inside it.
                        unit.navNode = NavGraph.pickNeighbor(unit.navNode);
                        steerUnit(unitIndex, 0, 0, 2, wanderSpeed);
                        break;

                    case 2:
                        // With a passage claimed, the unit walks node by node to the passage's
                        // high node when the target lies mostly below or mostly to the right, or
                        // when an escorted target faces 3 or 1; otherwise it walks to the low
                        // node. Arriving sets 0x2000.
                        if (unit.contact >= 0)
                        {
                            boolean upperNode;

                            if (!escorting)
                            {
                                upperNode = absY > absX && dy > 0 || absY < absX && dx > 0;
                            }
                            else
                            {
                                upperNode = target.facing == 3 || target.facing == 1;
                            }

                            int node;

                            if (upperNode)
                            {
                                node = units[unit.contact].navNode >> 16;
                            }
                            else
                            {
                                node = units[unit.contact].navNode & 0xffff;
                            }

                            if (node != (unit.navNode & 0xffff))
                            {
                                unit.navNode = NavGraph.stepToward(unit.navNode, node);
                                steerUnit(unitIndex, NavGraph.nodes[node + 0], NavGraph.nodes[node + 1], 0, moveSpeed);
                                break;
                            }

                            unit.collisionFlags |= 0x2000;
                            break;
                        }

                        // Without a passage, the unit picks the nearest free one: a vertical kind
                        // when the target is more above or below than aside. An escort uses the
                        // orientation of the passage its target touches, and a target contact of
                        // -1 masks to 65535 and is skipped.
                        if (target != null)
                        {
                            if (!escorting)
                            {
                                unit.contact = findNearestPassage(unit.posX, unit.posY, unit.wave, absY > absX);
                            }
                            else
                            {
                                int linked;

                                if ((linked = target.contact & 0xffff) < units.length)
                                {
                                    unit.contact = findNearestPassage(unit.posX, unit.posY, units[linked].wave,
                                            units[linked].variant == 0 || units[linked].variant == 2 || units[linked].variant == 9 || units[linked].variant == 12);
                                }
                            }
                        }

                        // The chosen passage is claimed through its targetUnit; finding none sets
                        // 0x8000.
                        if (unit.contact >= 0)
                        {
                            units[unit.contact].targetUnit = unitIndex;
                            break;
                        }

                        unit.collisionFlags |= 0x8000;
                        break;

                    case 4:
                        // A class 1 unit with no target follows the player.
                        if (unit.type == 1 && target == null)
                        {
                            unit.targetUnit = playerUnit;
                            target = units[playerUnit];
                        }
                        // fall through

                    case 5:
                        if (target != null)
                        {
                            // Example: formationSpacing 10 puts the goal 20 pixels off for slot 0
                            // and 30 for slot 1. The unit moves only when at least twice that from
                            // the target on some axis.
                            int slot = state == 5 ? guardSlot : chaseSlot;
                            int spacing = formationSpacing + (slot + 1) * formationSpacing << 10;
                            int reach = spacing << 1;
                            int goalX = target.speedX;
                            int goalY = target.speedY;

                            if (dx >= reach || dx <= -reach || dy >= reach || dy <= -reach)
                            {
                                // The goal sits behind the target on the longer axis and to one
                                // side on the other, with the side alternating by slot parity.
                                if (absX > absY)
                                {
                                    if (dx > 0)
                                    {
                                        goalX -= spacing;
                                    }
                                    else if (dx < 0)
                                    {
                                        goalX += spacing;
                                    }

                                    if ((slot & 1) != 0)
                                    {
                                        goalY += spacing;
                                    }
                                    else
                                    {
                                        goalY -= spacing;
                                    }
                                }
                                else
                                {
                                    if (dy > 0)
                                    {
                                        goalY -= spacing;
                                    }
                                    else if (dy < 0)
                                    {
                                        goalY += spacing;
                                    }

                                    if ((slot & 1) != 0)
                                    {
                                        goalX += spacing;
                                    }
                                    else
                                    {
                                        goalX -= spacing;
                                    }
                                }

                                int pixelX = goalX >> 10;
                                int pixelY = goalY >> 10;

                                // If the goal lies outside the unit's node, the unit steps toward
                                // the target's node, or toward the node nearest the goal that is
                                // linked to it.
                                if (!NavGraph.contains(pixelX, pixelY, unit.navNode))
                                {
                                    int node = target.navNode;

                                    if (!NavGraph.contains(pixelX, pixelY, target.navNode))
                                    {
                                        node = NavGraph.findNearestLinked(pixelX, pixelY, target.navNode);
                                    }

                                    unit.navNode = NavGraph.stepToward(unit.navNode, node);
                                }

                                steerUnit(unitIndex, pixelX, pixelY, 0, moveSpeed);
                            }
                        }
                        break;

                    case 6:
                        // State 6 heads for the passage found on entry, stepping through nodes
                        // toward it.
                        if (unit.contact >= 0)
                        {
                            SpriteObject passage = units[unit.contact];

                            if (!NavGraph.contains(passage.posX, passage.posY, unit.navNode))
                            {
                                unit.navNode = NavGraph.stepToward(unit.navNode, passage.navNode);
                            }

                            steerUnit(unitIndex, passage.posX, passage.posY, 0, moveSpeed);
                        }
                        break;

                    case 9:
                    {
                        int[] frame;

                        // The melee strike repeats at the end of each strike animation.
                        if ((frame = unit.frameData[0])[4] == frame[11])
                        {
                            unit.setAnimation(unit.action + unit.facing, 0, (unit.statusFlags & 8) != 0, 0);
                            unit.facing = directionOf(dx, dy, unit.action >= 0);

                            if (GameController.cheatsEnabled && target.type == 0 && invulnerable)
                            {
                                break;
                            }

                            if (unit.type == 1)
                            {
                                target.health -= meleeDamage << 1;
                            }
                            else
                            {
                                target.health -= meleeDamage;
                            }

                            if (target.health < 0)
                            {
                                target.health = 0;
                            }
                        }
                        break;
                    }

                    case 12:
                        // A wait starts at a random value from min up to but not including max,
                        // read from record bytes 5-8. Example: 500 and 1500 give 500 to 1499.
                        if (unit.waitTime == 0)
                        {
                            int minWait = (animRecords[unit.recordIndex + 5] & 0xff) << 8 | animRecords[unit.recordIndex + 6] & 0xff;
                            int maxWait = (animRecords[unit.recordIndex + 7] & 0xff) << 8 | animRecords[unit.recordIndex + 8] & 0xff;
                            unit.waitTime = minWait + (GameController.random.nextInt() & 0xffff) % (maxWait - minWait);
                            break;
                        }

                        unit.waitTime -= dt;

                        // With a target (and, for an escort, a target that did not move this
                        // frame), the end of the wait fires a shot: state 8, action 4, and an
                        // attack on the target or on the escorted target's target.
                        if (target != null && (!escorting || (target.collisionFlags & 2) == 0))
                        {
                            if (unit.waitTime <= 0)
                            {
                                unit.waitTime = 0;
                                unit.aiState = unit.aiState & ~0xffff | 8;
                                unit.action = 4;
                                unit.statusFlags |= 8;

                                if (escorting)
                                {
                                    attack(unitIndex, target.targetUnit, 0);
                                    break;
                                }

                                attack(unitIndex, unit.targetUnit, 0);
                            }
                            break;
                        }

                        unit.waitTime = 0;

                        // With no target, aiState becomes 8 << 16 | the old previous state, which
                        // resumes that state. An escort whose target moved goes to state 4 (524292
                        // is 8 << 16 | 4).
                        if (target == null)
                        {
                            unit.aiState = 0x80000 | unit.aiState >> 16;
                            break;
                        }

                        unit.aiState = 524292;
                        break;

                    default:
                        break;
                }

                if (unit.stepX == 0 && unit.stepY == 0)
                {
                    // 0x4000 marks a unit left with no step this frame.
                    unit.collisionFlags |= 0x4000;
                }
                else
                {
                    unit.collisionFlags &= ~0x4000;
                }

                // both nav nodes flagged 0x200 means a gap between them: jump across
                int nodeLow = unit.navNode & 0xffff;
                // The high half holds the passage's second node; the two halves are equal for
                // units with a single node.
                int nodeHigh = unit.navNode >> 16;

                // Flag 0x200 on both nodes means a gap. Node flag bits 10-11 of 0 or 0x400 give a
                // sideways jump with lift, and other values a vertical jump.
                if (nodeLow != nodeHigh && (NavGraph.nodes[nodeHigh + 3] & 0x200) != 0 && (NavGraph.nodes[nodeLow + 3] & 0x200) != 0)
                {
                    unit.accelY = 0;
                    unit.targetX = 0;
                    unit.targetY = 0;

                    int orientation;

                    // Half the distance goes into targetX or targetY, since the jump covers twice
                    // it. Example: a node 80 pixels away gives 40.
                    if ((orientation = NavGraph.nodes[nodeHigh + 3] & 0xc00) != 0 && orientation != 1024)
                    {
                        unit.targetY = (NavGraph.nodes[nodeLow + 1] << 10) - unit.speedY >> 1;
                    }
                    else
                    {
                        unit.accelY = unit.speedY - (NavGraph.nodes[nodeHigh + 1] << 10) - 1024;
                        unit.offsetY = unit.accelY >> 10;
                        moveUnit(unitIndex, 0, -unit.accelY, 0);
                        unit.targetX = (NavGraph.nodes[nodeLow + 0] << 10) - unit.speedX >> 1;
                    }

                    unit.action = 56;
                    unit.statusFlags &= ~8;
                    unit.facing = directionOf(unit.targetX, unit.targetY, unit.action >= 0);
                    // Both halves now point at the landing node, so the jump does not trigger
                    // again.
                    unit.navNode = nodeLow << 16 | nodeLow;
                    unit.stepX = 0;
                    unit.stepY = 0;
                    unit.statusFlags &= ~0x30;
                }
            }

            if (unit.stepX == 0 && unit.stepY == 0)
            {
                // A stopped walk or wander drops to action 12.
                if (unit.action == 0 || unit.action == 8)
                {
                    unit.action = 12;
                    unit.statusFlags |= 8;
                }
            }
            else
            {
                if (state == 1)
                {
                    // Wandering uses action 0, and other travel uses action 8.
                    unit.action = 0;
                }
                else
                {
                    unit.action = 8;
                }

                unit.statusFlags |= 8;
                unit.facing = directionOf(unit.stepX, unit.stepY, unit.action >= 0);
            }

            if (state == 5)
            {
                // Each unit in these states takes the next slot for the rest of this frame.
                guardSlot++;
            }
            else if (state == 4)
            {
                chaseSlot++;
            }
        }

        if (unit.action == 4)
        {
            // Collision flag 4 mirrors action 4.
            unit.collisionFlags |= 4;
        }
        else
        {
            unit.collisionFlags &= ~4;
        }

        int fired;

        // Actions 4, 36, 40 and 44 tick the weapon every frame. A due shot is fired only in action
        // 4, outside the reload phase, with a target; escorts shoot at their target's target.
        if ((unit.action == 4 || unit.action == 36 || unit.action == 40 || unit.action == 44) && (fired = tickAttack(unitIndex, dt)) >= 0 && unit.action == 4
                && (unit.collisionFlags & 0x100) == 0 && unit.targetUnit >= 0)
        {
            SpriteObject victim = units[unit.targetUnit];

            if (unit.type == 1 && victim.type == 0 || unit.type == 2 && victim.type == 2)
            {
                attack(unitIndex, victim.targetUnit, fired);
                return;
            }

            attack(unitIndex, unit.targetUnit, fired);
        }
    }

    // Per-frame logic of class 3 objects (HUD pieces, helper, bombs and effects).
    private static void updateObject(int unitIndex)
    {
        SpriteObject unit = units[unitIndex];

        // The marker floats 10 pixels above objects and 20 above actors; without a target it does
        // nothing.
        if (unit.variant == 54)
        {
            if (unit.targetUnit >= 0)
            {
                SpriteObject target = units[unit.targetUnit];
                int lift = target.type == 3 ? 10 : 20;

                unit.speedX = target.speedX;
                unit.speedY = target.speedY - (lift << 10);
                unit.posX = target.posX;
                unit.posY = target.posY - lift;
                return;
            }
        }
        else
        {
            // A gauge with frames 0-10 (facing). It shows the scope cooldown when the scope is
            // out, otherwise reload progress or the shots left in the burst. Example: reload field
            // 5 with 2 left gives frame 6.
            if (unit.variant == 53)
            {
                unit.posX = Camera.currentX + Camera.clipW;
                unit.posY = Camera.currentY + Camera.clipH - hudMargin;
                unit.speedX = unit.posX << 10;
                unit.speedY = unit.posY << 10;

                SpriteObject player = units[playerUnit];

                if ((units[helperUnit].statusFlags & 2) == 0 && units[helperUnit].variant == 57)
                {
                    if (player.waitTime > 0)
                    {
                        int total = tickLength * attackTimings[8];
                        unit.facing = (total - player.waitTime) * 10 / total;
                        return;
                    }

                    unit.facing = 10;
                    return;
                }

                byte timing = animRecords[player.recordIndex + 2];
                int shots;

                if ((shots = player.animTimer >> 16) > 0)
                {
                    if ((player.collisionFlags & 0x100) != 0)
                    {
                        short reload = attackTimings[timing + 1];

                        if (shots <= reload)
                        {
                            unit.facing = (reload - shots) * 10 / reload;
                        }
                        return;
                    }

                    short burst = attackTimings[timing + 0];

                    if (shots <= burst)
                    {
                        unit.facing = shots * 10 / burst;
                    }
                }
                return;
            }

            if (unit.variant == 58 || unit.variant == 59)
            {
                unit.posX = Camera.currentX + Camera.clipW;
                unit.posY = Camera.currentY + Camera.clipH - hudMargin;
                unit.speedX = unit.posX << 10;
                unit.speedY = unit.posY << 10;
                return;
            }

            if (unit.variant != 52 && unit.variant != 16)
            {
                if (unit.variant == 24)
                {
                    // Counts up by 1000 and wraps to 0 once it reaches 61440.
                    unit.animTimer += 1000;

                    if (unit.animTimer >= 61440)
                    {
                        unit.animTimer = 0;
                        return;
                    }
                    return;
                }

                if (unit.variant == 55 || unit.variant == 56)
                {
                    // The throw and launcher cursors move with the keys inside the view.
                    clampUnit(unitIndex, Camera.currentX << 10, Camera.currentY << 10,
                            Camera.currentX + GameController.screenWidth - 1 << 10, Camera.currentY + GameController.screenHeight - 1 << 10);
                    return;
                }

                if (unit.variant == 57)
                {
                    // animTimer is the scope phase: 0/2 sliding in, 1 aiming, 3 leaving, 4 gone
                    if (unit.animTimer != 0 && unit.animTimer != 2)
                    {
                        if (unit.animTimer == 3)
                        {
                            // Moving half the gap each frame, integer halving stops one short, so
                            // screenHeight - 1 ends the phase. Example: with height 320, 318
                            // becomes 319.
                            if (unit.offsetY >= GameController.screenHeight - 1)
                            {
                                unit.animTimer = 4;
                                return;
                            }

                            unit.offsetY += GameController.screenHeight - unit.offsetY >> 1;
                            return;
                        }

                        if (unit.animTimer == 1)
                        {
                            clampUnit(unitIndex, unit.accelX, unit.accelY, unit.targetX, unit.targetY);
                            updateScope();
                            return;
                        }
                        return;
                    }

                    // Sliding in halves the offset toward 0 from either sign, and aiming begins at
                    // 0.
                    if (unit.offsetY == 0)
                    {
                        unit.animTimer = 1;
                        return;
                    }

                    unit.offsetY /= 2;
                    return;
                }

                if (unit.variant == 45)
                {
                    // A thrown bomb turns into an explosion (variant 15) when its flight ends.
                    if ((unit.statusFlags & 0x30) == 0)
                    {
                        unit.variant = 15;
                        unit.subType = 2;
                        unit.spriteId = 0;
                        unit.facing = 0;
                        return;
                    }
                    return;
                }

                if (unit.variant == 50)
                {
                    // A shell turns into variant 46 when its flight ends. In flight it leaves a
                    // variant 51 effect at its drawn height.
                    if ((unit.statusFlags & 0x30) == 0)
                    {
                        unit.variant = 46;
                        unit.subType = 2;
                        unit.spriteId = 0;
                        unit.facing = 0;
                        return;
                    }

                    spawnUnit(3, 51, 1, 2, 0, unit.speedX, unit.speedY + (unit.offsetY << 10), 0, 0, 0, 9);
                    return;
                }

                if (unit.variant == 15 || unit.variant == 46 || unit.variant == 47)
                {
                    // Variant 46 blasts with mask 0x7c0, hitting objects flagged 0x100, 0x200 or
                    // 0x400 as well as actors; 15 and 47 use 0xc0, actors only. The explosion then
                    // dies, spawns variant 60 and shakes the camera.
                    if (unit.variant == 46)
                    {
                        blast(unitIndex, 1984);
                    }
                    else
                    {
                        blast(unitIndex, 192);
                    }

                    unit.health = 0;
                    spawnUnit(3, 60, 1, 2, 0, unit.speedX, unit.speedY, 0, 0, 0, 14);
                    Camera.startShake(15, 15, 500);
                    return;
                }

                int[] frame;

                // Effects 48, 49, 51, 60 and 63 live until their last frame and are then removed
                // below.
                if (unit.variant != 48 && unit.variant != 49 && unit.variant != 63 && unit.variant != 51 && unit.variant != 60
                        || (frame = unit.frameData[0])[4] != frame[11])
                {
                    return;
                }

                // Variant 49 turns into explosion 46 and sets the player's throw count to 1.
                if (unit.variant == 49)
                {
                    unit.variant = 46;
                    unit.subType = 2;
                    unit.spriteId = 0;
                    unit.facing = 0;
                    units[playerUnit].statusFlags = 0x10000 | units[playerUnit].statusFlags & 0xffff;
                    return;
                }
            }
            else
            {
                SpriteObject player = units[playerUnit];

                // Variants 52 and 16 sit on the player.
                unit.speedX = player.speedX;
                unit.speedY = player.speedY;
                unit.posX = player.posX;
                unit.posY = player.posY;

                if (unit.variant == 52)
                {
                    // Health bar frame 0-14: health * 14 >> 8. Example: 128 gives 7.
                    unit.facing = units[playerUnit].health * 14 >> 8;
                    return;
                }

                // Variant 16 stays while the player is in melee range.
                if ((player.collisionFlags & 0x400) != 0)
                {
                    return;
                }
            }

            removeUnit(unitIndex);
        }
    }

    /**
     * Runs one frame for each used unit in pool order: death handling or travel along a steered
     * path, then the per-class update, an animation switch, clipped movement, the camera and
     * animation stepping. The flyover wave is updated last.
     */
    public static void updateAll(int dt)
    {
        guardSlot = 0;
        chaseSlot = 0;

        if (GameController.cheatsEnabled)
        {
            // The cheat toggles use pendingFlags, so holding a key toggles only once.
            if ((KeyInput.pendingFlags & 0x400000) != 0)
            {
                invulnerable = !invulnerable;
            }

            // With invulnerability on, the 0x400 key ends the level.
            if (invulnerable && (KeyInput.pendingFlags & 0x400) != 0)
            {
                GameEngine.levelComplete = true;
                return;
            }
        }

        for (int i = 0; i < units.length; i++)
        {
            SpriteObject unit;

            if (((unit = units[i]).statusFlags & 1) == 0)
            {
                continue;
            }

            // dead units fade out: blink during the last two seconds, then leave the pool
            if ((unit.collisionFlags & 0x40) != 0 && unit.type != 0
                    && (unit.type != 3 || unit.variant == 15 || unit.variant == 46 || unit.variant == 47))
            {
                // The 5000 set at death counts down here.
                unit.waitTime -= dt;

                if (unit.waitTime <= 0)
                {
                    removeUnit(i);
                    continue;
                }

                if (unit.waitTime <= 2000)
                {
                    // tickCount bit 2 flips every four frames, giving the blink.
                    if ((GameController.tickCount & 4) != 0)
                    {
                        unit.statusFlags |= 2;
                    }
                    else
                    {
                        unit.statusFlags &= ~2;
                    }
                }
            }

            // Hidden units skip the rest of the frame, so a blinking corpse also stops updating on
            // its hidden frames.
            if ((unit.statusFlags & 2) != 0)
            {
                continue;
            }

            // A snapshot taken to detect a change of animation and a change of position this
            // frame.
            int oldAction = unit.action;
            int oldFacing = unit.facing;
            int oldLoop = unit.statusFlags & 8;
            int oldX = unit.speedX;
            int oldY = unit.speedY;

            ///////////////////////////////////////////////////////////////
            //DEAD
            ///////////////////////////////////////////////////////////////
            if (unit.health <= 0)
            {
                boolean died = false;
                boolean relink = false;

                if (unit.type == 3)
                {
                    // An object dies once: action 1, score and events. An object of variant 10
                    // leaves variant 15, which explodes on its next update.
                    if (unit.action != 1)
                    {
                        unit.action = 1;
                        unit.statusFlags &= ~8;
                        died = true;
                        relink = true;

                        if (unit.variant == 10)
                        {
                            spawnUnit(3, 15, 1, 2, 0, unit.speedX, unit.speedY, 0, 0, 0, 0);
                        }

                        // A dead passage clears flag 0x200 on both of its nodes, so units no
                        // longer jump there.
                        if (unit.variant == 0 || unit.variant == 2 || unit.variant == 9 || unit.variant == 12
                                || unit.variant == 1 || unit.variant == 3)
                        {
                            int node = unit.navNode & 0xffff;
                            NavGraph.nodes[node + 3] &= ~0x200;
                            int otherNode = unit.navNode >> 16;
                            NavGraph.nodes[otherNode + 3] &= ~0x200;
                        }

                        if (unit.variant != 15 && unit.variant != 46 && unit.variant != 47)
                        {
                            GameEngine.score += 100;
                        }
                    }
                }
                else if (unit.action == 64)
                {
                    int[] frame;

                    // The death animation of the player, or of an ally in the wave
                    // GameEngine.failWave names, switches to screen 23 on its last frame.
                    if ((unit.type == 0 || unit.type == 1 && unit.wave == GameEngine.failWave) && (frame = unit.frameData[0])[4] == frame[11])
                    {
                        MapRenderer.setPendingPage(23);
                    }
                }
                else
                {
                    unit.action = 64;
                    unit.statusFlags &= ~8;
                    died = true;
                    relink = true;

                    GameEngine.score += 100;
                }

                // Death bookkeeping: wave events, stopping the unit, dropping the marker and every
                // target link, counting progress, then flag 0x40 and 5000 until removal.
                if (died)
                {
                    if (unit.wave >= 0)
                    {
                        EventTable.markMatching(24, unit.wave);
                    }

                    unit.stepX = 0;
                    unit.stepY = 0;

                    if (i == units[markerUnit].targetUnit)
                    {
                        setMarkerTarget(-1);
                    }

                    unlinkTarget(i);

                    // doneItems counts deaths in waves rangeStart to rangeEnd while totalItems is
                    // positive.
                    if (GameEngine.totalItems > 0 && unit.wave >= GameEngine.rangeStart && unit.wave <= GameEngine.rangeEnd)
                    {
                        GameEngine.doneItems++;
                    }

                    unit.collisionFlags |= 0x40;
                    unit.waitTime = 5000;
                }

                if (relink)
                {
                    // corpses go to the front of the paint order
                    int savedY = unit.posY;
                    unit.posY = 0;
                    relinkUnit(i, false);
                    unit.posY = savedY;
                }
            }
            else
            {
                if ((unit.statusFlags & 0x30) != 0)
                {
                    // Flag 0x1000 is set only on the frame a steered unit arrives.
                    unit.collisionFlags &= ~0x1000;

                    int remainX = unit.accelX - unit.speedX;
                    int remainY = unit.accelY - unit.speedY;

                    if (remainX == 0 && remainY == 0)
                    {
                        unit.stepX = 0;
                        unit.stepY = 0;
                        unit.statusFlags &= ~0x30;
                        unit.collisionFlags |= 0x1000;
                    }
                    else
                    {
                        // The last step is cut to the remaining distance.
                        if (unit.stepX >= 0 && remainX <= unit.stepX || unit.stepX <= 0 && remainX >= unit.stepX)
                        {
                            unit.stepX = remainX;
                        }

                        if (unit.stepY >= 0 && remainY <= unit.stepY || unit.stepY <= 0 && remainY >= unit.stepY)
                        {
                            unit.stepY = remainY;
                        }
                    }

                    // lobbed flight: height follows a parabola over the path to the target
                    if ((unit.statusFlags & 0x20) != 0)
                    {
                        int spanX = GameData.distance(unit.accelX, unit.targetX);
                        int spanY = GameData.distance(unit.accelY, unit.targetY);
                        int fromMidX = GameData.distance(unit.targetX, unit.speedX);
                        int fromMidY = GameData.distance(unit.targetY, unit.speedY);
                        int absX = remainX < 0 ? -remainX : remainX;
                        int absY = remainY < 0 ? -remainY : remainY;

                        // halfFlight is the x + y pixel distance from the midpoint to the
                        // destination, fromMid is the unit's distance from the midpoint, and
                        // remaining is its distance to the destination. offsetY starts near -drop,
                        // reaches about -(peak + drop/2) at the midpoint and ends at 0. Example:
                        // height 50, flight 280 and reference 140 give a peak of 100 pixels.
                        int halfFlight = (spanX + spanY >> 10) + 1;
                        int fromMid = fromMidX + fromMidY >> 10;
                        int remaining = absX + absY >> 10;

                        int drop = unit.animTimer & 0xff;
                        int height = unit.animTimer >> 8 & 0xff;
                        int flight = unit.animTimer >> 16;
                        int peak = height * flight / (GameController.screenWidth + GameController.screenHeight >> 2);

                        unit.offsetY = peak * fromMid * fromMid / (halfFlight * halfFlight) - peak - drop * remaining / flight;
                    }
                }

                if (unit.type == 3)
                {
                    updateObject(i);
                }
                else
                {
                    updateUnitState(i, dt);
                }
            }

            ///////////////////////////////////////////////////////////////
            //UPDATE ANIMATION
            ///////////////////////////////////////////////////////////////
            int newLoop = unit.statusFlags & 8;

            // The animation restarts only when the action, the facing or the loop bit changed.
            if (unit.action != oldAction || unit.facing != oldFacing || (newLoop ^ oldLoop) != 0)
            {
                // actors have four facing rows; diagonals use the vertical ones
                int animIndex = unit.facing;

                if (unit.type != 3)
                {
                    // Actions of 64 and up always use row 0.
                    if (unit.action >= 64)
                    {
                        animIndex = 0;
                    }
                    else if (unit.action >= 0 && (unit.facing & 4) != 0)
                    {
                        if (unit.facing != 4 && unit.facing != 6)
                        {
                            animIndex = 3;
                        }
                        else
                        {
                            animIndex = 2;
                        }
                    }
                }

                unit.setAnimation(unit.action + animIndex, 0, newLoop != 0, 0);
            }

            ///////////////////////////////////////////////////////////////
            //MOVE
            ///////////////////////////////////////////////////////////////
            if (unit.stepX != 0 || unit.stepY != 0)
            {
                if (unit.type == 0 && (unit.statusFlags & 0x30) == 0)
                {
                    // The player moves with flags 23: world edges, nav edges, objects and
                    // obstacles. The hit becomes the contact; a miss leaves hitIndex -1, and
                    // OR-ing -1 keeps contact at -1.
                    moveUnit(i, unit.stepX, unit.stepY, 23);
                    unit.contact = hitSide << 16 | hitIndex;
                }
                else
                {
                    moveUnit(i, unit.stepX, unit.stepY, 0);
                }
            }

            ///////////////////////////////////////////////////////////////
            //CAMERA
            ///////////////////////////////////////////////////////////////
            if (i == focusUnit)
            {
                if (unit.type == 0)
                {
                    // The player's camera leans toward the contact. For passages one axis is
                    // pushed to its limit and the other recentred; for obstacles both axes are
                    // pushed. With no contact the camera leans with the step.
                    if (unit.contact >= 0)
                    {
                        int contactIndex = unit.contact & 0xffff;
                        int side = unit.contact >> 16;

                        if (contactIndex < units.length)
                        {
                            if (side == 3)
                            {
                                scrollCamera(-scrollX, scrollMaxY);
                            }
                            else if (side == 2)
                            {
                                scrollCamera(-scrollX, -scrollMaxY);
                            }
                            else if (side == 1)
                            {
                                scrollCamera(scrollMaxX, -scrollY);
                            }
                            else if (side == 0)
                            {
                                scrollCamera(-scrollMaxX, -scrollY);
                            }
                        }
                        else
                        {
                            int rect = contactIndex - units.length;
                            short obstacleSide = obstacleRects[rect + 0];

                            scrollCamera(obstacleSide == 3 && side == 1 || obstacleSide == 2 && side == 1 || obstacleSide == 1 && side == 3
                                    || obstacleSide == 0 && side == 2 ? scrollMaxX : -scrollMaxX,
                                    obstacleSide == 2 && side == 3 || obstacleSide == 1 && side == 3 || obstacleSide == 3 && side == 1
                                    || obstacleSide == 0 && side == 0 ? scrollMaxY : -scrollMaxY);
                        }
                    }
                    else
                    {
                        scrollCamera(unit.stepX, unit.stepY);
                    }
                }
                else
                {
                    // Any other focus unit recentres the camera.
                    scrollCamera(-scrollX, -scrollY);
                }
            }

            unit.collisionFlags &= ~2;

            // Flag 2 marks a unit that moved this frame, and escorts read it on their target.
            if (oldX != unit.speedX || oldY != unit.speedY)
            {
                unit.collisionFlags |= 2;
            }

            // The hit flag 0x10 from attack is cleared before the animation step.
            unit.collisionFlags &= ~0x10;

            ///////////////////////////////////////////////////////////////
            //ANIMATION
            ///////////////////////////////////////////////////////////////
            Tween.step(unit.frameData, dt);
        }

        updateWave();
    }

    public static void paint(Graphics graphics)
    {
        // Draws in unitOrder and stops at the first unused slot it meets.
        for (int i = 0; i < unitOrder.length; i++)
        {
            short index = unitOrder[i];
            SpriteObject unit;

            if (((unit = units[index]).statusFlags & 1) == 0)
            {
                break;
            }

            //hidden
            if ((unit.statusFlags & 2) != 0)
            {
                continue;
            }

            // Units off screen by their paint margins are skipped; class 3 variants of 45 and
            // above are always drawn.
            if (unit.type != 3 || unit.variant < 45)
            {
                int left = unit.posX;
                int top = unit.posY;
                int right = unit.posX;
                int bottom = unit.posY;

                if (unit.boundsIndex >= 0)
                {
                    left -= unitBounds[unit.boundsIndex + 2] >> 16;
                    top -= unitBounds[unit.boundsIndex + 2] & 0xffff;
                    right += unitBounds[unit.boundsIndex + 3] >> 16;
                    bottom += unitBounds[unit.boundsIndex + 3] & 0xffff;
                }

                if (right < Camera.currentX || left >= Camera.currentX + GameController.screenWidth
                        || bottom < Camera.currentY || top >= Camera.currentY + GameController.screenHeight)
                {
                    continue;
                }
            }

            if (unit.type == 3)
            {
                // The scope and the wave draw through their own paths, and variant 62 is not drawn
                // at all.
                if (unit.variant == 57)
                {
                    paintScope(graphics);
                    continue;
                }

                if (unit.variant == 61)
                {
                    paintWave(graphics);
                    continue;
                }

                if (unit.variant == 62)
                {
                    continue;
                }
            }

            ///////////////////////////////////////////////////////////////
            //DRAW
            ///////////////////////////////////////////////////////////////
            unit.render(graphics);

            // frame around the event area the player currently stands in
            if (index == playerUnit && EventTable.selectedIndex >= 0)
            {
                // Event records hold the area as left, top, right and bottom in world pixels at
                // indices 4-7. The frame is cut one tile past the screen edge and drawn in tiles.
                short boxX = EventTable.records[EventTable.selectedIndex + 4];
                short boxY = EventTable.records[EventTable.selectedIndex + 5];
                int boxW = EventTable.records[EventTable.selectedIndex + 6] - boxX;
                int boxH = EventTable.records[EventTable.selectedIndex + 7] - boxY;
                int screenX = boxX - Camera.currentX;
                int screenY = boxY - Camera.currentY;

                if (screenX + boxW > GameController.screenWidth)
                {
                    boxW = GameController.screenWidth - screenX + Camera.tileSize;
                }

                if (screenY + boxH > GameController.screenHeight)
                {
                    boxH = GameController.screenHeight - screenY + Camera.tileSize;
                }

                Camera.drawTiles(graphics, screenX, screenY,
                        boxX >> Camera.tileShift, boxY >> Camera.tileShift,
                        boxW >> Camera.tileShift, boxH >> Camera.tileShift,
                        1);
            }
        }

        if (GameController.cheatsEnabled && invulnerable)
        {
            String text = "invulnerable";

            graphics.setColor(0xff0000);
            // anchored at the top centre, one text line below the screen top
            graphics.drawString(text, GameController.screenWidth / 2, Fonts.font.getHeight(), Graphics.HCENTER | Graphics.TOP);
        }
    }

    // Starts a flyover of `count` sprites entering from the side opposite to `dir`.
    public static void startWave(int dir, int count)
    {
        // Row 0 for directions 0 and 1, row 1 for 2 and 3, and row 2 for the diagonals.
        int row = 2;

        if (dir != 1 && dir != 0)
        {
            if (dir == 2 || dir == 3)
            {
                row = 1;
            }
        }
        else
        {
            row = 0;
        }

        int first = row * 2;
        int transform = 0;

        // Leftward directions set transform bit 2 and downward ones bit 1, on both frames of the
        // row.
        if (dir == 0 || dir == 4 || dir == 7)
        {
            transform = 2;
        }

        if (dir == 3 || dir == 7 || dir == 5)
        {
            transform |= 1;
        }

        // The wave starts WAVE_MARGIN pixels beyond the side it enters from, centred on any axis
        // it does not move along. Example: direction 1 starts 150 pixels left of the view, at mid
        // height.
        if (dir != 0 && dir != 4 && dir != 7)
        {
            if (dir != 1 && dir != 6 && dir != 5)
            {
                waveX = Camera.currentX + (GameController.screenWidth >> 1) << 10;
            }
            else
            {
                waveX = Camera.currentX - WAVE_MARGIN << 10;
            }
        }
        else
        {
            waveX = Camera.currentX + GameController.screenWidth + WAVE_MARGIN << 10;
        }

        if (dir != 2 && dir != 4 && dir != 6)
        {
            if (dir != 3 && dir != 7 && dir != 5)
            {
                waveY = Camera.currentY + (GameController.screenHeight >> 1) << 10;
            }
            else
            {
                waveY = Camera.currentY - WAVE_MARGIN << 10;
            }
        }
        else
        {
            waveY = Camera.currentY + GameController.screenHeight + WAVE_MARGIN << 10;
        }

        for (int k = 0; k < 2; k++)
        {
            waveSprites[first + k].transform = transform;
        }

        // waveState packs dir << 16 | count, and count 0 means idle. waveFrame packs first frame
        // << 16 | current frame.
        waveState = dir << 16 | count;
        waveFrame = first << 16 | 0;

        // A fixed command is requested when a wave starts.
        GameController.requestCommand(721617206, false, 2);
    }

    private static void updateWave()
    {
        int count;

        // Runs only while the count is positive. A wave more than 300 pixels outside the view ends
        // by clearing waveState.
        if ((count = waveState & 0xffff) > 0)
        {
            int dir = waveState >> 16;
            int first = waveFrame >> 16;
            int step = waveFrame & 0xffff;

            int screenX = (waveX >> 10) - Camera.currentX;
            int screenY = (waveY >> 10) - Camera.currentY;

            if (screenX > GameController.screenWidth + 300 || screenX < -300 || screenY > GameController.screenHeight + 300 || screenY < -300)
            {
                waveState = 0;
                return;
            }

            // Each moving axis advances by waveSpeed per frame, so diagonal waves cover more
            // ground per frame.
            if (dir != 0 && dir != 4 && dir != 7)
            {
                if (dir == 1 || dir == 6 || dir == 5)
                {
                    waveX += waveSpeed;
                }
            }
            else
            {
                waveX -= waveSpeed;
            }

            if (dir != 2 && dir != 4 && dir != 6)
            {
                if (dir == 3 || dir == 7 || dir == 5)
                {
                    waveY += waveSpeed;
                }
            }
            else
            {
                waveY -= waveSpeed;
            }

            //next sprite
            if (++step >= 2)
            {
                // The two frames of the row alternate every frame.
                step = 0;
            }

            waveFrame = first << 16 | step;
        }
    }

    private static void paintWave(Graphics graphics)
    {
        int count;

        if ((count = waveState & 0xffff) > 0)
        {
            int first = waveFrame >> 16;
            int step = waveFrame & 0xffff;
            // The frame is the row's first plus the step from updateWave; count copies use the
            // same frame.
            Drawable sprite = waveSprites[first + step];

            int screenX = (waveX >> 10) - Camera.currentX;
            int screenY = (waveY >> 10) - Camera.currentY;

            // Draws count copies at the spreadOffsets pairs, centred.
            for (int i = 0; i < count << 1; i += 2)
            {
                sprite.draw(graphics, screenX + spreadOffsets[i + 0], screenY + spreadOffsets[i + 1], Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    private static void paintScope(Graphics graphics)
    {
        SpriteObject helper;

        if (((helper = units[helperUnit]).statusFlags & 2) == 0 && helper.variant == 57)
        {
            // The sprite is one quarter of the scope, so its width and height are half the
            // window's size; four mirrored copies meet at (x, y).
            int halfW = scopeSprite.width;
            int halfH = scopeSprite.height;
            int height = scopeSprite.height << 1;

            int x = helper.posX + helper.offsetX - Camera.currentX;
            int y = helper.posY + helper.offsetY - Camera.currentY;

            // Four black rectangles cover the areas above, below, left and right of the window.
            graphics.setColor(0);

            // black mask around the scope so only its window shows the playfield
            graphics.fillRect(0, 0, GameController.screenWidth, y - halfH);
            graphics.fillRect(0, y + halfH, GameController.screenWidth, GameController.screenHeight - y - halfH);
            graphics.fillRect(0, y - halfH, x - halfW, height);
            graphics.fillRect(x + halfW, y - halfH, GameController.screenWidth - x - halfW, height);

            // Each transform mirrors the quarter into its own quadrant, anchored at the window
            // centre.
            scopeSprite.transform = 0;
            scopeSprite.draw(graphics, x, y, Graphics.RIGHT | Graphics.TOP);

            scopeSprite.transform = 1;
            scopeSprite.draw(graphics, x, y, Graphics.RIGHT | Graphics.BOTTOM);

            scopeSprite.transform = 2;
            scopeSprite.draw(graphics, x, y, Graphics.LEFT | Graphics.TOP);

            scopeSprite.transform = 3;
            scopeSprite.draw(graphics, x, y, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * The weapon icon shows the scope (33) or the launcher (34) while that helper is out and its
     * item is held, otherwise 30. The ammo icon is hidden unless item 0x1000 or 0x2000 is held,
     * and the throw item also shows the count from the high half as a hint digit.
     */
    public static void updateHudIcons()
    {
        int playerFlags = units[playerUnit].statusFlags;
        SpriteObject helper = units[helperUnit];
        boolean helperHidden = (helper.statusFlags & 2) != 0;

        if (!helperHidden && helper.variant == 57 && (playerFlags & 0x4000) != 0)
        {
            units[weaponIconUnit].action = 33;
        }
        else if (!helperHidden && helper.variant == 56 && (playerFlags & 0x8000) != 0)
        {
            units[weaponIconUnit].action = 34;
        }
        else
        {
            units[weaponIconUnit].action = 30;
        }

        units[weaponIconUnit].setAnimation(units[weaponIconUnit].action, 0, false, 0);

        units[ammoIconUnit].statusFlags |= 2;

        if ((playerFlags & 0x3000) != 0)
        {
            if ((playerFlags & 0x1000) == 0)
            {
                units[ammoIconUnit].action = 32;
            }
            else
            {
                units[ammoIconUnit].action = 31;
                GameEngine.setHintDigit(playerFlags >> 16);
            }

            units[ammoIconUnit].setAnimation(units[ammoIconUnit].action, 0, false, 0);
            units[ammoIconUnit].statusFlags &= ~2;
        }
    }

    // Keeps the scope's target while the scope stays over it, otherwise looks for a class 2 unit under it.
    private static void updateScope()
    {
        SpriteObject helper = units[helperUnit];

        // The hit area is the shared paint margins of entry 0 around the target's pixel position.
        int left = unitBounds[2] >> 16;
        int top = unitBounds[2] & 0xffff;
        int right = unitBounds[3] >> 16;
        int bottom = unitBounds[3] & 0xffff;

        if (helper.targetUnit >= 0)
        {
            SpriteObject target = units[helper.targetUnit];

            if (helper.posX >= target.posX - left && helper.posX <= target.posX + right
                    && helper.posY >= target.posY - top && helper.posY <= target.posY + bottom)
            {
                SpriteObject marker = units[markerUnit];
                int oldLoop = marker.statusFlags & 8;

                // Marker bit 8 is set while the scope is within 4 pixels of the marker.
                // updatePlayer kills the target when the scope fires with the bit set, and each
                // change of the bit restarts the marker's animation.
                if (helper.posX >= marker.posX - 4 && helper.posX <= marker.posX + 4
                        && helper.posY >= marker.posY - 4 && helper.posY <= marker.posY + 4)
                {
                    marker.statusFlags |= 8;
                }
                else
                {
                    marker.statusFlags &= ~8;
                }

                if ((marker.statusFlags & 8) != oldLoop)
                {
                    setMarkerTarget(helper.targetUnit);
                }

                return;
            }
        }

        int i;
        SpriteObject candidate;

        // Otherwise the lowest-index living, visible class 2 unit under the scope becomes the
        // target; if there is none, the target is cleared.
        for (i = 0; i < units.length && ((candidate = units[i]).health <= 0
                || (candidate.statusFlags & 2) != 0
                || candidate.type != 2
                || helper.posX < candidate.posX - left
                || helper.posX > candidate.posX + right
                || helper.posY < candidate.posY - top
                || helper.posY > candidate.posY + bottom); i++)
        {
        }

        if (i < units.length)
        {
            helper.targetUnit = i;
            setMarkerTarget(i);
            return;
        }

        helper.targetUnit = -1;
        setMarkerTarget(-1);
    }

    /**
     * Counts class 1 units with health above 0, scanning every slot of the pool.
     */
    public static int countAllies()
    {
        int count = 0;

        for (int i = 0; i < units.length; i++)
        {
            SpriteObject unit;

            if ((unit = units[i]).type == 1 && unit.health > 0)
            {
                count++;
            }
        }

        return count;
    }
}
