/*
 * Holds a level's trigger events as a flat short array, eight shorts per record, and runs them.
 * load fills the table from a stream. activateInArea and markMatching arm records by setting bit
 * 0x8000 of the first short. Each frame, tickTimers counts down each armed record's delay by the
 * frame advance and calls executeEvent when the delay runs out. executeEvent then applies the
 * record's op to BattleWorld or GameEngine. A delay of -1 marks a record as done, and nothing here
 * sets the delay again except load.
 */
import java.io.DataInputStream;

public final class EventTable
{
    public static void load(DataInputStream io)
    {
	try {
	    // Record count; any read error, including a stream that ends early, stops loading silently
	    // through the empty catch below.
	    int count = io.readByte();
	    // Slots per record: [0] op in the low byte, trigger mask in the high byte, armed bit
	    // 0x8000; [1] value low byte, target group high byte; [2] delay; [3] parameter; [4..7]
	    // area corners in pixels.
	    records = new short[count * 8];

	    // Each record takes 13 stream bytes in the order read below, which is not the slot order.
	    for (int i = 0; i < records.length; i += 8) {
		records[i + 0] = io.readByte();
		records[i + 1] = (short) io.readUnsignedByte();
		records[i + 0] |= io.readByte() << 8;//trigger mask
		records[i + 2] = io.readShort();//count
		records[i + 3] = (short) io.readUnsignedByte();
		records[i + 3] |= io.readByte() << 8;//op_param_hi
		// Position and size are stored in tiles and turned into pixels; the far corner is start
		// plus size, e.g. x 3 and width 2 with a tile size of 16 give 48 to 80.
		records[i + 4] = (short)(io.readUnsignedShort() * Camera.tileSize);
		records[i + 5] = (short)(io.readUnsignedShort() * Camera.tileSize);
		records[i + 6] = (short)(records[i + 4] + io.readUnsignedByte() * Camera.tileSize);
		records[i + 7] = (short)(records[i + 5] + io.readUnsignedByte() * Camera.tileSize);
	    }

	    // Second table, one byte per entry; GameEngine.loadStep adds each byte to a resource id to
	    // load the event texts.
	    count = io.readByte();
	    payloads = new byte[count];

	    for (int i = 0; i < payloads.length; i++)
		payloads[i] = io.readByte();

	    // No record selected by op 12 and no progress dialog shown yet for the new level.
	    selectedIndex = lastProgress = -1;

	}
	catch (Exception e) {
	}
    }

    /**
     * Arms every event whose trigger mask shares a bit with triggerBits and whose area overlaps the
     * given rectangle; the edges are inclusive.
     */
    public static void activateInArea(int triggerBits, int stat_index, int x1, int y1, int x2, int y2)
    {
	int t;

	// The corners may come in either order; after the swaps x1,y1 is the minimum, which the
	// overlap test below depends on.
	if (x1 > x2) {
	    t = x1;
	    x1 = x2;
	    x2 = t;
	}

	if (y1 > y2) {
	    t = y1;
	    y1 = y2;
	    y2 = t;
	}

	// Trigger bit 1, which GameEngine.startLevel uses, also clears the selection made by op 12.
	if (triggerBits == 1)
	    selectedIndex = -1;

	// The trigger bits are shifted into the mask byte, e.g. 1 becomes 0x100.
	int mask = triggerBits << 8;

	for (int i = 0; i < records.length; i += 8) {
	    // A record is skipped only when the two rectangles are apart on some axis, so a point
	    // rectangle at (x,y) matches every area that contains it.
	    if (((records[i + 0] & mask) != 0) && (x2 >= records[i + 4]) && (x1 <= records[i + 6])
		    && (y2 >= records[i + 5]) && (y1 <= records[i + 7])) {
		records[i + 0] |= 0x8000;
		// The high byte of slot 1 keeps stat_index; executeEvent uses it as the target group when
		// the value byte is 0xff.
		records[i + 1] = (short) ((stat_index << 8) | (records[i + 1] & 0xff));
	    }
	}
    }

    /**
     * Arms every record whose op byte equals op and whose value byte equals value, where a
     * negative argument matches anything. It clears the stored target group and returns whether
     * any record was armed. Called from inside tickTimers, it can arm records further on that then
     * fire in the same pass.
     */
    public static boolean markMatching(int op, int value)
    {
	boolean matched = false;

	for (int i = 0; i < records.length; i += 8) {
	    if (((op < 0) || (op == (records[i + 0] & 0xff)))
		    && ((value < 0) || (value == (records[i + 1] & 0xff)))) {
		records[i + 0] |= 0x8000;
		records[i + 1] = (short) (records[i + 1] & 0xff);
		matched = true;
	    }
	}

	return matched;
    }

