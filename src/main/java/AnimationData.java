/*
 * Loads two tables of variable-length byte records, frames and parts, each found through a table
 * of running offsets, and reads them in selectFrame to pick each sprite's next state. load must
 * run first, because selectFrame reads only the static arrays that load fills. selectFrame takes
 * the frame record chosen from BattleWorld.animRecords, runs its optional wait timer, then checks
 * each part record the frame lists against a random chance and the sprite's collisionFlags. The
 * first part that passes either runs an event or writes a new target into aiState.
 */
import java.io.DataInputStream;

public final class AnimationData {

    public static short[] frameOffsets;
    public static short[] partOffsets;
    public static byte[] frameBytes;
    public static byte[] partBytes;

    public static void load(DataInputStream stream) {
        try {
            frameOffsets = readOffsets(stream);
            int frameCount = frameOffsets.length - 1;
            // The last running offset is the total length of all frame records, so the array holds
            // every record end to end.
            AnimationData.frameBytes = new byte[frameOffsets[frameCount]];

            partOffsets = readOffsets(stream);
            int partCount = partOffsets.length - 1;
            AnimationData.partBytes = new byte[partOffsets[partCount]];

            // pos runs across all frames; each inner while stops with pos equal to the next
            // frame's offset, so the next header lands at its own start.
            int pos = 0;
            for (int fi = 0; fi < frameCount; fi++) {
                int start = pos;
                // Header byte: bit 0x80 means four wait-bound bytes follow and bit 0x40 one more
                // byte; the rest of the record, up to the next offset, is part indices.
                AnimationData.frameBytes[pos] = stream.readByte();
                if ((AnimationData.frameBytes[start] & 0x80) != 0) {
                    for (int k = 0; k < 4; k++) {
                        AnimationData.frameBytes[++pos] = stream.readByte();
                    }
                }
                if ((AnimationData.frameBytes[start] & 0x40) != 0) {
                    AnimationData.frameBytes[++pos] = stream.readByte();
                }
                while (++pos < frameOffsets[fi + 1]) {
                    AnimationData.frameBytes[pos] = stream.readByte();
                }
            }

            int partPos = 0;
            for (int pi = 0; pi < partCount; pi++) {
                // Part header: bit 0x80 means a chance byte follows; the low 7 bits are the target
                // code.
                AnimationData.partBytes[partPos] = stream.readByte();
                if ((AnimationData.partBytes[partPos] & 0x80) != 0) {
                    AnimationData.partBytes[++partPos] = stream.readByte();
                }
                while (++partPos < partOffsets[pi + 1]) {
                    AnimationData.partBytes[partPos] = stream.readByte();
                }
            }
        } catch (Exception ex) {
        }
    }

    // Reads a count followed by byte deltas and returns the running offsets
    private static short[] readOffsets(DataInputStream stream) {
        short[] offsets = null;
        try {
            byte count;
            // Example: count 3 with deltas 4, 2, 5 gives offsets {0, 4, 6, 11}, where record i
            // spans offsets[i] up to offsets[i+1].
            offsets = new short[(count = stream.readByte()) + 1];
            for (int i = 1; i < count + 1; i++) {
                offsets[i] = (short) (offsets[i - 1] + stream.readByte());
            }
        } catch (Exception ex) {
        }
        return offsets;
    }

    public static boolean selectFrame(SpriteObject sprite, int delta) {
        boolean changed = false;
        // The low 16 bits of aiState hold the current path index; the high 16 bits keep the
        // previous one, as written further down.
        int pathIndex = sprite.aiState & 0xFFFF;
        // The path index selects the starting record per sprite, offset by recordIndex plus 10.
        byte record = BattleWorld.animRecords[sprite.recordIndex + 10 + pathIndex];

        int pos = frameOffsets[record];
        short end = frameOffsets[record + 1];

        // A negative header carries a random wait range of two 16-bit bounds
        byte header;
        if ((header = frameBytes[pos++]) < 0) {
            // The wait runs out on this step: bit 0 of collisionFlags is set only if the timer was
            // still positive, and a new wait is drawn in [lo, hi), e.g. lo 100 and hi 300 give 100
            // to 299.
            if (sprite.waitTime - delta <= 0) {
                if (sprite.waitTime > 0) {
                    sprite.collisionFlags |= 1;
                }
                int lo = frameBytes[pos++] << 8 | (frameBytes[pos++] & 0xFF);
                int hi = frameBytes[pos++] << 8 | (frameBytes[pos++] & 0xFF);
                sprite.waitTime = lo + (GameController.random.nextInt() & 0xFFFF) % (hi - lo);
            } else {
                // Still waiting: count down and step over the four bound bytes.
                sprite.waitTime -= delta;
                pos += 4;
            }
        }

        if ((header & 0x40) != 0) {
            pos++;
        }

        while (pos < end) {
            byte index = frameBytes[pos++];
            int partStart = partOffsets[index];
            short partEnd = partOffsets[index + 1];

            // The chance byte passes when it is at least a random 0..127, so a value of 63 passes
            // 64 times in 128 and 127 always passes.
            byte code = partBytes[partStart++];
            int cond = 1;
            if (code < 0) {
                byte value;
                cond = (value = partBytes[partStart++]) >= (GameController.random.nextInt() & 0x7F) ? 1 : 0;
            }

            // Each remaining byte is a condition: its low 7 bits name a collisionFlags bit, set
            // high bit means that bit must be clear, otherwise it must be set. A failed check
            // breaks early, leaving partStart below partEnd.
            for (; partStart < partEnd; partStart++) {
                byte bits;
                int mustBeClear = ((bits = partBytes[partStart]) & 0x80) != 0 ? 1 : 0;
                int mask = (1 << (bits & 0x7F)) & sprite.collisionFlags;
                if (mustBeClear != 0 && mask != 0 || mustBeClear == 0 && mask == 0) {
                    break;
                }
            }

            if (cond == 0 || partStart < partEnd) {
                continue;
            }

            int target;
            // Codes 65 and up run an event at (code - 65) * 8, e.g. 66 gives 8, and the scan goes
            // on to the next part; codes 0 to 63 become the new state.
            if ((target = code & 0x7F) >= 65) {
                EventTable.executeEvent((target - 65) * 8);
                continue;
            }

            // Code 64 returns to the target saved in the high half of aiState.
            if (target == 64) {
                target = sprite.aiState >> 16;
            }

            // The old path index moves to the high half, and waitTime 0 makes the next call draw a
            // fresh wait without setting bit 0.
            sprite.aiState = (pathIndex << 16) | target;
            sprite.waitTime = 0;
            changed = true;
            break;
        }

        // Bit 0 marks only the call in which a wait ended, so it is cleared before returning.
        sprite.collisionFlags &= ~1;
        return changed;
    }
}
