/*
 * Keeps up to 20 menu pages in parallel static arrays indexed by slot, with each slot found by a
 * numeric page id. definePage wraps item and header text into line layouts, works out each item's
 * vertical offset and packs the geometry into a 16-entry parameter array; defineAllPages builds
 * the set of pages for the current scene mode and can be run again to rebuild them. Each update
 * enters any pending page, then updatePage reads the key flags to move the selection or the
 * scroll, and acts on a chosen entry by pushing, popping or scheduling pages or by switching scene
 * mode. Back navigation uses a small stack of slot indexes. List pages 9 and 18 drive companion
 * detail pages 10 and 19, which are rebuilt when the selection changes and are updated and painted
 * right after the list page.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {
    /**
     * Number of slots in use. Only slots 0 to pageCount-1 of the arrays below are valid, and the
     * arrays have room for 20 distinct ids.
     */
    public static int pageCount;
    /**
     * Page id held in each slot. findPageIndex scans this array, and definePage appends to it when
     * it meets a new id.
     */
    public static int[] pageIds = new int[20];
    /**
     * Item texts per slot. A null entry is a hidden item: it takes no height, and selection
     * movement always steps over it.
     */
    public static byte[][][] pageItems = new byte[20][][];
    public static byte[][] pageHeaders = new byte[20][];
    public static short[][] pageParams = new short[20][];
    /**
     * Wrapped layout of each item as returned by BitmapFont.wrapText. The code reads it as two
     * shorts per line, with the odd entries holding line widths, so the last entry is the width of
     * the last line.
     */
    public static short[][][] itemLayouts = new short[20][][];
    public static short[][] pageHeaderLayouts = new short[20][];
    /**
     * Per slot, items.length+1 top offsets in pixels. Item i spans from offsets[i] to
     * offsets[i+1]-spacing, and the last entry is the total content height.
     */
    public static short[][] pageItemOffsets = new short[20][];
    public static byte[] leftMarker;
    public static byte[] rightMarker;
    /**
     * Measured in the font of the most recent type-0 definePage call and shared by all pages;
     * paintPage uses these widths to place the markers.
     */
    public static int leftMarkerWidth;
    public static int rightMarkerWidth;
    /**
     * Time since keyJustPressed last accepted a key, in the same units as update's delta.
     */
    public static int keyRepeatTimer;
    public static byte[][] optionLabels;
    public static byte[][] timeLabels;
    public static byte[][] resultLabels;
    /**
     * Slot indexes saved by pushPageAndSelect and restored by popPage, with stackTop as the count;
     * it holds up to 10 saved pages.
     */
    public static int[] savedStack = new int[10];
    public static int stackTop;
    /**
     * Time since the current page was entered or restored. Page 11 treats 5000 as an automatic
     * selection.
     */
    public static int elapsedTime;
    /**
     * Slot that update and paint work on, or -1 when no page is current.
     */
    public static int currentPage;
    /**
     * Slot to enter at the start of the next update, or -1. Deferring the switch lets the current
     * handler finish on the old page.
     */
    public static int pendingPage;
    public static Image[] scrollArrows = new Image[2];
    /**
     * Cycles from 0 to 30, one step per update. paintPage hides main-menu item 3 while it is below
     * 7, which gives 7 hidden updates out of every 31.
     */
    private static int frameCounter = 0;

    public static int findPageIndex(int id) {
        // Linear scan over the used slots. Returns -1 when the id was never defined, and callers
        // pass that straight on as a slot.
        for (int index = 0; index < pageCount; ++index) {
            if (pageIds[index] == id) {
                return index;
            }
        }

        return -1;
    }

    public static void openPage(int id) {
        // Empties the back stack, so popping from the opened page leaves no page current. The page
        // becomes current only when update next runs.
        stackTop = 0;
        currentPage = -1;
        pendingPage = findPageIndex(id);
    }

    public static void setPendingPage(int id) {
        // Schedules the page without saving the current one, so going back from it returns to
        // whatever was saved earlier.
        pendingPage = findPageIndex(id);
    }

    private static void pushPageAndSelect(int id) {
        // Saves the current slot before scheduling the new page, so popPage can come back to it.
        savedStack[stackTop++] = currentPage;
        setPendingPage(id);
    }

    private static void popPage() {
        // Unlike a forward move, this restores the slot at once and skips enterPage, so the
        // restored page keeps its selection and scroll.
        elapsedTime = 0;
        if (stackTop == 0) {
            currentPage = -1;
        } else {
            currentPage = savedStack[--stackTop];
        }

        if (currentPage != -1) {
            // Page 21 always restarts from its first item. Any other page is reset only when its
            // saved selection now points at a null item, for example after defineAllPages rebuilt
            // the main menu with that entry removed.
            short selected = pageParams[currentPage][12];
            if (pageIds[currentPage] == 21 || pageItems[currentPage].length > selected && pageItems[currentPage][selected] == null) {
                resetPageItemIndex(currentPage);
            }
        }

        updateSoftKeys();
    }

    public static void loadCursorImages(int upImageId, int downImageId) {
        // Must run before any type-0 page is defined, since definePage measures the markers, and
        // before any page overflows, since definePage reads the arrow height.
        byte[] upBytes = ResourceReader.readBytes(upImageId);
        scrollArrows[0] = Image.createImage(upBytes, 0, upBytes.length);
        byte[] downBytes = ResourceReader.readBytes(downImageId);
        scrollArrows[1] = Image.createImage(downBytes, 0, downBytes.length);
        leftMarker = ResourceReader.readBytes(570360332);
        rightMarker = ResourceReader.readBytes(570360333);
    }

    public static void definePage(int id, int type, int frameStyle, byte[][] items, int font, int spacing, byte[] header, int headerFont, int headerSpacing, int x, int y, int width, int height, int firstItem) {
        int index;
        // An id that already exists reuses its slot, so redefining a page replaces its contents in
        // place.
        if ((index = findPageIndex(id)) == -1) {
            index = pageCount++;
            pageIds[index] = id;
        }

        pageItems[index] = items;
        short[][] layouts = new short[items.length][];
        short[] offsets = new short[items.length + 1];
        short[] headerLayout = null;
        int headerHeight = 0;
        // Cleared first so that a redefinition without a header draws none.
        pageHeaders[index] = null;
        if (header != null) {
            pageHeaders[index] = header;
            byte headerLineHeight = BitmapFont.heights[headerFont];
            // A negative headerSpacing means one header line height.
            if (headerSpacing < 0) {
                headerSpacing = headerLineHeight;
            }

            // Header height is the number of wrapped lines times the line height plus the spacing.
            // For example, 2 lines of 10 pixels with spacing 8 give 28.
            headerHeight = (headerLayout = BitmapFont.wrapText(header, headerFont, width)).length / 2 * headerLineHeight + headerSpacing;
        }

        byte lineHeight = BitmapFont.heights[font];
        if (spacing < 0) {
            // A negative spacing means half a line height, for example 5 for a 10-pixel font.
            spacing = lineHeight / 2;
        }

        int markerWidth = 0;
        if (type == 1) {
            // Type 1 reserves one line height on each side for the triangles. Type 0 reserves room
            // for the left and right markers.
            markerWidth = lineHeight * 2;
        } else if (type == 0) {
            leftMarkerWidth = BitmapFont.measureText(leftMarker, 0, leftMarker.length, font);
            rightMarkerWidth = BitmapFont.measureText(rightMarker, 0, rightMarker.length, font);
            // Twice the sum of both marker widths, which matches paintPage: the text is moved
            // right by twice the left width, and the right marker is drawn one right width past
            // the line.
            markerWidth = (leftMarkerWidth + rightMarkerWidth) * 2;
        }

        // Items wrap in what is left after the reserved marker room.
        int textWidth = width - markerWidth;
        int totalHeight = 0;
        int maxLineWidth = 0;
        int maxItemHeight = 0;

        // Builds the running offsets. With 10-pixel lines and spacing 5, items of 2 lines, null
        // and 1 line give offsets 0, 25, 25, 40. An item that wraps to nothing gets an offset but
        // adds no height.
        for (int item = 0; item < items.length; ++item) {
            if (items[item] != null) {
                layouts[item] = BitmapFont.wrapText(items[item], font, textWidth);
                offsets[item] = (short) totalHeight;
                if (layouts[item].length > 0) {
                    int lines;
                    int itemHeight = (lines = layouts[item].length / 2) * lineHeight;
                    totalHeight += itemHeight + spacing;

                    for (int line = 0; line < lines; ++line) {
                        // Widest line plus marker room. paintPage uses it to centre a type-0 block
                        // horizontally.
                        maxLineWidth = Math.max(maxLineWidth, layouts[item][line * 2 + 1] + markerWidth);
                    }

                    maxItemHeight = Math.max(maxItemHeight, itemHeight);
                }
            } else {
                offsets[item] = (short) totalHeight;
            }
        }

        offsets[items.length] = (short) totalHeight;
        int arrowSpace = 0;
        int contentHeight;
        // Content that does not fit reserves two up-arrow heights as arrow space. For types 2 and
        // above, the height is trimmed so the text area holds whole lines: height 200, arrow space
        // 16, header 30 and font 12 give 200-32-30=138, 138%12=6, so height becomes 194.
        if ((contentHeight = totalHeight + headerHeight) > height && type != 1) {
            arrowSpace = scrollArrows[0].getHeight() * 2;
            if (type >= 2) {
                height -= (height - arrowSpace * 2 - headerHeight) % BitmapFont.heights[font];
            }
        } else if (type != 4) {
            y += (height - contentHeight) / 2;
            height = contentHeight;
        }

        itemLayouts[index] = layouts;
        pageHeaderLayouts[index] = headerLayout;
        pageItemOffsets[index] = offsets;
        // type, frame, x, y, width, height, spacing, font, scroll, header height,
        // header font, first item, selection, arrow space, widest line, tallest item
        short[] params = new short[16];
        params[0] = (short) type;
        params[1] = (short) frameStyle;
        params[2] = (short) x;
        params[3] = (short) y;
        params[4] = (short) width;
        params[5] = (short) height;
        params[6] = (short) spacing;
        params[7] = (short) font;
        // Scroll starts at the top. The selection in entry 12 stays 0 until resetPageItemIndex or
        // a caller sets it.
        params[8] = 0;
        params[9] = (short) headerHeight;
        params[10] = (short) headerFont;
        params[11] = (short) firstItem;
        params[13] = (short) arrowSpace;
        params[14] = (short) maxLineWidth;
        params[15] = (short) maxItemHeight;
        pageParams[index] = params;
    }

    private static void resetProgress() {
        // Resets the unlocked level to 1 and the current level to 0, then saves the settings.
        RecordTable.level = 1;
        GameData.level = 0;
        GameController.saveSettings();
    }

    private static void defineMenuPage(int id, int type, byte[][] items, byte[] header, int firstItem) {
        // Mode 5 uses a framed box that sits higher, is inset by 10 on each side and leaves the
        // arrow height free at the bottom. Otherwise the page runs down to the screen bottom.
        int frameStyle = 0;
        int top = 42;
        int margin = 0;
        int bottomSpace = 0;
        if (SceneManager.mode == 5) {
            frameStyle = 1;
            top = 18;
            margin = 10;
            bottomSpace = KeyInput.getArrowHeight();
        }

        // Font 0 with spacing -1 and header spacing -1, so both spacings fall back to their
        // defaults.
        definePage(id, type, frameStyle, items, 0, -1, header, 0, -1, margin + 8, top, GameController.screenWidth - 16 - margin * 2, GameController.screenHeight - top - bottomSpace, firstItem);
        if (type == 1) {
            // This must run after definePage and before defineDetailPage, because the detail
            // page's top is computed from this y.
            pageParams[findPageIndex(id)][3] = 42;
            defineDetailPage(id, firstItem);
        }

    }

    private static void defineSingleItemPage(int id, byte[] text, byte[] header) {
        // A one-item type-2 page: a scrollable text block with a fixed header gap of 8 and room
        // for the arrows at the bottom in every mode.
        int frameStyle = 0;
        int top = 42;
        int margin = 0;
        if (SceneManager.mode == 5) {
            frameStyle = 1;
            top = 18;
            margin = 10;
        }

        int bottomSpace = KeyInput.getArrowHeight();
        definePage(id, 2, frameStyle, new byte[][] {
            text
        }, 0, -1, header, 0, 8, margin + 8, top, GameController.screenWidth - 16 - margin * 2, GameController.screenHeight - top - bottomSpace, 0);
    }

    private static void defineOptionsPage(int selected) {
        byte[][] items;
        (items = new byte[3][])[0] = SoundManager.soundEnabled ? optionLabels[0] : optionLabels[1];
        if (!GameController.noVibration) {
            items[1] = SoundManager.vibrationEnabled ? optionLabels[2] : optionLabels[3];
        }

        if (SceneManager.mode == 4 && GameController.demoMode <= 0) {
            items[2] = optionLabels[4];
        }

        defineMenuPage(4, 0, items, optionLabels[6], 0);
        // Written after definePage, which always leaves the selection at 0, so a rebuild after a
        // toggle keeps the cursor on the toggled entry.
        pageParams[findPageIndex(4)][12] = (short) selected;
    }

    public static void showTimeMessage(int score, int seconds) {
        // Fills minutes, tens of seconds, units of seconds and score. For example, 125 seconds
        // gives 2, 0 and 5.
        defineSingleItemPage(24, BitmapFont.expandTemplate(timeLabels[0], new byte[][] {
            BitmapFont.encodeString(Integer.toString(seconds / 60)),
            BitmapFont.encodeString(Integer.toString(seconds % 60 / 10)),
            BitmapFont.encodeString(Integer.toString(seconds % 10)),
            BitmapFont.encodeString(Integer.toString(score))
        }), null);
    }

    // Builds the detail page shown below a list page for its selected entry.
    private static void defineDetailPage(int id, int item) {
        // Only ids 9 and 18 have detail pages. Any other id does nothing, which is why enterPage
        // can call this for every page.
        int detailId = -1;
        byte[] text = null;
        switch (id) {
            case 9:
                detailId = 10;
                // Result labels 0 and 1 are the time template and the no-record text, so the
                // per-entry texts start at index 2.
                text = resultLabels[item + 2];
                break;
            case 18: {
                detailId = 19;
                int time;
                // A best time of -1 marks an entry with no record.
                if ((time = RecordTable.bestTimes[item]) == -1) {
                    text = resultLabels[1];
                    break;
                }

                text = BitmapFont.expandTemplate(resultLabels[0], new byte[][] {
                    BitmapFont.encodeString(Integer.toString(time / 60)),
                    BitmapFont.encodeString(Integer.toString(time % 60 / 10)),
                    BitmapFont.encodeString(Integer.toString(time % 10)),
                    BitmapFont.encodeString(Integer.toString(RecordTable.bestScores[item]))
                });
                break;
            }
            default:
                break;
        }

        if (detailId != -1) {
            int index = findPageIndex(id);
            // Places the detail page below the list page: its y, plus the header height, plus the
            // tallest item, plus one font-0 line.
            int top = pageParams[index][3] + pageParams[index][9] + pageParams[index][15] + BitmapFont.heights[0];
            // Type 4 keeps the full box down to the screen bottom instead of being centred, and it
            // scrolls with the list page's keys.
            definePage(detailId, 4, 0, new byte[][] {
                text
            }, 0, -1, null, 0, 8, 8, top, GameController.screenWidth - 16, GameController.screenHeight - top, 0);
        }
    }

    public static void defineLoadingPage() {
        // Builds a page only when the next mode is 5. That page is the full-screen type-3 page
        // with id 0.
        switch (SceneManager.nextMode) {
            case 5: {
                byte[][] templates;
                // The template is picked by difficulty and filled with the stage number level/5+1,
                // so level 7 gives stage 2, along with the text resource for that stage.
                byte[] text = BitmapFont.expandTemplate((templates = BitmapFont.readResourceRange(570360335, 570360337))[GameData.difficulty()], new byte[][] {
                    BitmapFont.encodeString(Integer.toString(GameData.level / 5 + 1)),
                    ResourceReader.readBytes(570360356 + GameData.level / 5)
                });
                definePage(0, 3, 0, new byte[][] {
                    text
                }, 0, -1, null, 0, 8, 8, 0, GameController.screenWidth - 16, GameController.screenHeight, 0);
                break;
            }
            default:
                break;
        }
    }

    public static void defineAllPages() {
        // Option labels are read first, because the options, main and pause pages all reuse them.
        optionLabels = BitmapFont.readResourceRange(570360338, 570360344);
        defineOptionsPage(0);
        byte[][] helpItems;
        (helpItems = new byte[3][])[0] = ResourceReader.readBytes(570360345);
        helpItems[1] = ResourceReader.readBytes(570360346);
        helpItems[2] = ResourceReader.readBytes(570360347);
        byte[] helpHeader = ResourceReader.readBytes(570360348);
        defineMenuPage(6, 0, helpItems, helpHeader, 0);
        defineSingleItemPage(13, ResourceReader.readBytes(570360349), helpItems[0]);
        defineSingleItemPage(14, ResourceReader.readBytes(570360350), helpItems[1]);
        defineSingleItemPage(15, ResourceReader.readBytes(570360351), helpItems[2]);
        byte[] mainHeader;
        if (GameController.demoMode > 0) {
            mainHeader = ResourceReader.readBytes(570360485);
        } else {
            mainHeader = ResourceReader.readBytes(570360352);
        }

        // Mode 4 builds the main menu and its sub-pages. Main-menu item positions match the cases
        // of updatePage's page 3 handler, and any item left null is hidden.
        if (SceneManager.mode == 4) {
            resultLabels = BitmapFont.readResourceRange(570360354, 570360364);
            byte[][] mainItems = new byte[10][];
            if (GameController.demoMode == 0) {
                // Continue and level select appear only once more than the first level is
                // unlocked.
                mainItems[1] = RecordTable.level > 1 ? ResourceReader.readBytes(570360365) : null;
                mainItems[2] = ResourceReader.readBytes(570360366);
            } else {
                if (GameController.demoMode == 2) {
                    mainItems[0] = ResourceReader.readBytes(570360487);
                }

                mainItems[2] = ResourceReader.readBytes(570360488);
            }

            if (GameController.demoMode <= 0) {
                mainItems[4] = RecordTable.level > 1 ? ResourceReader.readBytes(570360367) : null;
            }

            mainItems[6] = optionLabels[6];
            mainItems[7] = helpHeader;
            mainItems[5] = ResourceReader.readBytes(570360368);
            if (GameController.upSellMode > 0) {
                mainItems[3] = ResourceReader.readBytes(570360482);
            }

            mainItems[8] = ResourceReader.readBytes(570360369);
            mainItems[9] = ResourceReader.readBytes(570360370);
            defineMenuPage(3, 0, mainItems, mainHeader, 0);
            // The level list offers one entry per unlocked level, capped at 9. Its header is the
            // main menu's level-select label, which is null when that item is hidden.
            defineMenuPage(9, 1, BitmapFont.readResourceRange(570360371, 570360371 + Math.min(9, RecordTable.level) - 1), mainItems[4], 0);
            defineMenuPage(18, 1, BitmapFont.readResourceRange(570360371, 570360379), mainItems[5], 0);
            // The yes/no confirmation pages start with the second answer selected.
            defineMenuPage(8, 0, GameData.yesNoTexts, ResourceReader.readBytes(570360380), 1);
            defineMenuPage(5, 0, GameData.yesNoTexts, optionLabels[5], 1);
            defineMenuPage(12, 0, GameData.yesNoTexts, ResourceReader.readBytes(570360381), 1);
            // Page 17 is a yes/no page only when there is an up-sell URL and the mode is not 1.
            // Otherwise it is a plain text page.
            if (GameController.upSellUrl != null && GameController.upSellMode != 1) {
                defineMenuPage(17, 0, GameData.yesNoTexts, ResourceReader.readBytes(570360483), 1);
            } else {
                defineSingleItemPage(17, ResourceReader.readBytes(570360484), ResourceReader.readBytes(570360482));
            }

            // Fills the template with a title, the version string and the pendingFrames count.
            defineSingleItemPage(7, BitmapFont.expandTemplate(ResourceReader.readBytes(570360382), new byte[][] {
                BitmapFont.encodeString("Call of Duty 4"),
                BitmapFont.encodeString(GameController.versionString),
                BitmapFont.encodeString(Integer.toString(GameController.pendingFrames))
            }), mainItems[8]);
            defineSingleItemPage(11, ResourceReader.readBytes(570360383), null);
            defineSingleItemPage(16, ResourceReader.readBytes(570360384), ResourceReader.readBytes(570360385));
            if (GameController.demoMode > 0) {
                defineSingleItemPage(26, BitmapFont.expandTemplate(ResourceReader.readBytes(570360486), new byte[][] {
                    BitmapFont.encodeString(Integer.toString(GameController.demoLevels))
                }), ResourceReader.readBytes(570360485));
            }
        }

        // Mode 5 builds the pause menu, its confirmations and the end message pages.
        if (SceneManager.mode == 5) {
            // A range of one resource, so timeLabels has a single template for showTimeMessage.
            timeLabels = BitmapFont.readResourceRange(570360353, 570360353);
            byte[][] pauseItems;
            (pauseItems = new byte[4][])[0] = ResourceReader.readBytes(570360386);
            pauseItems[1] = optionLabels[6];
            pauseItems[2] = helpHeader;
            pauseItems[3] = ResourceReader.readBytes(570360352);
            defineMenuPage(21, 0, pauseItems, ResourceReader.readBytes(570360387), 0);
            defineMenuPage(22, 0, GameData.yesNoTexts, ResourceReader.readBytes(570360388), 1);
            defineMenuPage(23, 0, GameData.yesNoTexts, ResourceReader.readBytes(570360389), 0);
            defineSingleItemPage(25, ResourceReader.readBytes(570360390), null);
            if (GameController.demoMode > 0) {
                int textId = 570360489;
                // Demo mode 1 shows a different end text.
                if (GameController.demoMode == 1) {
                    textId = 570360491;
                }

                defineSingleItemPage(27, ResourceReader.readBytes(textId), ResourceReader.readBytes(570360490));
            }
        }

    }

    public static void clearPages() {
        // Drops the per-page data. The page ids stay in place, but with pageCount at 0
        // findPageIndex ignores them and definePage reuses their slots.
        for (int index = 0; index < pageCount; ++index) {
            pageItems[index] = null;
            pageHeaders[index] = null;
            pageParams[index] = null;
            itemLayouts[index] = null;
            pageItemOffsets[index] = null;
        }

        optionLabels = null;
        timeLabels = null;
        resultLabels = null;
        pageCount = 0;
    }

    private static void resetPageItemIndex(int index) {
        int item;
        // Selects the first non-null item at or after the page's first item. If there is none, the
        // selection ends at items.length.
        for (item = pageParams[index][11]; item < pageItems[index].length && pageItems[index][item] == null; ++item) {
        }

        pageParams[index][12] = (short) item;
        // Entering or resetting a page always scrolls back to the top.
        pageParams[index][8] = 0;
    }

    private static void updatePage(int index, int delta) {
        // stays MIN_VALUE while nothing was chosen; -1 means back
        int selection = Integer.MIN_VALUE;
        short[] params = pageParams[index];
        byte[][] items = pageItems[index];
        short[] offsets = pageItemOffsets[index];
        int selected = params[12];
        int scroll = params[8];
        short font = params[7];
        short spacing = params[6];
        // Visible item area: the height minus both arrow spaces and the header, the same area
        // paintPage draws into.
        int viewHeight = params[5] - params[13] * 2 - params[9];
        // The first mask group confirms the current selection and the second backs out. Both take
        // precedence over movement.
        if ((KeyInput.pendingFlags & 4227088) != 0) {
            selection = selected;
        } else if ((KeyInput.pendingFlags & 35651584) != 0) {
            selection = -1;
        } else {
            switch (params[0]) {
                case 0: {
                    if ((KeyInput.pendingFlags & 262400) != 0) {
                        do {
                            // Wraps around and steps over null items. Adding items.length first
                            // keeps the modulo from going negative.
                            selected = (selected + items.length - 1) % items.length;
                        } while (items[selected] == null);
                    } else if ((KeyInput.pendingFlags & 4224) != 0) {
                        do {
                            selected = (selected + 1) % items.length;
                        } while (items[selected] == null);
                    }

                    params[12] = (short) selected;
                    // Scrolls just enough to show the whole item. With offsets 0, 25, 25, 40,
                    // spacing 5, view 30 and scroll 0, moving to item 2 gives a bottom of 35, so
                    // scroll becomes 5.
                    short itemTop = offsets[selected];
                    int itemBottom = offsets[selected + 1] - spacing;
                    if (itemTop < scroll) {
                        scroll = itemTop;
                    } else if (itemBottom > scroll + viewHeight) {
                        scroll = itemBottom - viewHeight;
                    }

                    params[8] = (short) scroll;
                    break;
                }
                case 1: {
                    int previous = selected;
                    if (items.length > 0) {
                        // Type-1 pages change value with a different mask pair from the one type 0
                        // uses for moving up and down.
                        if ((KeyInput.pendingFlags & 65600) != 0) {
                            do {
                                selected = (selected + items.length - 1) % items.length;
                            } while (items[selected] == null);
                        } else if ((KeyInput.pendingFlags & 16416) != 0) {
                            do {
                                selected = (selected + 1) % items.length;
                            } while (items[selected] == null);
                        }
                    }

                    // The detail page is rebuilt only when the value actually changed.
                    if (previous != selected) {
                        params[12] = (short) selected;
                        defineDetailPage(pageIds[index], selected);
                    }
                    break;
                }
                case 2:
                case 4:
                    // Pages by the view height minus one line, so one line stays in view across
                    // the jump. A view of 132 with 12-pixel lines moves by 120. Down is allowed
                    // only while content remains below the view.
                    if (keyJustPressed(262400) && scroll > 0) {
                        scroll -= viewHeight - BitmapFont.heights[font];
                    } else if (keyJustPressed(4224) && offsets[offsets.length - 1] - spacing > scroll + viewHeight) {
                        scroll += viewHeight - BitmapFont.heights[font];
                    }

                    params[8] = (short) scroll;
                    break;
                default:
                    break;
            }
        }

        // The companion detail page gets the same keys in the same update, so its text scrolls
        // along with the list.
        switch (pageIds[index]) {
            case 9:
                updatePage(findPageIndex(10), delta);
                break;
            case 18:
                updatePage(findPageIndex(19), delta);
                break;
            default:
                break;
        }

        // Page 11 picks item 0 by itself once it has been shown for 5000.
        if (pageIds[index] == 11 && elapsedTime >= 5000) {
            selection = 0;
        }

        // The cheat unlocks level 9 and rebuilds every page so that the hidden main-menu entries
        // appear.
        if (GameController.cheatsEnabled && pageIds[index] == 3 && (KeyInput.pendingFlags & 512) != 0) {
            RecordTable.level = 9;
            defineAllPages();
            GameController.requestCommand(721617204, false, 1);
        }

        if (selection != Integer.MIN_VALUE) {
            switch (pageIds[index]) {
                case 1:
                    // Back is ignored here. A choice sets the named index, reloads the shared
                    // texts, switches to mode 1 and moves on to page 2.
                    if (selection != -1) {
                        ResourceReader.namedIndex = selection;
                        ResourceReader.readBytes(570360325);
                        GameData.loadingText = ResourceReader.readBytes(570360324);
                        GameData.yesNoTexts = BitmapFont.readResourceList(new int[] {
                            570360327, 570360326
                        });
                        SceneManager.setMode((byte) 1);
                        setPendingPage(2);
                        return;
                    }
                    break;
                case 2:
                    if (selection != -1) {
                        // Choosing item 0 turns sound on, and any other item turns it off.
                        SoundManager.soundEnabled = selection == 0;
                        SceneManager.setMode((byte) 2);
                    }
                    break;
                case 3:
                    switch (selection) {
                        case 0:
                            GameController.openUrl(GameController.demoUrl);
                            break;
                        case 1:
                            // Continue starts from the first level of the highest unlocked stage.
                            // An unlocked level of 3 gives level (3-1)*5 = 10.
                            GameData.level = (Math.min(9, RecordTable.level) - 1) * 5;
                            pushPageAndSelect(16);
                            break;
                        case 2:
                            // New game asks for confirmation on page 12 when progress exists.
                            // Without progress it resets and goes straight to page 16, and in demo
                            // mode it goes to page 26.
                            if (RecordTable.level > 1 && GameController.demoMode == 0) {
                                pushPageAndSelect(12);
                            } else if (GameController.demoMode == 0) {
                                resetProgress();
                                pushPageAndSelect(16);
                            } else {
                                pushPageAndSelect(26);
                            }
                            break;
                        case 3:
                            if (GameController.upSellMode == 2) {
                                GameController.openUrl(GameController.upSellUrl);
                            } else {
                                pushPageAndSelect(17);
                            }
                            break;
                        case 4:
                            pushPageAndSelect(9);
                            break;
                        case 5:
                            pushPageAndSelect(18);
                            break;
                        case 6:
                            pushPageAndSelect(4);
                            break;
                        case 7:
                            pushPageAndSelect(6);
                            break;
                        case 8:
                            pushPageAndSelect(7);
                            break;
                        default:
                            // Back arrives here as -1 and opens the exit confirmation on page 8.
                            pushPageAndSelect(8);
                    }

                    return;
                case 4:
                    switch (selection) {
                        case 0:
                            SoundManager.soundEnabled = !SoundManager.soundEnabled;
                            // The settings are rebuilt so the sound label changes, while the
                            // cursor stays on the toggled item.
                            GameController.resetCommand();
                            if (SoundManager.soundEnabled) {
                                GameController.requestCommand(721617204, false, 1);
                            }

                            defineOptionsPage(selection);
                            break;
                        case 1:
                            SoundManager.vibrationEnabled = !SoundManager.vibrationEnabled;
                            if (SoundManager.vibrationEnabled) {
                                SoundManager.vibrate(1000);
                            }

                            GameController.saveSettings();
                            defineOptionsPage(selection);
                            break;
                        case 2:
                            pushPageAndSelect(5);
                            break;
                        default:
                            // Back, or the last item, returns to the saved page.
                            popPage();
                    }

                    return;
                case 5:
                    if (selection == 0) {
                        // Yes clears the records and rebuilds every page. popPage then drops any
                        // selection that points at an item the rebuild removed.
                        RecordTable.reset();
                        GameController.saveSettings();
                        defineAllPages();
                    }

                    popPage();
                    break;
                case 6:
                    switch (selection) {
                        case 0:
                            pushPageAndSelect(13);
                            break;
                        case 1:
                            pushPageAndSelect(14);
                            break;
                        case 2:
                            pushPageAndSelect(15);
                            break;
                        default:
                            popPage();
                    }

                    return;
                case 7:
                case 13:
                case 14:
                case 15:
                case 18:
                    // Text pages react only to back; a confirm does nothing.
                    if (selection == -1) {
                        popPage();
                    }
                    break;
                case 8:
                    if (selection == 0) {
                        // Yes either exits at once or shows page 11 without a push.
                        if (GameController.hideOutro) {
                            GameController.exitApp();
                        } else {
                            setPendingPage(11);
                        }
                    } else {
                        popPage();
                    }

                    return;
                case 9:
                    if (selection >= 0) {
                        // Entry n starts at level n*5, so entry 2 starts level 10.
                        GameData.level = selection * 5;
                        pushPageAndSelect(16);
                    } else {
                        popPage();
                    }

                    return;
                case 11:
                    // Any choice exits, including the automatic one after 5000.
                    if (selection != -1) {
                        GameController.exitApp();
                        return;
                    }
                    break;
                case 12:
                    if (selection == 0) {
                        resetProgress();
                        defineAllPages();
                        // Page 16 is scheduled without a push, so back from it returns straight
                        // past page 12 to the page saved before it.
                        setPendingPage(16);
                    } else {
                        popPage();
                    }

                    return;
                case 16:
                    if (selection == 0) {
                        startPlay();
                    } else {
                        popPage();
                    }

                    return;
                case 17:
                    // Yes opens the URL and leaves this page showing. Any other choice, including
                    // back, returns.
                    if (GameController.upSellUrl != null && selection == 0) {
                        GameController.openUrl(GameController.upSellUrl);
                    }

                    if (selection != 0) {
                        popPage();
                    }
                    break;
                case 20:
                    if (selection != -1) {
                        popPage();
                    }
                    break;
                case 21:
                    // Item 0 and back both fall to the default and resume by popping.
                    switch (selection) {
                        case 1:
                            pushPageAndSelect(4);
                            return;
                        case 2:
                            pushPageAndSelect(6);
                            return;
                        case 3:
                            pushPageAndSelect(22);
                            return;
                        default:
                            popPage();
                            return;
                    }
                case 22:
                    if (selection == 0) {
                        // In demo mode, quitting shows the demo end page 27 instead of returning
                        // to mode 4.
                        if (GameController.demoMode > 0) {
                            setPendingPage(27);
                            return;
                        }

                        SceneManager.setMode((byte) 4);
                        return;
                    }

                    popPage();
                    break;
                case 23:
                    // Back is ignored. Item 0 replays and item 1 returns to mode 4.
                    if (selection == 0) {
                        startPlay();
                        return;
                    }

                    if (selection == 1) {
                        SceneManager.setMode((byte) 4);
                        return;
                    }
                    break;
                case 24:
                    if (selection != -1) {
                        // In demo mode, each finished level counts down the limit. At zero it
                        // shows page 27 and refills the counter from demoLevels.
                        if (GameController.demoMode > 0 && --GameController.demoLevelLimit == 0) {
                            setPendingPage(27);
                            GameController.demoLevelLimit = GameController.demoLevels;
                            return;
                        }

                        // Past the last level, page 25 is shown instead of the next level.
                        if (GameData.level >= GameData.levelTable.length) {
                            setPendingPage(25);
                            return;
                        }

                        popPage();
                        SceneManager.setMode((byte) 5);
                        return;
                    }
                    break;
                case 25:
                    if (selection != -1) {
                        popPage();
                        SceneManager.setMode((byte) 4);
                        return;
                    }
                    break;
                case 26:
                    if (selection == 0) {
                        // Yes resets progress and goes on to page 16. Anything else returns to the
                        // saved page.
                        resetProgress();
                        pushPageAndSelect(16);
                    } else {
                        popPage();
                    }

                    return;
                case 27:
                    if (selection == 0) {
                        // Yes opens the demo URL only in demo mode 2; in other modes yes does
                        // nothing. Any other choice returns to mode 4.
                        if (GameController.demoMode == 2) {
                            GameController.openUrl(GameController.demoUrl);
                            return;
                        }
                        break;
                    }

                    SceneManager.setMode((byte) 4);
                    return;
                default:
                    break;
            }
        }

    }

    public static void updateSoftKeys() {
        // Chooses the soft-key indices from the current page id. -1 is passed for a side that gets
        // no index.
        int id = -1;
        if (currentPage != -1) {
            id = pageIds[currentPage];
        }

        switch (id) {
            case -1:
                KeyInput.setArrowIndices(-1, -1);
                return;
            case 1:
            case 2:
            case 11:
            case 20:
            case 23:
            case 24:
            case 25:
                KeyInput.setArrowIndices(0, -1);
                return;
            case 7:
            case 13:
            case 14:
            case 15:
            case 18:
                KeyInput.setArrowIndices(-1, 1);
                return;
            case 17:
                // In up-sell mode 2 this falls through to both indices. In mode 1 only the second
                // is set, and in any other mode this returns without calling KeyInput, so the
                // previous indices stay.
                if (GameController.upSellMode == 2) {
                    break;
                }

                if (GameController.upSellMode == 1) {
                    KeyInput.setArrowIndices(-1, 1);
                    return;
                }

                return;
            case 27:
                // Uses the same three-way choice as page 17, but keyed on the demo mode.
                if (GameController.demoMode == 2) {
                    break;
                }

                if (GameController.demoMode == 1) {
                    KeyInput.setArrowIndices(-1, 1);
                    return;
                }

                return;
            default:
                break;
        }

        KeyInput.setArrowIndices(0, 1);
    }

    private static void enterPage(int index) {
        // Clears key state through KeyInput before the new page starts reading it.
        KeyInput.releaseKeys(-1);
        KeyInput.releaseIfDone();
        elapsedTime = 0;
        currentPage = index;
        // Entering a page always resets its selection and scroll. This differs from popPage, which
        // keeps them.
        resetPageItemIndex(currentPage);
        // Builds the detail page for the first entry. This does anything only for ids 9 and 18.
        defineDetailPage(pageIds[currentPage], 0);
        updateSoftKeys();
        switch (pageIds[currentPage]) {
            case 23:
                // Entering page 23 requests a command from GameController.
                GameController.requestCommand(721617203, false, 2);
                break;
            default:
                break;
        }
    }

    public static void update(int delta) {
        // Added before any pending page is entered. enterPage then sets elapsedTime back to 0, so
        // a new page starts from zero.
        elapsedTime += delta;
        if (pendingPage != -1) {
            enterPage(pendingPage);
            pendingPage = -1;
        }

        keyRepeatTimer += delta;
        // Requires a current or pending page; currentPage is used as a slot with no check for -1.
        updatePage(currentPage, delta);
        if (++frameCounter > 30) {
            frameCounter = 0;
        }

    }

    // True on a fresh press, or on a held key once the repeat delay has passed.
    private static boolean keyJustPressed(int mask) {
        // Any accepted press resets the shared timer, so a held key repeats once every 500 units
        // of delta.
        if ((KeyInput.pendingFlags & mask) != 0 || (KeyInput.keysHeld & mask) != 0 && keyRepeatTimer >= 500) {
            keyRepeatTimer = 0;
            return true;
        } else {
            return false;
        }
    }

    public static void paintPage(Graphics graphics, int index) {
        short[] params = pageParams[index];
        short[][] layouts = itemLayouts[index];
        short[] offsets = pageItemOffsets[index];
        byte[][] items = pageItems[index];
        short type = params[0];
        short frameStyle = params[1];
        short x = params[2];
        int y = params[3];
        short width = params[4];
        int height = params[5];
        short spacing = params[6];
        short font = params[7];
        short scroll = params[8];
        short headerHeight = params[9];
        short headerFont = params[10];
        short selected = params[12];
        short arrowSpace = params[13];
        short maxLineWidth = params[14];
        // By default, items and lines use align flag 4. Type 1 centres the item around the box
        // middle, and types 3 and 4 pass 1 for the lines inside each item.
        int itemAlign = 4;
        int lineAlign = 4;
        switch (type) {
            case 1:
                itemAlign = 1;
                break;
            case 3:
            case 4:
                lineAlign = 1;
                break;
            default:
                break;
        }

        switch (frameStyle) {
            case 1: {
                // The frame extends 8 pixels above and below the content and spans the screen less
                // 8 on each side. Each loop pass draws one more pixel of border outward.
                int frameTop = y - 8;
                int frameWidth = GameController.screenWidth - 16;
                int frameHeight = height + 16;

                for (int border = 1; border <= 2; ++border) {
                    graphics.setColor(9170075);
                    graphics.drawRect(8 - border, frameTop - border, frameWidth + border * 2 - 1, frameHeight + border * 2 - 1);
                }

                graphics.setColor(0);
                graphics.fillRect(8, frameTop, frameWidth, frameHeight);
                // Page 27 blacks out the whole screen after its frame is drawn.
                if (pageIds[currentPage] == 27) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
                }
                break;
            }
            case 2:
            case 3:
                graphics.setColor(0);
                // A full-width black band with 2-pixel bars just above and below it.
                graphics.fillRect(0, y - 8, GameController.screenWidth, height + 16);
                graphics.setColor(9170075);
                graphics.fillRect(0, y - 8 - 2, GameController.screenWidth, 2);
                graphics.fillRect(0, y + height + 8, GameController.screenWidth, 2);
                break;
            default:
                break;
        }

        if (pageHeaders[index] != null) {
            // The header is drawn at the top and then removed from the area left for items.
            BitmapFont.drawLines(graphics, pageHeaders[index], pageHeaderLayouts[index], headerFont, x, y, x, y, width, headerHeight, 1, false);
            y += headerHeight;
            height -= headerHeight;
        }

        if (arrowSpace > 0) {
            if (scroll > 0) {
                // The arrows sit inside the arrow space.
                graphics.drawImage(scrollArrows[0], x + (width >> 1), y, Graphics.TOP | Graphics.HCENTER);
            }

            // The down arrow shows while the content bottom lies below the visible area, which is
            // the same test updatePage uses for scrolling down.
            if (offsets[offsets.length - 1] - spacing > scroll + height - arrowSpace * 2) {
                graphics.drawImage(scrollArrows[1], x + (width >> 1), y + height, Graphics.BOTTOM | Graphics.HCENTER);
            }

            // The items then draw between the two arrow spaces.
            y += arrowSpace;
            height -= arrowSpace * 2;
        }

        int left = x;
        if (itemAlign == 1) {
            // Type 1 anchors at the box centre, and each item is later moved left by half its
            // widest line. Type 0 centres the whole block by its widest line, markers included.
            left = x + width / 2;
        } else if (type == 0) {
            left = x + (width - maxLineWidth) / 2;
        }

        for (int item = 0; item < items.length; ++item) {
            // Type 1 draws only the selected value, at the top of the area. Other types place each
            // item by its offset minus scroll and skip items that lie wholly outside the area.
            if (items[item] != null && (type != 1 || item == selected)) {
                int itemY = y;
                if (type != 1) {
                    itemY += offsets[item] - scroll;
                }

                int itemHeight = offsets[item + 1] - spacing - offsets[item];
                if (itemY + itemHeight > y && itemY < y + height || type == 1) {
                    int shift = 0;
                    short lineWidth = layouts[item][layouts[item].length - 1];
                    if (itemAlign == 1) {
                        int widest = 0;
                        int lines = layouts[item].length / 2;

                        for (int line = 0; line < lines; ++line) {
                            widest = Math.max(widest, layouts[item][line * 2 + 1]);
                        }

                        shift = -widest / 2;
                    }

                    // Each triangle is lineHeight/3 columns wide, with column heights 1, 3, 5 and
                    // so on, and points away from the text. A 12-pixel font gives 4 columns. No
                    // triangles are drawn when there is only one value.
                    if (type == 1 && items.length > 1) {
                        // triangles on both sides of the selectable value
                        byte lineHeight = BitmapFont.heights[font];
                        graphics.setColor(7141254);
                        int leftArrow = left + shift - lineHeight;
                        int rightArrow = left + lineWidth + shift + lineHeight - 1;
                        int arrowY = itemY + BitmapFont.ascents[font] / 2;

                        for (int step = 0; step < lineHeight / 3; ++step) {
                            graphics.fillRect(leftArrow + step, arrowY - step, 1, step * 2 + 1);
                            graphics.fillRect(rightArrow - step, arrowY - step, 1, step * 2 + 1);
                        }
                    } else if (type == 0 && item == selected) {
                        if (shift != 0) {
                            shift -= leftMarkerWidth * 2;
                        }

                        // The left marker sits at the item's left edge, and the text then moves
                        // right by twice its width. The right marker goes one right-marker width
                        // past the last line, on the last line's row. The clip height includes the
                        // arrow space.
                        BitmapFont.drawText(graphics, leftMarker, 0, leftMarker.length, font, left + shift, itemY, x, y, width, height + arrowSpace);
                        shift += leftMarkerWidth * 2;
                        BitmapFont.drawText(graphics, rightMarker, 0, rightMarker.length, font, left + lineWidth + shift + rightMarkerWidth, itemY + itemHeight - BitmapFont.heights[font], x, y, width, height + arrowSpace);
                    }

                    // blinks the fourth entry of the main menu
                    int hidden = 0;
                    // Hidden for 7 of every 31 updates, by frameCounter.
                    if (pageIds[index] == 3 && item == 3 && frameCounter < 7) {
                        hidden = 1;
                    }

                    if (hidden == 0) {
                        BitmapFont.drawLines(graphics, items[item], layouts[item], font, left + shift, itemY, x, y, width, height, lineAlign | 16, true);
                    }
                }
            }
        }

        // The detail page is painted after the list page so it draws over the same frame.
        switch (pageIds[index]) {
            case 9:
                paintPage(graphics, findPageIndex(10));
                return;
            case 18:
                paintPage(graphics, findPageIndex(19));
                break;
            default:
                break;
        }
    }

    public static void paint(Graphics graphics) {
        // currentPage must hold a valid slot when this runs.
        paintPage(graphics, currentPage);
    }

    private static void startPlay() {
        // The score is reset before the mode switch.
        GameEngine.score = 0;
        SceneManager.setMode((byte) 5);
    }
}