    /**
     * Only armed records with a delay of 0 or more count down. Example: a delay of 30 with dt 20
     * leaves 10, and the next dt of 20 fires it since 10 <= 20; a delay of 0 fires on the first
     * call, even tickTimers(0).
     */
    public static void tickTimers(int dt)
    {
	for (int i = 0; i < records.length; i += 8) {
	    if (((records[i + 0] & 0x8000) != 0) && (records[i + 2] /* count */ >= 0)) {
		if (records[i + 2] /* count */<= dt) {
		    executeEvent(i);
		} else {
		    records[i + 2] -= dt;
		}
	    }
	}
    }

    /**
     * Decodes the record starting at index and runs its op. Unless the op clears markDone, the
     * delay becomes -1 so tickTimers skips the record from then on. The high bytes of the value
     * and parameter are sign-extended; the low bytes are not.
     */
    public static void executeEvent(int index)
    {
	int op = records[index + 0] & 0xff;
	int op_value = records[index + 1] & 0xff;
	int op_value_hi = records[index + 1] >> 8;

	// 0xff in the low byte means the target comes from the high byte
	int op_target = (op_value == 0xff) ? op_value_hi : op_value;

	short op_param_raw = records[index + 3];//op_param16

	int op_param_low = op_param_raw & 0xff;//根据参数不同变化
	int op_param_hi = op_param_raw >> 8;

	boolean markDone = true;

	switch (op) {
	case 0:
	    BattleWorld.spawnWave(op_value);
	    break;

	case 1:
	    for (int i = 0; i < BattleWorld.units.length; i++)
		if (op_target == BattleWorld.units[i].wave)
		    BattleWorld.removeUnit(i);

	    break;

	case 2:
	case 3:
	    GameEngine.showDialog(op, op_param_low, op_param_hi);
	    break;

	case 4:
	    GameEngine.showMessage(op_param_low);
	    break;

	case 6:
	    for (int i = 0; (i = BattleWorld.findUnit(op_target, i)) >= 0; i++) {
		BattleWorld.units[i].health = 0;
	    }
	    break;

	case 7:
	    for (int i = 0; (i = BattleWorld.findUnit(op_target, i)) >= 0; i++) {
		BattleWorld.units[i].aiState = op_param_low;
	    }
	    break;

	case 8:
	    for (int i = 0; (i = BattleWorld.findUnit(op_target, i)) >= 0; i++) {
		BattleWorld.units[i].animTimer = op_param_low;
	    }
	    break;

	case 10:
	    BattleWorld.startWave(op_param_hi, op_param_low);
	    break;

	case 11: {
		// The low parameter selects a status bit from 0x1000 upward, e.g. 2 gives 0x4000; bits
		// 0x1000 and 0x2000 also replace the upper 16 bits of statusFlags with the high parameter
		// or with 1.
		int status = 0x1000 * (1 << op_param_low);
		for (int i = 0; (i = BattleWorld.findUnit(op_target, i)) >= 0; i++) {
		    SpriteObject u = BattleWorld.units[i];
		    u.statusFlags |= status;
		    if(status == 0x1000)
			u.statusFlags = (u.statusFlags & 0xffff) | (op_param_hi << 16);
		    else if(status == 0x2000)
			u.statusFlags = (u.statusFlags & 0xffff) | (1 << 16);
		    // HUD icons are refreshed only when the player unit was changed.
		    if (i == BattleWorld.playerUnit)
			BattleWorld.updateHudIcons();
		}
	    }
	    break;
	case 12:
	    // Remembers this record and disarms it without marking it done, so re-arming lets it run
	    // again.
	    selectedIndex = index;
	    records[index + 0] &= ~0x8000;
	    markDone = false;
	    break;

	case 13:
	    // Minutes come from the low parameter, capped at 599000 ms so the single minute digit
	    // shows at most 9:59; e.g. 3 gives 180000.
	    if(op_param_low >= 10)
		GameEngine.initTimer(599000);
	    else
		GameEngine.initTimer(op_param_low * 60 * 1000);
	    break;

	case 14:
	    GameEngine.setFailWave(op_value);
	    break;

	case 15:
	    GameEngine.setupProgress(op_value, op_param_low, op_param_hi);
	    break;

	case 16:
	    // Show the progress dialog whenever the done count changes; the event stays armed
	    if(GameEngine.doneItems != GameEngine.totalItems) {
		if(lastProgress != GameEngine.doneItems){
		    GameEngine.showDialog(2, op_param_low, op_param_hi);
		    lastProgress = GameEngine.doneItems;
		}
	    }else
		markMatching(17, -1);// activate the completion events
	    // Disarmed but not done, so it checks the count again each time it is re-armed.
	    records[index + 0] &= ~0x8000;
	    markDone = false;
	    break;

	case 17:
	    GameEngine.showDialog(2, op_param_low, op_param_hi);
	    GameEngine.levelComplete = true;
	    break;

	case 18:
	    // An inclusive range of waves; nothing spawns when op_value is greater than the low
	    // parameter.
	    for (int i = op_value; i <= op_param_low; i++) {
		BattleWorld.spawnWave(i);
	    }
	    break;

	case 19:
	    for (int i = op_value; i <= op_param_low; i++) {
		BattleWorld.spawnWave(i);

		for (int j = 0; (j = BattleWorld.findUnit(i, j)) >= 0; j++) {
		    SpriteObject u;
		    // Type 3 units are spawned but keep their facing.
		    if ((u = BattleWorld.units[j]).type == 3)
			continue;
		    u.facing = op_param_hi;
		    u.setAnimation(u.action + u.facing, 0, (u.statusFlags & 8) != 0, 0);
		}
	    }
	    break;

	case 20:
	    GameEngine.curtainDir = 1;
	    break;

	case 21:
	    GameEngine.curtainDir = 2;
	    break;

	case 22:
	    int new_target;

	    // Takes the first unit of group op_param_low, skipping type 3 units when op_param_hi is
	    // nonzero; when none is found, new_target keeps findUnit's negative result.
	    for (new_target = 0; (new_target = BattleWorld.findUnit(op_param_low, new_target)) >= 0 && (op_param_hi != 0)
		    && BattleWorld.units[new_target].type == 3; new_target++)
		;

	    for (int i = 0; (i = BattleWorld.findUnit(op_target, i)) >= 0; i++)
		if ((op_param_hi == 0) || (BattleWorld.units[i].type != 3)) {
		    BattleWorld.units[i].targetUnit = new_target;
		}

	    break;

	case 23:
	    int idx;
	    if (((idx = BattleWorld.findUnit(op_target, 0)) >= 0))
		BattleWorld.setCameraFocus(idx, 0);
	    break;

	case 24:
	case 25:
	    boolean res = true;

	    // 24 passes only when every unit of the group has health 0 or less; 25 passes when every
	    // live one is type 3.
	    for (int i = 0; (i = BattleWorld.findUnit(op_value, i)) >= 0; i++) {
		SpriteObject u;
		if ((u = BattleWorld.units[i]).health <= 0)
		    continue;
		if ((op == 24) || (u.type != 3))
		    res = false;
	    }

	    // The high parameter is sign-extended, so a negative one matches records of any op.
	    if (res)
		markMatching(op_param_hi, op_param_low);
	    else {
		// Disarmed with the delay kept, so the check runs again whenever something re-arms it.
		records[index + 0] &= ~0x8000;
		markDone = false;
	    }
	    break;
	case 26:
	    for (int i = op_value; i <= op_param_low; i++) {
		BattleWorld.spawnWave(i);

		for (int j = 0; (j = BattleWorld.findUnit(i, j)) >= 0; j++) {
		    SpriteObject u = BattleWorld.units[j];
		    // Unlike op 19, bit 0x800 is also set on type 3 units before they are skipped.
		    u.statusFlags |= 0x800;
		    if (u.type == 3)
			continue;
		    u.facing = op_param_hi;
		    u.setAnimation(u.action + u.facing, 0, (u.statusFlags & 8) != 0, 0);
		}
	    }
	}

	if (markDone)
	    records[index + 2] = -1;
    }

    /**
     * The doneItems value op 16 last showed a dialog for; -1 makes the first count show.
     */
    public static int lastProgress;
    /**
     * Record index remembered by op 12, or -1.
     */
    public static int selectedIndex;

    public static short[] records;
    public static byte[] payloads;
}
