/*
 * Holds one sprite's state for game logic and draws it from ResourcePool data. setAnimation starts
 * a tween over the chosen animation's frame delays. render moves the Graphics to the sprite's
 * place relative to Camera, draws the current frame's parts with flips and palette swaps, then
 * draws an optional health bar. AnimationData.selectFrame reads and writes aiState, waitTime and
 * collisionFlags.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteObject {

    public int type;
    public int variant;
    public int wave;
    public int frameDelay;
    public int recordIndex;
    public int aiState;
    public int collisionFlags;
    public int waitTime;
    public int lifeTime;
    public int posX;
    public int posY;
    public int speedX;
    public int speedY;
    public int accelX;
    public int accelY;
    public int hitPoints;
    public int maxHitPoints;
    public int targetX;
    public int targetY;
    public int offsetX = 0;
    public int offsetY = 0;
    public int action;
    public int facing;
    public int targetUnit;
    public int stepX;
    public int stepY;
    public int boundsIndex;
    public int navNode;
    public int contact;
    public int orderSlot;
    public int boundTop;
    public int boundRight;
    public int statusFlags;
    public int animTimer;
    public int health = 256;
    public int subType;
    public int spriteId;
    public int flipFlags;
    public int animIndex;
    public int[][] frameData;
    public Graphics graphics;
    /**
     * One reused entry of {part id, x offset, y offset} for the part being drawn.
     */
    public short[][] vertexBuffer = new short[1][3];

    public SpriteObject() {
        animIndex = -1;
    }

    public final void setAnimation(int anim, int flip, boolean loop, int tweenArg) {
        animIndex = anim;
        // With -1, frameData and flipFlags keep their old values, but drawFrame returns without
        // drawing.
        if (anim != -1) {
            frameData = Tween.setup(
                Tween.newState(),
                ResourcePool.subDelays[subType][animIndex],
                1, 1, loop, tweenArg
            );
            flipFlags = flip;
        }
    }

    public final void render(Graphics g) {
        int drawX = posX - Camera.currentX + offsetX;
        int drawY = posY - Camera.currentY + offsetY;
        // The graphics field is set only while drawFrame runs, and coordinates inside it are
        // relative to the sprite's screen point.
        graphics = g;
        graphics.translate(drawX, drawY);
        drawFrame();
        graphics.translate(-drawX, -drawY);
        graphics = null;

        // Health bar above the sprite, filled in proportion to health
        if ((statusFlags & 4) != 0) {
            // The bar is 30/256 of the screen width and 8/256 of its height, e.g. 28 x 10 on 240 x
            // 320, centred 42 pixels above the sprite point.
            int barWidth = GameController.screenWidth * 30 >> 8;
            int barHeight = GameController.screenHeight * 8 >> 8;

            // Dark red background first, then the green fill on top.
            g.setColor(5242880);
            g.fillRect(drawX - (barWidth >> 1), drawY - (barHeight >> 1) - 42, barWidth, barHeight);

            g.setColor(49152);
            // Inner bar is inset one pixel per side; with health 256 it fills the full width minus
            // 2, with health 128 about half.
            g.fillRect(
                drawX - (barWidth >> 1) + 1,
                drawY - (barHeight >> 1) - 42 + 1,
                (barWidth * health >> 8) - 2,
                barHeight - 2
            );
        }
    }

    private void drawFrame() {
        if (animIndex == -1) {
            return;
        }

        // Entry [0][8] of the tween state selects the frame within the animation, which maps to a
        // frame index for this subType.
        short frameIdx = ResourcePool.subIndices[subType][animIndex][frameData[0][8]];
        short[] partIds = ResourcePool.partSrcIndex[subType][frameIdx];

        short[] swapParts = null;
        short[] swapXs = null;
        short[] swapYs = null;
        byte palette;
        if ((palette = ResourcePool.paletteIndices[subType][spriteId]) != -1) {
            swapParts = ResourcePool.paletteParts[palette];
            swapXs = ResourcePool.paletteOffsetX[palette];
            swapYs = ResourcePool.paletteOffsetY[palette];
        }

        short[] offsetXs = ResourcePool.partSrcX[subType][frameIdx];
        short[] offsetYs = ResourcePool.partSrcY[subType][frameIdx];

        // Parts are drawn from last to first, so the first listed part ends up on top.
        for (int i = ResourcePool.partCounts[subType][frameIdx] - 1; i >= 0; i--) {
            short partId = partIds[i];
            setVertex(vertexBuffer[0], partId, (short) 0, (short) 0);

            // Palette entry replaces the part and its offset when present
            int row;
            // The palette's keys must be sorted ascending for binarySearch to find a part.
            if (palette != -1 && (row = binarySearch(ResourcePool.paletteKeys[palette], partId)) != -1) {
                setVertex(vertexBuffer[0], swapParts[row], swapXs[row], swapYs[row]);
            }

            short baseX = offsetXs[i];
            short baseY = offsetYs[i];

            for (int vi = 0; vi < vertexBuffer.length; vi++) {
                short[] vertex;
                short vertexId = (vertex = vertexBuffer[vi])[0];
                int px = baseX + vertex[1];
                int py = baseY + vertex[2];

                short w = ResourcePool.spriteWidths[vertexId];
                short h = ResourcePool.spriteHeights[vertexId];

                int flags;
                // Flag 2 mirrors horizontally around the origin, e.g. px 3 with w 10 becomes -12;
                // flag 1 does the same vertically, and flag 4 swaps the axes.
                if (((flags = flipFlags) & 2) != 0) {
                    px = 1 - (px + w);
                }
                if ((flags & 1) != 0) {
                    py = 1 - (py + h);
                }
                if ((flags & 4) != 0) {
                    int tmp = px;
                    px = py;
                    py = tmp;
                }

                if (vertexId < 573) {
                    int paintFlags;
                    byte partFlag;
                    Drawable drawable = ResourcePool.sprites[vertexId];
                    // The part's own flags are XOR-ed with the sprite's; when partFlag >> 2 is 1,
                    // the sprite's horizontal (2) and vertical (1) bits trade places, and with
                    // partFlag 0 to 3 they stay put.
                    paintFlags = (partFlag = ResourcePool.spriteFlags[vertexId])
                        ^ (flags & 4 | flags << (partFlag >> 2) & 2 | flags >> (partFlag >> 2) & 1);
                    FlagPainter.paintWithFlags(graphics, drawable, px, py, paintFlags);
                }
            }
        }
    }

    private static void setVertex(short[] vertex, short first, short second, short third) {
        vertex[0] = first;
        vertex[1] = second;
        vertex[2] = third;
    }

    /**
     * Standard binary search over a sorted array, returning the matching index or -1 when the
     * value is absent.
     */
    private static int binarySearch(short[] values, int target) {
        int high = values.length - 1;
        int low = 0;

        while (low <= high) {
            int mid = low + high >> 1;
            short value;
            if ((value = values[mid]) == target) {
                return mid;
            }
            if (target < value) {
                high = mid - 1;
            } else if (target > value) {
                low = mid + 1;
            }
        }
        return -1;
    }
}
