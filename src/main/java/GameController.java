/*
 * Runs a 128 by 128 pixel MIDP quiz game as one state machine driven by a thread. run asks the
 * canvas to repaint about once every 50 ms, and each paint turns the raw key bits into per-frame
 * presses and releases, then calls the draw method for the current state, which both reads input
 * and draws. Each screen does its setup on the frame where stateTicks is 0; setState resets that
 * count, removes the soft commands and forces a full redraw, and on later frames bits in
 * dirtyFlags choose partial redraws. Text, level and stage tables come from packed resources read
 * by readResourceTable during loading. The four puzzle kinds share the stageSlots, slotHits and
 * solvedCount progress fields, and settings and best scores are kept in a single record store
 * record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so a thread can drive the frame loop in run, and CommandListener so soft
 * command presses reach lastCommand for the next paint to act on.
 */
public class GameController implements Runnable, CommandListener {
    private GameCanvas gameCanvas;
    /**
     * Created at loading step 8 and closed in releaseAll; the settings screen stops its music or
     * sounds when a checkbox is turned off.
     */
    private SoundPlayer soundManager;
    /**
     * Static flags toggled on the settings screen, drawn by drawCheckbox, and stored as the first
     * two booleans of the saved record.
     */
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    /**
     * Stream of the resource being read. The splash screen leaves pr.pak open on purpose, so the
     * loading screen can read its second sheet from the same position.
     */
    private InputStream resourceStream;
    private static final Random rng = new Random();
    /**
     * While true, run skips repainting, and paint returns right after updating the key edges,
     * before any drawing or clearing of per-frame fields.
     */
    private boolean paused;
    /**
     * Screen code used by paint: 0 drawSplash, 1 drawLoading, 2 drawTitleMenu, 3 drawHelp, 4
     * drawAbout, 5 drawHighScores, 6 drawSettings, 7 drawNameEntry, 8 drawStageMenu, 9 to 12 the
     * four puzzle kinds, and 13 drawPauseMenu. The value -1 ends the loop in run.
     */
    private int state = 0;
    /**
     * Set by the pause menu before it opens drawHelp or drawHighScores, so that Back on those
     * screens returns to the pause menu instead of the title menu.
     */
    private boolean fromPauseMenu;
    private long lastFrameTime;
    /**
     * Frames spent in the current state. setState resets it to 0, and tick 0 runs each screen's
     * setup; the count also times the splash and loading screens, the cursor blink, the footer
     * marquee and the pointer wave.
     */
    private static int stateTicks;
    /**
     * Redraw request bits, cleared at the end of each unpaused paint: 1 whole screen, 2 list rows,
     * 4 body or content area, 8 one checkbox, 16 puzzle view, 32 status line, 64 subtitle and
     * detail lines. Combined tests such as & 5 or & 17 mean the full redraw also covers that part.
     */
    private int dirtyFlags;
    /**
     * Set when the pause menu returns to a running puzzle without setState, so that the puzzle's
     * next frame raises bit 1 and redraws everything.
     */
    private boolean redrawPending;
    /**
     * keysDown is written by the key callbacks. Each paint derives keysPressedNow (down now, not
     * held last frame) and keysReleasedNow (held last frame, up now), then copies keysDown into
     * keysHeld.
     */
    public static int keysHeld;
    public static int keysPressedNow;
    public static int keysReleasedNow;
    public static int keysDown;
    /**
     * Keys released before any paint saw them held. Their bits stay in keysDown for one frame so
     * the press is still reported, and paint clears keysDown afterwards.
     */
    public static int keysTapped;
    private Command okCommand;
    private Command backCommand;
    private Command cancelCommand;
    private Command selectCommand;
    private Command quitCommand;
    /**
     * Command from the latest commandAction. Only one paint sees it, because paint sets it back to
     * null, so each command press acts once.
     */
    public Command lastCommand;
    /**
     * texts is the first string table of gt.pak and is indexed by fixed numbers throughout.
     * textTables holds the next four: [0] read by world code, [1] by level record byte 3, [2] by
     * 8-bit indices and [3] by 16-bit indices from the stage records.
     */
    private String[] texts;
    private static String[][] textTables;
    private String titleText;
    /**
     * One world code per byte. The level menu lists levels whose byte 1 equals the selected code,
     * and it uses the code as a textTables[0] index for the world name.
     */
    private static byte[] worldCodes;
    /**
     * Four bytes per level: stage key, world code, puzzle kind 0 to 3, and name index into
     * textTables[1]. length / 4 is the level count, which also sizes the score table at five
     * entries per level.
     */
    private static byte[] levelTable;
    /**
     * Puzzle sub-step: 0 takes cursor or list input, 1 glides the camera and ignores input, 2
     * shows the answer prompt until OK.
     */
    private int phase;
    /**
     * Chain of variable-length stage records: key, image index in md.pak, slot count, then eight
     * bytes per slot holding x, y, paletteSlots index, textTables[2] name index, and the neighbour
     * slot for each of four direction keys (-1 for none).
     */
    private static byte[] regionStages;
    /**
     * Same layout as regionStages, except that slot bytes 2 and 3 form a 16-bit textTables[3]
     * index with the low byte first.
     */
    private static byte[] pointStages;
    /**
     * Records of key, item count, then three bytes per item: a textTables[2] index and a
     * low-byte-first textTables[3] index. Each record takes 2 + 3 * count bytes.
     */
    private static byte[] choiceStages;
    /**
     * Records of key, item count, then three bytes per item: a textTables[2] name index, a sheet
     * offset added to 6, and a frame number within that sheet.
     */
    private static byte[] pictureStages;
    /**
     * Highlighted row in whichever list menuItems currently holds. It is a byte, so lists are kept
     * far below 128 entries.
     */
    private byte selectedIndex;
    /**
     * Entries of the current list: texts indices in the text menus, levelTable indices in the
     * level menu, and the slotHits array in the choice puzzle.
     */
    private byte[] menuItems;
    /**
     * texts indices. drawTitleMenu maps each value to a screen state and drawMenuList draws them
     * as labels.
     */
    private static final byte[] titleMenuItems = new byte[]{14, 15, 16, 18, 19};
    /**
     * texts indices. drawPauseMenu decides for each whether the running stage is kept, restarted
     * or released.
     */
    private static final byte[] pauseMenuItems = new byte[]{11, 12, 8, 18, 13, 20};
    /**
     * Pixel offset of the selected label when it is wider than the 82 px text window. It bounces
     * between the two ends in steps of textScrollDir, and textWidth is that label's width. All
     * three are reset whenever the selection changes.
     */
    private int textScroll;
    private int textScrollDir;
    private int textWidth;
    /**
     * Position in worldCodes shown by the level menu. Loading step 10 resets it to 0, and the step
     * keys wrap it at both ends.
     */
    private byte worldIndex;
    /**
     * Glyph arrays built by setScreenText for the menu screens. Screens null them on exit so a
     * later screen without a header or footer shows none.
     */
    private short[] headerText;
    private short[] bodyText;
    private short[] footerText;
    private int footerWidth;
    /**
     * Shared scroll position: the first visible row of a list, or the pixel offset of a wrapped
     * body text. scrollMax, scrollStep and scrollbarVisible are set together with it by
     * setupScroll or setScreenText.
     */
    private static int menuScroll;
    private static int scrollMax;
    private static int scrollStep;
    private static int bodyAlign;
    private static boolean scrollbarVisible;
    /**
     * PNG bytes of the current puzzle image. Its palette is rewritten in place by
     * PngWriter.writePalette, and levelImage is decoded again from it after each change.
     */
    private byte[] levelImageData;
    private Image levelImage;
    /**
     * Table from gd.pak mapping small indices to palette positions. paletteMap holds the 256
     * colours written into the PNG and lives until releaseStage.
     */
    private byte[] paletteSlots;
    private short[] paletteMap;
    /**
     * cameraX and cameraY are the top-left of the 128 by 81 view into the puzzle image, moved
     * toward targetX and targetY by moveCamera. cursorX and cursorY are the selected slot in image
     * coordinates.
     */
    private int cameraX;
    private int cameraY;
    private int targetX;
    private int targetY;
    private int cursorX;
    private int cursorY;
    /**
     * Index into levelTable of the level being played, or of the level being browsed on the scores
     * screen.
     */
    private byte selectedStage;
    /**
     * Copy of selectedStage kept while the scores screen, opened from the pause menu, changes
     * selectedStage.
     */
    private byte pausedStage;
    /**
     * Byte 0 of the level record, matched against byte 0 of the stage records to find the stage.
     */
    private byte selectedStageKey;
    /**
     * Offset of the current stage record in its table. Slot data starts 3 bytes in for region and
     * point stages, and 2 bytes in for choice and picture stages.
     */
    private int stageOffset;
    /**
     * Shuffled permutation of the stage's item numbers. stageSlots[solvedCount] is the one to find
     * next, and the stage ends when solvedCount reaches its length.
     */
    private byte[] stageSlots;
    /**
     * In region and point puzzles, the misses for each step, indexed like stageSlots. In choice
     * and picture puzzles, the stageSlots positions on show; the right one is the value equal to
     * solvedCount.
     */
    private byte[] slotHits;
    /**
     * Number of items found so far in this run of the stage. It also serves as the stageSlots
     * position of the item asked now.
     */
    private int solvedCount;
    /**
     * Selected slot number in region and point puzzles, and the selected grid cell in the picture
     * puzzle.
     */
    private int cursorSlot;
    private short[] stageTitle;
    private short[] subtitleText;
    private short[] detailText;
    private short[] statusText;
    /**
     * Answers given and right answers in this run. Their truncated percentage feeds the status
     * line, the high score check and the name entry text.
     */
    private int attempts;
    private int correct;
    /**
     * Two prompt lines as glyph arrays. A null top line makes drawPrompt centre the bottom line
     * alone.
     */
    private short[] promptTop;
    private short[] promptBottom;
    /**
     * Font used for promptBottom: 0 normally, 1 for words too wide for the box in font 0.
     */
    private byte promptFont;
    /**
     * Encoded option labels, in the same order as slotHits, for the choice and picture puzzles.
     */
    private short[][] choiceLabels;
    private boolean useTextChoices;
    /**
     * Eight-character name edited one position at a time by drawNameEntry. It is saved and loaded
     * with the scores, so it comes back as it was on the next name entry.
     */
    private static String nameBuffer;
    /**
     * Five entries per level starting at level * 5, best first, with the values held in
     * highScoreValues. A null name marks an empty slot whose value stays 0.
     */
    private static String[] highScoreNames;
    private static byte[] highScoreValues;
    /**
     * Position 0 to 7 within nameBuffer being edited.
     */
    private static int nameCursor;
    /**
     * Four more than the length of the record written by saveProgress. It is taken from the stored
     * record, or from the default when there is none.
     */
    private int saveSize;

    /**
     * Starts paused, and run clears the flag before the first frame. The canvas is made current
     * right away so that it receives key events.
     */
    public GameController() {
        paused = true;
        stateTicks = 0;
        lastFrameTime = 0L;
        gameCanvas = new GameCanvas(this);
        gameCanvas.setCommandListener(this);
        Display.getDisplay(cMIDlet.instance).setCurrent(gameCanvas);
    }

    @Override
    public void run() {
        // Clears the paused flag so the first pass of the loop already paints.
        resumeGame();
        while (state != -1) {
            if (!paused) {
                gameCanvas.repaint();
                gameCanvas.serviceRepaints();
                Thread.yield();
            }
            if (state != -1) {
                try {
                    // Waits by yielding until 50 ms have passed since the previous frame started,
                    // so frames come at most about 20 per second.
                    while (System.currentTimeMillis() - lastFrameTime < 50) {
                        Thread.yield();
                    }
                    lastFrameTime = System.currentTimeMillis();
                } catch (Exception e) {
                }
            }
        }
        // Once state is -1, frees the tables, sound and commands, then has the MIDlet destroy
        // itself.
        releaseAll();
        cMIDlet.instance.destroyApp(true);
    }

    @Override
    public void commandAction(Command c, Displayable d) {
        // Stored only. The current screen reacts to it on the next paint, which then clears it.
        lastCommand = c;
    }

    /**
     * Adds the bits to keysDown. A press shows up as an edge in keysPressedNow at the next paint.
     */
    public void pressKeys(int mask) {
        keysDown |= mask;
    }

    /**
     * Sets the same bits as a press. A key already down yields no new edge, so holding a key does
     * not repeat menu steps.
     */
    public void repeatKeys(int mask) {
        keysDown |= mask;
    }

    /**
     * If the last paint already saw the key held, the bit is cleared and the next paint reports a
     * release. Otherwise the press and release both fell between two paints: the bit stays down
     * and is marked tapped, so the press is still seen once.
     */
    public void releaseKey(int mask) {
        if ((keysHeld & mask) != 0) {
            keysDown &= ~mask;
        } else {
            keysTapped |= mask;
        }
    }

    public void requestPause() {
        pauseGame();
    }

    public void resumeGame() {
        if (paused) {
            paused = false;
        }
    }

    /**
     * Bit 1 survives the pause because paint returns before clearing dirtyFlags, so the first
     * frame after resuming redraws the whole screen.
     */
    public void pauseGame() {
        paused = true;
        dirtyFlags |= 1;
    }

    public void paint(Graphics g) {
        // Edges come from comparing this frame's keysDown with the last one. With keysHeld 0b01
        // and keysDown 0b11, keysPressedNow is 0b10 and keysReleasedNow is 0. This runs even while
        // paused.
        keysPressedNow = ~keysHeld & keysDown;
        keysReleasedNow = keysHeld & ~keysDown;
        keysHeld = keysDown;
        if (paused) {
            return;
        }
        // Each frame starts with the full 128 by 128 clip, since the draw helpers narrow it for
        // text windows and the puzzle view.
        g.setClip(0, 0, 128, 128);
        SpriteSheet.setGraphics(g);
        switch (state) {
            case 6:
                drawSettings(g);
                break;
            case 7:
                drawNameEntry(g);
                break;
            case 8:
                drawStageMenu(g);
                break;
            case 9:
                drawPuzzleRegions(g);
                break;
            case 10:
                drawPuzzlePoints(g);
                break;
            case 11:
                drawPuzzleChoices(g);
                break;
            case 12:
                drawPuzzlePictures(g);
                break;
            case 13:
                drawPauseMenu(g);
                break;
            case 0:
                drawSplash(g);
                break;
            case 1:
                drawLoading(g);
                break;
            case 2:
                drawTitleMenu(g);
                break;
            case 3:
                drawHelp(g);
                break;
            case 4:
                drawAbout(g);
                break;
            case 5:
                drawHighScores(g);
                break;
        }
        // After a tap has been reported, all down bits are cleared, so the tapped key reads as
        // released on the next frame.
        if (keysTapped != 0) {
            keysDown = 0;
        }
        keysTapped = 0;
        // Commands and redraw bits last one frame. Each draw method raises again the bits it
        // needs.
        lastCommand = null;
        dirtyFlags = 0;
    }

    /**
     * Shows frame 0 of the first pr.pak sheet on white for 20 frames, then switches to loading and
     * drops that sheet.
     */
    private void drawSplash(Graphics g) {
        try {
            if (stateTicks == 0) {
                // Twelve slots, filled by index during loading. Slots 6 to 11 hold the pictures
                // drawn by the picture puzzle.
                SpriteSheet.sheets = new SpriteSheet[12];
                // The stream is not closed here; drawLoading reads the next sheet from where this
                // one ended.
                resourceStream = "".getClass().getResourceAsStream("/pr.pak");
                SpriteSheet.loadSheet(0, resourceStream);
                dirtyFlags |= 1;
            }
            if ((dirtyFlags & 1) != 0) {
                g.setClip(0, 0, 128, 128);
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 128, 128);
                SpriteSheet.sheets[0].drawFrame(0, 64, 64, 3);
            }
            stateTicks++;
            // At 50 ms per frame, twenty frames give about one second on the splash.
            if (stateTicks == 20) {
                setState(1);
                SpriteSheet.sheets[0] = null;
                System.gc();
            }
        } catch (IOException e) {
            // Any read failure ends the game through state -1.
            setState(-1);
        }
    }

    /**
     * Loads the remaining resources one step per frame behind a progress bar, then waits for a key
     * to open the title menu.
     */
    private void drawLoading(Graphics g) {
        try {
            if (stateTicks == 0) {
                // Reads the second pr.pak sheet from the stream left open by the splash, then
                // closes it.
                SpriteSheet.loadSheet(1, resourceStream);
                resourceStream.close();
                resourceStream = null;
                dirtyFlags |= 1;
            }
            if (stateTicks >= 1 && stateTicks < 12) {
                // Frames 1 to 11 run loadResources steps 0 to 10, one per frame, so each frame
                // only blocks for one step.
                loadResources(stateTicks - 1);
            } else if (stateTicks == 12) {
                dirtyFlags |= 1;
            }
            if ((dirtyFlags & 1) != 0) {
                SpriteSheet.sheets[1].drawFrame(0, 0, 0, 20);
                // From frame 12 on, the bar shows the texts[23] message in place of progress. Step
                // 4 loaded texts by then.
                if (stateTicks >= 12) {
                    g.setColor(0x3399);
                    g.fillRect(5, 113, 118, 10);
                    g.setColor(0xEEEEEE);
                    g.drawRect(5, 113, 118, 10);
                    BitmapFont.setColor((short) 0xFEEE);
                    BitmapFont.drawString(texts[23], 1, 64, 116, 17);
                }
            }
            if (stateTicks >= 1 && stateTicks < 12) {
                g.setColor(0);
                g.fillRect(5, 113, 118, 10);
                g.setColor(0x3399);
                // The width grows with completed steps: after step 0 on frame 1 it is 118 / 11 =
                // 10 px, and after step 10 on frame 11 it is the full 118.
                g.fillRect(5, 113, (stateTicks - 1 + 1) * 118 / 11, 10);
                g.setColor(0xEEEEEE);
                g.drawRect(5, 113, 118, 10);
            }
            stateTicks++;
            // Going on needs at least 20 frames and a fresh press in mask 0x2020. The loading
            // picture is then dropped.
            if (stateTicks >= 20 && (keysPressedNow & 0x2020) != 0) {
                setState(2);
                SpriteSheet.sheets[1] = null;
                System.gc();
            }
        } catch (IOException e) {
            setState(-1);
        }
    }

    /**
     * Main menu built on drawMenuList. Each entry is a texts index that Select maps to a screen
     * state.
     */
    private void drawTitleMenu(Graphics g) {
        if (stateTicks == 0) {
            gameCanvas.addCommand(selectCommand);
            gameCanvas.addCommand(quitCommand);
            dirtyFlags |= 1;
            setScreenText(texts[8], null, texts[24], 0, false);
            menuItems = titleMenuItems;
            selectedIndex = 0;
            textScroll = 0;
            textScrollDir = 1;
            textWidth = BitmapFont.textWidth(1, texts[menuItems[selectedIndex]]);
            setupScroll(5);
        }
        drawMenuList(g);
        stateTicks++;
        if (lastCommand == selectCommand) {
            headerText = null;
            footerText = null;
            // The switch is on the entry's texts index, not its row, so reordering titleMenuItems
            // keeps each entry's target.
            switch (menuItems[selectedIndex]) {
                case 14:
                    setState(8);
                    break;
                case 15:
                    setState(6);
                    break;
                case 16:
                    setState(5);
                    break;
                case 18:
                    setState(3);
                    break;
                case 19:
                    setState(4);
                    break;
            }
        } else if (lastCommand == quitCommand) {
            headerText = null;
            footerText = null;
            // Quitting saves settings, name and scores before the loop ends.
            saveProgress();
            setState(-1);
        }
    }

    /**
     * Shows texts[35] as a scrolling body. drawScrollableBody handles the held keys, and the frame
     * box is only drawn on full redraws.
     */
    private void drawHelp(Graphics g) {
        if (stateTicks == 0) {
            gameCanvas.addCommand(backCommand);
            dirtyFlags |= 1;
            setScreenText(texts[18], texts[35], texts[24], 4, true);
        }
        if ((dirtyFlags & 1) != 0) {
            drawMenuScreen(g);
        }
        // Runs every frame so that held keys keep scrolling.
        drawScrollableBody(g);
        drawFooterText(g);
        stateTicks++;
        if (lastCommand == backCommand) {
            headerText = null;
            footerText = null;
            bodyText = null;
            // Opened from the pause menu, Back returns there rather than to the title.
            if (fromPauseMenu) {
                fromPauseMenu = false;
                setState(13);
            } else {
                setState(2);
            }
        }
    }

    /**
     * Same layout as drawHelp with texts[34] and alignment 1, and Back always leads to the title
     * menu.
     */
    private void drawAbout(Graphics g) {
        if (stateTicks == 0) {
            gameCanvas.addCommand(backCommand);
            dirtyFlags |= 1;
            setScreenText(texts[19], texts[34], texts[24], 1, true);
        }
        if ((dirtyFlags & 1) != 0) {
            drawMenuScreen(g);
        }
        drawScrollableBody(g);
        drawFooterText(g);
        stateTicks++;
        if (lastCommand == backCommand) {
            headerText = null;
            footerText = null;
            bodyText = null;
            setState(2);
        }
    }

    /**
     * Browses the score table level by level. The step keys wrap at both ends, so stepping back
     * from level 0 of 12 gives level 11.
     */
    private void drawHighScores(Graphics g) {
        if (stateTicks == 0) {
            gameCanvas.addCommand(backCommand);
            dirtyFlags |= 1;
            setScreenText(texts[16], null, null, 4, false);
        }
        // Bit 4 redraws only the inner panel and the page marker, not the whole screen.
        if ((keysPressedNow & 0x1008) != 0) {
            if (--selectedStage < 0) {
                selectedStage = (byte) (levelTable.length / 4 - 1);
            }
            dirtyFlags |= 4;
        } else if ((keysPressedNow & 0x4010) != 0) {
            if (++selectedStage == levelTable.length / 4) {
                selectedStage = 0;
            }
            dirtyFlags |= 4;
        }
        if ((dirtyFlags & 1) != 0) {
            drawMenuScreen(g);
            g.setColor(0xDDCCBB);
            g.drawRect(5, 29, 118, 81);
            g.setColor(0x112222);
            g.drawLine(11, 34, 116, 34);
            g.drawLine(11, 34, 11, 104);
            g.setColor(0xDDCCBB);
            g.drawLine(11, 104, 116, 104);
            g.drawLine(116, 34, 116, 104);
        }
        if ((dirtyFlags & 5) != 0) {
            g.setColor(0xDDDDDD);
            g.fillRect(12, 35, 104, 69);
            // The level name comes first, wrapped to 100 px, and score rows start at y 59 below
            // it.
            bodyText = BitmapFont.wrapText(1, textTables[1][levelTable[selectedStage * 4 + 3] & 0xFF].toUpperCase(), 100);
            BitmapFont.setColor((short) 0xF000);
            BitmapFont.drawWrapped(bodyText, 1, 14, 39, 101, 62, -menuScroll, bodyAlign);
            // Each level owns five consecutive entries starting at selectedStage * 5.
            int hsBase = selectedStage * 5;
            int vScore = 59;
            // List entries until the first empty slot
            for (int i2 = 0; i2 < 5; i2++) {
                if (highScoreNames[hsBase + i2] != null) {
                    BitmapFont.drawString(highScoreNames[hsBase + i2], 1, 14, vScore, 20);
                    BitmapFont.drawString(highScoreValues[hsBase + i2] + "%", 1, 114, vScore, 24);
                    vScore += BitmapFont.getLineHeight(1);
                    continue;
                } else if (i2 == 0) {
                    // An empty first slot shows the texts[38] line instead of a list.
                    BitmapFont.drawString(texts[38], 1, 14, vScore, 20);
                }
                break;
            }
            BitmapFont.setColor((short) 0xF000);
            g.setClip(29, 117, 70, 5);
            g.setColor(0x556666);
            g.fillRect(29, 117, 70, 5);
            // Page marker between two arrows; the third of 12 levels reads texts[39] followed by 3
            // / 12.
            BitmapFont.drawString(texts[39] + " " + (selectedStage + 1) + " / " + (levelTable.length / 4), 1, 64, 117, 17);
            drawTriangle(g, 34, 119, -1);
            drawTriangle(g, 94, 119, 1);
            g.setClip(0, 0, 128, 128);
        }
        stateTicks++;
        if (lastCommand == backCommand) {
            headerText = null;
            footerText = null;
            if (fromPauseMenu) {
                fromPauseMenu = false;
                // Restores the level being played, which browsing may have changed, so resuming
                // works on the right stage.
                selectedStage = pausedStage;
                setState(13);
            } else {
                setState(2);
            }
        }
    }

    /**
     * Two checkbox rows, items 21 and 22, toggle music and sound. Turning one off also stops what
     * is playing.
     */
    private void drawSettings(Graphics g) {
        if (stateTicks == 0) {
            gameCanvas.addCommand(selectCommand);
            gameCanvas.addCommand(backCommand);
            dirtyFlags |= 1;
            setScreenText(texts[15], null, texts[24], 0, false);
            menuItems = new byte[]{21, 22};
            selectedIndex = 0;
            textScroll = 0;
            textScrollDir = 1;
            textWidth = BitmapFont.textWidth(1, texts[menuItems[selectedIndex]]);
            setupScroll(5);
        }
        // Select toggles the highlighted item and raises bit 8, so only that row's checkbox is
        // drawn again.
        if (lastCommand == selectCommand) {
            switch (menuItems[selectedIndex]) {
                case 21:
                    musicEnabled = !musicEnabled;
                    if (!musicEnabled) {
                        soundManager.stopMusic();
                    }
                    dirtyFlags |= 8;
                    break;
                case 22:
                    soundEnabled = !soundEnabled;
                    if (!soundEnabled) {
                        soundManager.stopSounds();
                    }
                    dirtyFlags |= 8;
                    break;
            }
        }
        if ((dirtyFlags & 1) != 0) {
            drawMenuScreen(g);
        }
        drawMenuList(g);
        // A full or list redraw (bits 1 or 2) repaints the rows, so both checkboxes must be drawn
        // again over them.
        if ((dirtyFlags & 3) != 0) {
            for (int i2 = 0; i2 < menuItems.length; i2++) {
                // Rows are 14 px apart. Each box sits 2 px below its list row, which starts at 35
                // + i * 14.
                drawCheckbox(g, menuItems[i2], 106, 37 + i2 * 14);
            }
        } else if ((dirtyFlags & 8) != 0) {
            drawCheckbox(g, menuItems[selectedIndex], 106, 37 + selectedIndex * 14);
        }
        stateTicks++;
        if (lastCommand == backCommand) {
            headerText = null;
            footerText = null;
            setState(2);
        }
    }

    /**
     * Lets the player type an eight-letter name after a stage whose score qualifies, then inserts
     * the score for selectedStage.
     */
    private void drawNameEntry(Graphics g) {
        if (stateTicks == 0) {
            gameCanvas.addCommand(okCommand);
            gameCanvas.addCommand(cancelCommand);
            nameCursor = 0;
            // The body shows the run's percentage: 7 right of 10 answers gives 70%, and 0 answers
            // give 0%.
            setScreenText(texts[17], (texts[36] + "\n" + (attempts > 0 ? correct * 100 / attempts : 0) + "%\n" + texts[37]).toUpperCase(), texts[26], 1, false);
            soundManager.playMusic(2);
            dirtyFlags |= 1;
        }
        // The 0x1008 and 0x4010 presses move the cursor over the eight positions with wrap-around.
        // The 0x402 and 0x10004 presses cycle the character under it through the alphabet in
        // texts[40].
        if ((keysPressedNow & 0x1008) != 0) {
            if (--nameCursor < 0) {
                nameCursor = 7;
            }
            dirtyFlags |= 4;
        } else if ((keysPressedNow & 0x4010) != 0) {
            if (++nameCursor == 8) {
                nameCursor = 0;
            }
            dirtyFlags |= 4;
        } else if ((keysPressedNow & 0x402) != 0) {
            // A character missing from texts[40] gives index -1, which becomes -2 here and wraps
            // to the last letter. The other direction turns -1 into 0, the first letter.
            int idx = texts[40].indexOf(nameBuffer.charAt(nameCursor));
            if (--idx < 0) {
                idx = texts[40].length() - 1;
            }
            // The name is rebuilt as prefix, new character and suffix, so its length stays eight.
            StringBuffer sb = new StringBuffer();
            if (nameCursor > 0) {
                sb.append(nameBuffer.substring(0, nameCursor));
            }
            sb.append(texts[40].charAt(idx));
            if (nameCursor < 7) {
                sb.append(nameBuffer.substring(nameCursor + 1));
            }
            nameBuffer = sb.toString();
            dirtyFlags |= 4;
        } else if ((keysPressedNow & 0x10004) != 0) {
            int idx = texts[40].indexOf(nameBuffer.charAt(nameCursor));
            if (++idx == texts[40].length()) {
                idx = 0;
            }
            StringBuffer sb = new StringBuffer();
            if (nameCursor > 0) {
                sb.append(nameBuffer.substring(0, nameCursor));
            }
            sb.append(texts[40].charAt(idx));
            if (nameCursor < 7) {
                sb.append(nameBuffer.substring(nameCursor + 1));
            }
            nameBuffer = sb.toString();
            dirtyFlags |= 4;
        }
        if ((dirtyFlags & 1) != 0) {
            drawMenuScreen(g);
            g.setColor(0xDDCCBB);
            g.drawRect(5, 29, 118, 81);
            g.setColor(0x112222);
            g.drawLine(11, 34, 116, 34);
            g.drawLine(11, 34, 11, 104);
            g.setColor(0xDDCCBB);
            g.drawLine(11, 104, 116, 104);
            g.drawLine(116, 34, 116, 104);
            g.setColor(0xDDDDDD);
            g.fillRect(12, 35, 104, 69);
            BitmapFont.setColor((short) 0xF000);
            BitmapFont.drawWrapped(bodyText, 1, 14, 39, 101, 62, -menuScroll, bodyAlign);
        }
        if ((dirtyFlags & 5) != 0) {
            g.setColor(0xDDDDDD);
            g.fillRect(18, 69, 91, 11);
            for (int i2 = 0; i2 < 8; i2++) {
                g.setColor(i2 == nameCursor ? 0xFF9900 : 0);
                g.fillRect(18 + i2 * 12, 77, 7, 1);
                BitmapFont.setColor(i2 == nameCursor ? (short) 0xFF90 : (short) 0xF000);
                BitmapFont.drawString(nameBuffer.substring(i2, i2 + 1), 1, 21 + i2 * 12, 69, 17);
            }
        }
        drawFooterText(g);
        stateTicks++;
        // OK needs a name that is not all spaces. The score is inserted and the scores screen
        // opens on the same level.
        if (lastCommand == okCommand && !"".equals(nameBuffer.trim())) {
            recordHighScore();
            headerText = null;
            footerText = null;
            setState(5);
        } else if (lastCommand == cancelCommand) {
            headerText = null;
            footerText = null;
            setState(2);
        }
    }

    /**
     * Level picker. The world selector steps through worldCodes and rebuilds the list, four rows
     * show at a time, and Select opens the puzzle state for the level's kind.
     */
    private void drawStageMenu(Graphics g) {
        if (stateTicks == 0) {
            gameCanvas.addCommand(selectCommand);
            gameCanvas.addCommand(backCommand);
            dirtyFlags |= 1;
            setScreenText(texts[9], null, texts[25], 0, false);
            buildLevelList();
        }
        if ((keysPressedNow & 0x1008) != 0) {
            // Stepping back from world 0 wraps to the last one; stepping forward wraps through the
            // modulo.
            if (--worldIndex < 0) {
                worldIndex = (byte) (worldCodes.length - 1);
            }
            buildLevelList();
            dirtyFlags |= 2;
        } else if ((keysPressedNow & 0x4010) != 0) {
            worldIndex = (byte) (++worldIndex % worldCodes.length);
            buildLevelList();
            dirtyFlags |= 2;
        } else if ((keysPressedNow & 0x402) != 0) {
            // Wrapping to the bottom scrolls so that the last four rows show: with 7 levels,
            // selectedIndex becomes 6 and menuScroll 3.
            if (--selectedIndex < 0) {
                selectedIndex = (byte) (menuItems.length - 1);
                menuScroll = selectedIndex - Math.min(menuItems.length, 4) + 1;
            } else if (selectedIndex < menuScroll) {
                menuScroll = selectedIndex;
            }
            textScroll = 0;
            textScrollDir = 1;
            textWidth = BitmapFont.textWidth(1, textTables[1][levelTable[menuItems[selectedIndex]*4 + 3]&0xff].toUpperCase());
            dirtyFlags |= 2;
        } else if ((keysPressedNow & 0x10004) != 0) {
            if (++selectedIndex >= menuItems.length) {
                selectedIndex = 0;
                menuScroll = selectedIndex;
            } else if (selectedIndex >= menuScroll + 5 - 1) {
                menuScroll = selectedIndex - 5 + 2;
            }
            textScroll = 0;
            textScrollDir = 1;
            textWidth = BitmapFont.textWidth(1, textTables[1][levelTable[menuItems[selectedIndex]*4 + 3]&0xff].toUpperCase());
            dirtyFlags |= 2;
        }
        if ((dirtyFlags & 1) != 0) {
            drawMenuScreen(g);
            g.setColor(0x8899BB);
            g.fillRect(0, 25, 128, 89);
            drawTitleBar(g);
        } else if ((dirtyFlags & 2) != 0) {
            drawWorldSelector(g);
        }
        if ((dirtyFlags & 3) != 0) {
            g.setColor(0x8899BB);
            g.fillRect(5, 43, 118, 67);
            g.setColor(0xDDCCBB);
            g.drawRect(5, 43, 118, 67);
            for (int i2 = 0; i2 < Math.min(menuItems.length, 4); i2++) {
                drawListItem(g, textTables[1][levelTable[menuItems[i2 + menuScroll]*4 + 3]&0xff].toUpperCase(), 12, 49 + i2 * 14, selectedIndex == i2 + menuScroll);
            }
            drawStageMenuScroll(g, selectedIndex);
        } else if (textWidth > 82) {
            drawListItem(g, textTables[1][levelTable[menuItems[selectedIndex]*4 + 3]&0xff].toUpperCase(), 12, 49 + (selectedIndex - menuScroll) * 14, true);
        }
        drawPointer(g, 12, 49 + (selectedIndex - menuScroll) * 14);
        drawFooterText(g);
        stateTicks++;
        if (lastCommand == selectCommand) {
            // menuItems holds levelTable indices here. Byte 0 of the record is the key that finds
            // the stage, and byte 2 picks the puzzle state.
            selectedStage = menuItems[selectedIndex];
            selectedStageKey = levelTable[selectedStage*4 + 0];
            switch (levelTable[selectedStage*4 + 2]) {
                case 0:
                    setState(9);
                    break;
                case 1:
                    setState(10);
                    break;
                case 2:
                    setState(11);
                    break;
                case 3:
                    setState(12);
                    break;
            }
        } else if (lastCommand == backCommand) {
            setState(2);
        }
    }

    /**
     * Region puzzle: the player moves a cursor between slots of the stage image to find the slot
     * named in the detail line. A right answer tints that slot's region through the image palette.
     */
    private void drawPuzzleRegions(Graphics g) {
        if (stateTicks == 0) {
            // Tick 0 only draws the intro box, so it is on screen while the stage loads during the
            // next frame.
            drawPuzzleIntro(g);
            stateTicks++;
        } else {
            if (stateTicks == 1) {
                gameCanvas.addCommand(okCommand);
                gameCanvas.addCommand(cancelCommand);
                try {
                    // A missing stage record or a failed load drops the stage and returns to the
                    // title menu.
                    loadRegionStage();
                } catch (Exception e) {
                    releaseStage();
                    setState(2);
                    return;
                }
                // The cursor starts on a random slot and the camera jumps there without gliding.
                cursorSlot = randomRange(0, regionStages[stageOffset + 2]);
                setCameraTarget(regionStages[stageOffset + 3 + cursorSlot * 8 + 0] & 0xFF, regionStages[stageOffset + 3 + cursorSlot * 8 + 1] & 0xFF);
                cameraX = targetX;
                cameraY = targetY;
                phase = 0;
                dirtyFlags |= 1;
            }
            if (redrawPending) {
                dirtyFlags |= 1;
                redrawPending = false;
            }
            if (phase == 0) {
                if (lastCommand == okCommand) {
                    // The answer is right when the cursor is on stageSlots[solvedCount]. A wrong
                    // answer shows texts[30] with the name of the slot actually chosen.
                    if (cursorSlot == stageSlots[solvedCount]) {
                        promptBottom = BitmapFont.encodeText(0, texts[27]);
                        promptFont = 0;
                        soundManager.playSound(0);
                    } else {
                        promptTop = BitmapFont.encodeText(0, texts[30]);
                        String word = textTables[2][regionStages[stageOffset + 3 + cursorSlot * 8 + 3] & 0xFF].toUpperCase();
                        // Words at least as wide as the 106 px prompt box are written in the smaller font 1.
                        promptFont = (BitmapFont.textWidth(0, word) < 106) ? (byte) 0 : (byte) 1;
                        promptBottom = BitmapFont.encodeText(promptFont, word);
                        soundManager.playSound(1);
                    }
                    phase = 2;
                    dirtyFlags |= 16;
                } else if ((keysPressedNow & 0x4010) != 0) {
                    // Bytes 4 to 7 of a slot record give the neighbour for each direction: 0x4010
                    // reads byte 5, 0x1008 byte 7, 0x402 byte 4 and 0x10004 byte 6. -1 leaves the
                    // cursor in place.
                    byte nb = regionStages[stageOffset + 3 + cursorSlot * 8 + 5];
                    if (nb != -1) {
                        cursorSlot = nb;
                        setCameraTarget(regionStages[stageOffset + 3 + cursorSlot * 8 + 0] & 0xFF, regionStages[stageOffset + 3 + cursorSlot * 8 + 1] & 0xFF);
                        moveCamera();
                    }
                } else if ((keysPressedNow & 0x1008) != 0) {
                    byte nb = regionStages[stageOffset + 3 + cursorSlot * 8 + 7];
                    if (nb != -1) {
                        cursorSlot = nb;
                        setCameraTarget(regionStages[stageOffset + 3 + cursorSlot * 8 + 0] & 0xFF, regionStages[stageOffset + 3 + cursorSlot * 8 + 1] & 0xFF);
                        moveCamera();
                    }
                } else if ((keysPressedNow & 0x402) != 0) {
                    byte nb = regionStages[stageOffset + 3 + cursorSlot * 8 + 4];
                    if (nb != -1) {
                        cursorSlot = nb;
                        setCameraTarget(regionStages[stageOffset + 3 + cursorSlot * 8 + 0] & 0xFF, regionStages[stageOffset + 3 + cursorSlot * 8 + 1] & 0xFF);
                        moveCamera();
                    }
                } else if ((keysPressedNow & 0x10004) != 0) {
                    byte nb = regionStages[stageOffset + 3 + cursorSlot * 8 + 6];
                    if (nb != -1) {
                        cursorSlot = nb;
                        setCameraTarget(regionStages[stageOffset + 3 + cursorSlot * 8 + 0] & 0xFF, regionStages[stageOffset + 3 + cursorSlot * 8 + 1] & 0xFF);
                        moveCamera();
                    }
                }
            } else if (phase == 1) {
                // Input is ignored in phase 1 until moveCamera reaches the target and sets phase
                // back to 0.
                moveCamera();
            } else if (phase == 2 && lastCommand == okCommand) {
                promptTop = null;
                promptBottom = null;
                if (cursorSlot == stageSlots[solvedCount]) {
                    solvedCount++;
                    attempts++;
                    correct++;
                    // After the last slot the stage ends. A score above the level's fifth entry
                    // leads to name entry, and any other score to the scores screen.
                    if (solvedCount == stageSlots.length) {
                        releaseStage();
                        setState(isHighScore() ? 7 : 5);
                        return;
                    }
                    // Tint the solved region by how many misses it took
                    int tc;
                    switch (slotHits[solvedCount - 1]) {
                        case 0:
                            tc = 0xFFFFFF;
                            break;
                        case 1:
                            tc = 0xFFF3F3;
                            break;
                        case 2:
                            tc = 0xFFFF93;
                            break;
                        default:
                            tc = 0xFFFE22;
                            break;
                    }
                    // The solved slot's region, found through paletteSlots by byte 2 of its
                    // record, takes the tint, and the PNG palette is rewritten with it.
                    paletteMap[paletteSlots[regionStages[stageOffset + 3 + stageSlots[solvedCount - 1] * 8 + 2]]] = (short) tc;
                    PngWriter.writePalette(levelImageData, paletteMap);
                    levelImage = null;
                    // The old image is dropped and collected before the new one is decoded from
                    // the same bytes, so both need not be held at once.
                    System.gc();
                    levelImage = Image.createImage(levelImageData, 0, levelImageData.length);
                    // The detail line now names the next slot to find.
                    detailText = BitmapFont.encodeText(0, textTables[2][regionStages[stageOffset + 3 + stageSlots[solvedCount] * 8 + 3] & 0xFF].toUpperCase());
                    dirtyFlags |= 64;
                    phase = 0;
                    dirtyFlags |= 16;
                } else {
                    attempts++;
                    slotHits[solvedCount]++;
                    // On the third miss for the same step, the cursor is moved onto the right
                    // slot. setCameraTarget sets phase 1, and phase stays there until the glide
                    // ends.
                    if (slotHits[solvedCount] >= 3) {
                        cursorSlot = stageSlots[solvedCount];
                        setCameraTarget(regionStages[stageOffset + 3 + cursorSlot * 8 + 0] & 0xFF, regionStages[stageOffset + 3 + cursorSlot * 8 + 1] & 0xFF);
                        moveCamera();
                    } else {
                        phase = 0;
                        dirtyFlags |= 16;
                    }
                }
                updateStats();
                dirtyFlags |= 32;
            }
            if ((dirtyFlags & 1) != 0) {
                drawPuzzleScreen(g);
            } else {
                if ((dirtyFlags & 32) != 0) {
                    drawStatus(g);
                }
                if ((dirtyFlags & 64) != 0) {
                    drawSubHeader(g);
                }
                if ((dirtyFlags & 64) != 0) {
                    drawDetailLine(g);
                }
            }
            // Bits 1 or 16 redraw the puzzle view. The image is drawn top-left at minus the camera
            // offset and clipped to rows 33 to 113.
            if ((dirtyFlags & 17) != 0) {
                g.setClip(0, 33, 128, 81);
                g.drawImage(levelImage, 0 - cameraX, 33 - cameraY, 20);
                g.setClip(0, 0, 128, 128);
                if (phase == 2) {
                    drawPrompt(g);
                }
            }
            // The cursor square blinks only while input is taken.
            if (phase == 0) {
                drawCursorBlink(g);
            }
            stateTicks++;
            // Cancel opens the pause menu but keeps all stage data, so the stage can be resumed
            // where it was.
            if (lastCommand == cancelCommand) {
                setState(13);
            }
        }
    }

    /**
     * Fills the whole screen and shows texts[7] alone in the prompt box.
     */
    private void drawPuzzleIntro(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(0x8899BB);
        g.fillRect(0, 0, 128, 128);
        promptTop = null;
        promptBottom = BitmapFont.encodeText(0, texts[7]);
        drawPrompt(g);
    }

    /**
     * Puzzle type 1. The flow matches drawPuzzleRegions, with two differences. Slot names are
     * 16-bit indices into textTables[3], taken from bytes 2 and 3 with the low byte first. Solved
     * slots are shown by coloured markers instead of recolouring.
     */
    private void drawPuzzlePoints(Graphics g) {
        // Tick 0 draws only the intro, so the stage loads one frame later, as in
        // drawPuzzleRegions.
        if (stateTicks == 0) {
            drawPuzzleIntro(g);
            stateTicks++;
        } else {
            if (stateTicks == 1) {
                gameCanvas.addCommand(okCommand);
                gameCanvas.addCommand(cancelCommand);
                try {
                    loadPointStage();
                } catch (Exception e) {
                    releaseStage();
                    setState(2);
                    return;
                }
                cursorSlot = randomRange(0, pointStages[stageOffset + 2]);
                setCameraTarget(pointStages[stageOffset + 3 + cursorSlot * 8 + 0] & 0xFF, pointStages[stageOffset + 3 + cursorSlot * 8 + 1] & 0xFF);
                cameraX = targetX;
                cameraY = targetY;
                phase = 0;
                dirtyFlags |= 1;
            }
            if (redrawPending) {
                dirtyFlags |= 1;
                redrawPending = false;
            }
            if (phase == 0) {
                if (lastCommand == okCommand) {
                    if (cursorSlot == stageSlots[solvedCount]) {
                        promptBottom = BitmapFont.encodeText(0, texts[27]);
                        promptFont = 0;
                        soundManager.playSound(0);
                    } else {
                        promptTop = BitmapFont.encodeText(0, texts[30]);
                        // Slot bytes 2 and 3 combine into one index: bytes 0x34 and 0x01 give
                        // textTables[3] entry 0x0134.
                        String word = textTables[3][(pointStages[stageOffset + 3 + cursorSlot * 8 + 2] & 0xFF) | (pointStages[stageOffset + 3 + cursorSlot * 8 + 3] & 0xFF) << 8].toUpperCase();
                        promptFont = (BitmapFont.textWidth(0, word) < 106) ? (byte) 0 : (byte) 1;
                        promptBottom = BitmapFont.encodeText(promptFont, word);
                        soundManager.playSound(1);
                    }
                    phase = 2;
                    dirtyFlags |= 16;
                } else if ((keysPressedNow & 0x4010) != 0) {
                    byte nb = pointStages[stageOffset + 3 + cursorSlot * 8 + 5];
                    if (nb != -1) {
                        cursorSlot = nb;
                        setCameraTarget(pointStages[stageOffset + 3 + cursorSlot * 8 + 0] & 0xFF, pointStages[stageOffset + 3 + cursorSlot * 8 + 1] & 0xFF);
                        moveCamera();
                    }
                } else if ((keysPressedNow & 0x1008) != 0) {
                    byte nb = pointStages[stageOffset + 3 + cursorSlot * 8 + 7];
                    if (nb != -1) {
                        cursorSlot = nb;
                        setCameraTarget(pointStages[stageOffset + 3 + cursorSlot * 8 + 0] & 0xFF, pointStages[stageOffset + 3 + cursorSlot * 8 + 1] & 0xFF);
                        moveCamera();
                    }
                } else if ((keysPressedNow & 0x402) != 0) {
                    byte nb = pointStages[stageOffset + 3 + cursorSlot * 8 + 4];
                    if (nb != -1) {
                        cursorSlot = nb;
                        setCameraTarget(pointStages[stageOffset + 3 + cursorSlot * 8 + 0] & 0xFF, pointStages[stageOffset + 3 + cursorSlot * 8 + 1] & 0xFF);
                        moveCamera();
                    }
                } else if ((keysPressedNow & 0x10004) != 0) {
                    byte nb = pointStages[stageOffset + 3 + cursorSlot * 8 + 6];
                    if (nb != -1) {
                        cursorSlot = nb;
                        setCameraTarget(pointStages[stageOffset + 3 + cursorSlot * 8 + 0] & 0xFF, pointStages[stageOffset + 3 + cursorSlot * 8 + 1] & 0xFF);
                        moveCamera();
                    }
                }
            } else if (phase == 1) {
                moveCamera();
            } else if (phase == 2 && lastCommand == okCommand) {
                promptTop = null;
                promptBottom = null;
                if (cursorSlot == stageSlots[solvedCount]) {
                    solvedCount++;
                    attempts++;
                    correct++;
                    if (solvedCount == stageSlots.length) {
                        releaseStage();
                        setState(isHighScore() ? 7 : 5);
                        return;
                    }
                    // The detail line moves on to the next slot; the image itself is not changed
                    // in this puzzle kind.
                    detailText = BitmapFont.encodeText(0, textTables[3][(pointStages[stageOffset + 3 + stageSlots[solvedCount] * 8 + 2] & 0xFF) | (pointStages[stageOffset + 3 + stageSlots[solvedCount] * 8 + 3] & 0xFF) << 8].toUpperCase());
                    dirtyFlags |= 64;
                    phase = 0;
                    dirtyFlags |= 16;
                } else {
                    attempts++;
                    slotHits[solvedCount]++;
                    if (slotHits[solvedCount] >= 3) {
                        cursorSlot = stageSlots[solvedCount];
                        setCameraTarget(pointStages[stageOffset + 3 + cursorSlot * 8 + 0] & 0xFF, pointStages[stageOffset + 3 + cursorSlot * 8 + 1] & 0xFF);
                        moveCamera();
                    } else {
                        phase = 0;
                        dirtyFlags |= 16;
                    }
                }
                updateStats();
                dirtyFlags |= 32;
            }
            if ((dirtyFlags & 1) != 0) {
                drawPuzzleScreen(g);
            } else {
                if ((dirtyFlags & 32) != 0) {
                    drawStatus(g);
                }
                if ((dirtyFlags & 64) != 0) {
                    drawSubHeader(g);
                }
                if ((dirtyFlags & 64) != 0) {
                    drawDetailLine(g);
                }
            }
            if ((dirtyFlags & 17) != 0) {
                g.setClip(0, 33, 128, 81);
                g.drawImage(levelImage, 0 - cameraX, 33 - cameraY, 20);
                // Markers are drawn while the view clip is still set, so any part outside rows 33
                // to 113 is cut off.
                drawSlotMarkers(g);
                g.setClip(0, 0, 128, 128);
                if (phase == 2) {
                    drawPrompt(g);
                }
            }
            if (phase == 0) {
                drawCursorBlink(g);
            }
            stateTicks++;
            if (lastCommand == cancelCommand) {
                setState(13);
            }
        }
    }

    /**
     * Multiple choice puzzle: pickChoices builds four options, five rows can show, and the option
     * whose value equals solvedCount is right. Misses are counted in attempts only, so there is no
     * forced reveal.
     */
    private void drawPuzzleChoices(Graphics g) {
        if (stateTicks == 0) {
            drawPuzzleIntro(g);
            stateTicks++;
        } else {
            if (stateTicks == 1) {
                gameCanvas.addCommand(okCommand);
                gameCanvas.addCommand(cancelCommand);
                try {
                    loadChoiceStage();
                } catch (Exception e) {
                    releaseStage();
                    setState(2);
                    return;
                }
                phase = 0;
                dirtyFlags |= 1;
            }
            if (redrawPending) {
                dirtyFlags |= 1;
                redrawPending = false;
            }
            if (phase == 0) {
                if ((keysPressedNow & 0x402) != 0) {
                    if (--selectedIndex < 0) {
                        selectedIndex = (byte) (menuItems.length - 1);
                        menuScroll = selectedIndex - Math.min(menuItems.length, 5) + 1;
                    } else if (selectedIndex < menuScroll) {
                        menuScroll = selectedIndex;
                    }
                    dirtyFlags |= 16;
                } else if ((keysPressedNow & 0x10004) != 0) {
                    if (++selectedIndex >= menuItems.length) {
                        selectedIndex = 0;
                        menuScroll = selectedIndex;
                    } else if (selectedIndex >= menuScroll + 5) {
                        menuScroll = selectedIndex - 5 + 1;
                    }
                    dirtyFlags |= 16;
                } else if (lastCommand == okCommand) {
                    // Options hold stageSlots positions, and the right one is the position being
                    // asked now.
                    if (slotHits[selectedIndex] == solvedCount) {
                        promptBottom = BitmapFont.encodeText(0, texts[27]);
                        promptFont = 0;
                        soundManager.playSound(0);
                    } else {
                        promptBottom = BitmapFont.encodeText(0, texts[28]);
                        promptFont = 0;
                        soundManager.playSound(1);
                    }
                    phase = 2;
                    dirtyFlags |= 16;
                }
            } else if (phase == 2 && lastCommand == okCommand) {
                promptTop = null;
                promptBottom = null;
                if (slotHits[selectedIndex] == solvedCount) {
                    solvedCount++;
                    attempts++;
                    correct++;
                    if (solvedCount == stageSlots.length) {
                        releaseStage();
                        setState(isHighScore() ? 7 : 5);
                        return;
                    }
                    // A right answer draws a new question and a new set of options.
                    pickChoices();
                    dirtyFlags |= 64;
                    phase = 0;
                    dirtyFlags |= 16;
                } else {
                    attempts++;
                    phase = 0;
                    dirtyFlags |= 16;
                }
                updateStats();
                dirtyFlags |= 32;
            }
            if ((dirtyFlags & 1) != 0) {
                drawPuzzleScreen(g);
            } else {
                if ((dirtyFlags & 32) != 0) {
                    drawStatus(g);
                }
                if ((dirtyFlags & 64) != 0) {
                    drawSubHeader(g);
                }
                if ((dirtyFlags & 64) != 0) {
                    drawDetailLine(g);
                }
            }
            if ((dirtyFlags & 17) != 0) {
                g.setColor(0x8899BB);
                g.fillRect(0, 33, 128, 81);
                g.setColor(0xDDCCBB);
                g.drawRect(5, 37, 118, 73);
                // Rows are 14 px apart from y 43. choiceLabels lines up with menuItems because
                // both come from slotHits.
                for (int i2 = 0; i2 < Math.min(menuItems.length, 5); i2++) {
                    drawGlyphItem(g, choiceLabels[i2 + menuScroll], 12, 43 + i2 * 14, selectedIndex == i2 + menuScroll);
                }
                drawVerticalScroll(g, selectedIndex);
                if (phase == 2) {
                    drawPointer(g, 12, 43 + (selectedIndex - menuScroll) * 14);
                    drawPrompt(g);
                }
            }
            if (phase == 0) {
                drawPointer(g, 12, 43 + (selectedIndex - menuScroll) * 14);
            }
            stateTicks++;
            if (lastCommand == cancelCommand) {
                setState(13);
            }
        }
    }

    /**
     * Picture puzzle: up to six pictures in a three-column grid, from which the player picks the
     * one named in the detail line.
     */
    private void drawPuzzlePictures(Graphics g) {
        if (stateTicks == 0) {
            drawPuzzleIntro(g);
            stateTicks++;
        } else {
            if (stateTicks == 1) {
                gameCanvas.addCommand(okCommand);
                gameCanvas.addCommand(cancelCommand);
                try {
                    loadPictureStage();
                } catch (Exception e) {
                    releaseStage();
                    setState(2);
                    return;
                }
                phase = 0;
                dirtyFlags |= 1;
            }
            if (redrawPending) {
                dirtyFlags |= 1;
                redrawPending = false;
            }
            if (phase == 0) {
                if ((keysPressedNow & 0x402) != 0) {
                    // Cells are numbered row by row in three columns, so cell 4 is row 1, column
                    // 1. Up needs row 1, and down needs row 0 and a cell below; with 5 pictures,
                    // cell 2 cannot move down since cell 5 does not exist.
                    if (cursorSlot > 2) {
                        cursorSlot -= 3;
                        dirtyFlags |= 16;
                    }
                } else if ((keysPressedNow & 0x10004) != 0) {
                    if (cursorSlot / 3 < 1 && cursorSlot + 3 < slotHits.length) {
                        cursorSlot += 3;
                        dirtyFlags |= 16;
                    }
                } else if ((keysPressedNow & 0x1008) != 0) {
                    if (cursorSlot % 3 > 0) {
                        cursorSlot--;
                        dirtyFlags |= 16;
                    }
                } else if ((keysPressedNow & 0x4010) != 0) {
                    if (cursorSlot % 3 < 2 && cursorSlot + 1 < slotHits.length) {
                        cursorSlot++;
                        dirtyFlags |= 16;
                    }
                } else if (lastCommand == okCommand) {
                    if (slotHits[cursorSlot] == solvedCount) {
                        promptBottom = BitmapFont.encodeText(0, texts[27]);
                        promptFont = 0;
                        soundManager.playSound(0);
                    } else {
                        promptTop = BitmapFont.encodeText(0, texts[30]);
                        // A wrong pick shows texts[30] with the name of the picture that was
                        // chosen.
                        String word = textTables[2][pictureStages[stageOffset + 2 + stageSlots[slotHits[cursorSlot]] * 3 + 0] & 0xFF].toUpperCase();
                        promptFont = (BitmapFont.textWidth(0, word) < 106) ? (byte) 0 : (byte) 1;
                        promptBottom = BitmapFont.encodeText(promptFont, word);
                        soundManager.playSound(1);
                    }
                    phase = 2;
                    dirtyFlags |= 16;
                }
            } else if (phase == 2 && lastCommand == okCommand) {
                promptTop = null;
                promptBottom = null;
                if (slotHits[cursorSlot] == solvedCount) {
                    solvedCount++;
                    attempts++;
                    correct++;
                    if (solvedCount == stageSlots.length) {
                        releaseStage();
                        setState(isHighScore() ? 7 : 5);
                        return;
                    }
                    pickSlots();
                    dirtyFlags |= 64;
                    phase = 0;
                    dirtyFlags |= 16;
                } else {
                    attempts++;
                    phase = 0;
                    dirtyFlags |= 16;
                }
                updateStats();
                dirtyFlags |= 32;
            }
            if ((dirtyFlags & 1) != 0) {
                drawPuzzleScreen(g);
            } else {
                if ((dirtyFlags & 32) != 0) {
                    drawStatus(g);
                }
                if ((dirtyFlags & 64) != 0) {
                    drawSubHeader(g);
                }
                if ((dirtyFlags & 64) != 0) {
                    drawDetailLine(g);
                }
            }
            if ((dirtyFlags & 17) != 0) {
                g.setColor(0x8899BB);
                g.fillRect(0, 33, 128, 81);
                g.setColor(0x88);
                // The 41 by 28 highlight frame is centred on the cell centre at column * 42 + 21,
                // row * 40 + 20, inside the area that starts at y 33.
                g.drawRect(0 + (cursorSlot % 3 * 42 + 21 - 20 - 1), 33 + (cursorSlot / 3 * 40 + 20 - 13 - 1), 41, 28);
                for (int i2 = 0; i2 < slotHits.length; i2++) {
                    int dx = i2 % 3 * 42 + 21;
                    int dy = i2 / 3 * 40 + 20;
                    // Byte 1 of the item picks sheet 6 + pal, and byte 2 picks the frame, drawn at
                    // the cell centre.
                    int pal = pictureStages[stageOffset + 2 + stageSlots[slotHits[i2]] * 3 + 1] & 0xFF;
                    int frm = pictureStages[stageOffset + 2 + stageSlots[slotHits[i2]] * 3 + 2] & 0xFF;
                    SpriteSheet.sheets[6 + pal].drawFrame(frm, dx + 0, dy + 33, 3);
                }
                if (phase == 2) {
                    drawPrompt(g);
                }
            }
            stateTicks++;
            if (lastCommand == cancelCommand) {
                setState(13);
            }
        }
    }

    /**
     * Pause menu built on drawMenuList. It opens with the stage data still loaded, and each item
     * keeps, restarts or releases it.
     */
    private void drawPauseMenu(Graphics g) {
        if (stateTicks == 0) {
            gameCanvas.addCommand(selectCommand);
            dirtyFlags |= 1;
            setScreenText(texts[10], null, texts[24], 0, false);
            menuItems = pauseMenuItems;
            selectedIndex = 0;
            textScroll = 0;
            textScrollDir = 1;
            textWidth = BitmapFont.textWidth(1, texts[menuItems[selectedIndex]]);
            setupScroll(5);
        }
        drawMenuList(g);
        stateTicks++;
        if (lastCommand == selectCommand) {
            headerText = null;
            footerText = null;
            switch (menuItems[selectedIndex]) {
                case 8:
                    releaseStage();
                    setState(2);
                    break;
                case 11:
                    removeAllCommands();
                    gameCanvas.addCommand(okCommand);
                    gameCanvas.addCommand(cancelCommand);
                    // Resuming sets state directly instead of calling setState, so stateTicks is
                    // not reset to 0 and the intro frame is skipped. Commands are added again by
                    // hand, and redrawPending forces the full redraw.
                    switch (levelTable[selectedStage*4 + 2]) {
                        case 0:
                            state = 9;
                            break;
                        case 1:
                            state = 10;
                            break;
                        case 2:
                            // The pause menu replaced menuItems, so the choice list is pointed
                            // back at slotHits.
                            menuItems = slotHits;
                            selectedIndex = 0;
                            setupScroll(5);
                            state = 11;
                            break;
                        case 3:
                            state = 12;
                            break;
                    }
                    redrawPending = true;
                    break;
                case 12:
                    // Restart drops the stage and enters the same kind again, which reloads it and
                    // shuffles it anew.
                    releaseStage();
                    switch (levelTable[selectedStage*4 + 2]) {
                        case 0:
                            setState(9);
                            break;
                        case 1:
                            setState(10);
                            break;
                        case 2:
                            setState(11);
                            break;
                        case 3:
                            setState(12);
                            break;
                    }
                    break;
                case 13:
                    // fromPauseMenu makes Back on the next screen come back here. The scores
                    // screen browses selectedStage, so the level being played is kept in
                    // pausedStage.
                    fromPauseMenu = true;
                    pausedStage = selectedStage;
                    setState(5);
                    break;
                case 18:
                    fromPauseMenu = true;
                    setState(3);
                    break;
                case 20:
                    // Leaving the game from here also saves.
                    releaseStage();
                    saveProgress();
                    setState(-1);
                    break;
            }
        }
    }

    /**
     * Full background for the menu screens. The list or body areas are drawn over it by the
     * caller.
     */
    private void drawMenuScreen(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(0x8899BB);
        g.fillRect(0, 0, 128, 128);
        drawTopBar(g);
        drawBottomBar(g);
    }

    /**
     * Top band: a 15 px header strip with the encoded header, a dark line at y 14, a 10 px strip
     * with titleText, and a light line at y 24. Lists and bodies start below y 25.
     */
    private void drawTopBar(Graphics g) {
        int titleY = 0;
        g.setColor(0x113322);
        g.fillRect(0, titleY, 128, 15);
        titleY += 15;
        g.setColor(0);
        g.fillRect(0, titleY - 1, 128, 1);
        g.setColor(0x556666);
        g.fillRect(0, titleY, 128, 10);
        titleY += 10;
        g.setColor(0xDDCCBB);
        g.fillRect(0, titleY - 1, 128, 1);
        SpriteSheet.sheets[4].drawFrame(0, 0, 10, 20);
        if (headerText != null) {
            BitmapFont.setColor((short) 0xFF90);
            BitmapFont.drawGlyphs(headerText, 0, 124, 3, 24);
        }
        BitmapFont.setColor((short) 0xFFFF);
        BitmapFont.drawString(titleText, 1, 124, 16, 24);
    }

    /**
     * Bottom band from y 114: a 10 px strip holding the footer marquee, then a 4 px base from y
     * 124, with sheet 4 frames 1 and 2 placed on the bottom edge at x 0 and x 128.
     */
    private void drawBottomBar(Graphics g) {
        int slotY = 124;
        g.setColor(0x004444);
        g.fillRect(0, slotY, 128, 4);
        g.setColor(0x667777);
        g.fillRect(0, slotY, 128, 1);
        slotY -= 10;
        g.setColor(0x556666);
        g.fillRect(0, slotY, 128, 10);
        g.setColor(0);
        g.fillRect(0, slotY, 128, 1);
        SpriteSheet.sheets[4].drawFrame(1, 0, 128, 36);
        SpriteSheet.sheets[4].drawFrame(2, 128, 128, 40);
    }

    private void drawFooterText(Graphics g) {
        if (footerText != null) {
            BitmapFont.setColor((short) 0xF000);
            g.setClip(29, 117, 70, 5);
            g.setColor(0x556666);
            g.fillRect(29, 117, 70, 5);
            // The footer slides left one pixel per frame through the 70 px window from x 29. It
            // starts at x 99 and each cycle lasts 70 + footerWidth frames, so a 50 px text enters,
            // crosses and leaves in 120 frames.
            BitmapFont.drawGlyphs(footerText, 1, 99 - stateTicks % (70 + footerWidth), 117, 20);
            g.setClip(0, 0, 128, 128);
        }
    }

    /**
     * Draws one list row 102 px wide. A selected row shifts 4 px right and shows its full text
     * sliding inside an 82 px clip; an unselected row shows the text cut to 82 px with a trailing
     * ellipsis.
     */
    private void drawListItem(Graphics g, String text, int cx, int cy, boolean selected) {
        if (selected) {
            g.setColor(0xFF9900);
            g.fillRect(cx + 4, cy, 98, 10);
            g.setColor(0xFF5500);
            g.drawRect(cx + 4, cy, 98, 10);
            BitmapFont.setColor((short) 0xF000);
            g.setClip(cx + 10, cy + 3, 82, BitmapFont.getLineHeight(1));
            BitmapFont.drawString(text, 1, cx + 10 - textScroll, cy + 3, 20);
            g.setClip(0, 0, 128, 128);
            // Only labels wider than 82 px move. The direction flips once textScroll passes either
            // end, so a 90 px label travels from 0 up to 9 and back down to -1 before turning
            // again.
            if (textWidth > 82) {
                textScroll += textScrollDir;
                if (textScroll < 0 || textScroll > textWidth - 82) {
                    textScrollDir = -textScrollDir;
                }
            }
        } else {
            g.setColor(0x668888);
            g.fillRect(cx, cy, 102, 10);
            g.setColor(0x335566);
            g.drawRect(cx, cy, 102, 10);
            BitmapFont.setColor((short) 0xF000);
            BitmapFont.drawString(BitmapFont.truncateText(1, text, 82, "..."), 1, cx + 10, cy + 3, 20);
        }
        // Dark lines below and to the right of the row give a drop shadow.
        g.setColor(0x112222);
        g.drawLine(cx, cy + 12, cx + 104, cy + 12);
        g.drawLine(cx + 104, cy, cx + 104, cy + 12);
    }

    /**
     * Draws the thumb of the 69 px track at x 119 for the text menus and bodies, only when
     * setupScroll or setScreenText enabled it.
     */
    private void drawVerticalScroll(Graphics g, int pos) {
        if (scrollbarVisible) {
            g.setColor(0x8899BB);
            g.fillRect(119, 35, 2, 69);
            int barY = 35;
            if (scrollMax > 0) {
                // The thumb moves over 65 px: position 3 of scrollMax 6 puts it at 35 + 32 = 67.
                // With scrollMax 0 it sits at the bottom.
                barY += 65 * pos / scrollMax;
            } else {
                barY += 65;
            }
            g.setColor(0xFF5500);
            g.fillRect(119, barY, 2, 4);
        }
    }

    /**
     * Clears a 9 by 12 area left of the row, then draws the pointer from sheet 4, with frame 3
     * shifted sideways by the wave table value for this frame.
     */
    private void drawPointer(Graphics g, int px, int py) {
        g.setColor(0x8899BB);
        g.fillRect(px - 5, py, 9, 12);
        SpriteSheet.sheets[4].drawFrame(4, px, py, 20);
        // Indexing by stateTicks modulo the table length repeats the motion with the table's
        // period.
        SpriteSheet.sheets[4].drawFrame(3, px - 5 + WaveTable.waveTable[stateTicks % WaveTable.waveTable.length], py, 20);
    }

    /**
     * Draws the texts[5] label strip above the level list and then the world selector inside it.
     */
    private void drawTitleBar(Graphics g) {
        g.setColor(0x335566);
        g.fillRect(5, 27, 118, 12);
        g.setColor(0xDDCCBB);
        g.drawRect(5, 27, 118, 12);
        BitmapFont.setColor((short) 0xFFFF);
        BitmapFont.drawString(texts[5], 1, 11, 31, 20);
        drawWorldSelector(g);
    }

    /**
     * Redraws only the world name box and its arrows, which is all a world change needs when the
     * rest of the screen stays.
     */
    private void drawWorldSelector(Graphics g) {
        g.setColor(0xdddddd);
        g.fillRect(47, 29, 70, 8);
        g.setColor(0);
        g.drawLine(47, 29, 117, 29);
        g.drawLine(47, 29, 47, 37);
        g.setColor(0xDDCCBB);
        g.drawLine(47, 37, 117, 37);
        g.drawLine(117, 29, 117, 37);
        BitmapFont.setColor((short) 0xF000);
        // worldCodes values are used directly as textTables[0] indices.
        BitmapFont.drawString(textTables[0][worldCodes[worldIndex * 1 + 0]].toUpperCase(), 1, 82, 31, 17);
        drawTriangle(g, 45, 33, -1);
        drawTriangle(g, 119, 33, 1);
    }

    /**
     * Three vertical lines of 5, 3 and 1 px form an arrow with its flat side at ox. dir -1 points
     * it left and 1 right.
     */
    private void drawTriangle(Graphics g, int ox, int oy, int dir) {
        g.setColor(0xFF9900);
        g.drawLine(ox, oy - 2, ox, oy + 2);
        ox += dir;
        g.drawLine(ox, oy - 1, ox, oy + 1);
        ox += dir;
        g.drawLine(ox, oy, ox, oy);
    }

    /**
     * Same row look as drawListItem, but for glyph arrays encoded in advance, with no sliding and
     * no truncation.
     */
    private void drawGlyphItem(Graphics g, short[] glyphs, int cx, int cy, boolean selected) {
        if (selected) {
            g.setColor(0xFF9900);
            g.fillRect(cx + 4, cy, 98, 10);
            g.setColor(0xFF5500);
            g.drawRect(cx + 4, cy, 98, 10);
        } else {
            g.setColor(0x668888);
            g.fillRect(cx, cy, 102, 10);
            g.setColor(0x335566);
            g.drawRect(cx, cy, 102, 10);
        }
        g.setColor(0x112222);
        g.drawLine(cx, cy + 12, cx + 104, cy + 12);
        g.drawLine(cx + 104, cy, cx + 104, cy + 12);
        BitmapFont.setColor((short) 0xF000);
        BitmapFont.drawGlyphs(glyphs, 1, cx + 10, cy + 3, 20);
    }

    /**
     * Full redraw of the puzzle frame: background, header rows and footer bar. The puzzle view is
     * drawn by the caller.
     */
    private void drawPuzzleScreen(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(0x8899BB);
        g.fillRect(0, 0, 128, 128);
        drawHeaderSection(g);
        drawFooterBar(g);
    }

    /**
     * Stacks the puzzle header: title rows 0 to 8, a black line at 9, subtitle 10 to 18, a line at
     * 19, detail 20 to 31, and a light line at 32, so the puzzle view starts at y 33. y only
     * places the separator lines; the helpers use fixed positions.
     */
    private void drawHeaderSection(Graphics g) {
        int y = 0;
        drawStageTitle(g);
        y += 9;
        g.setColor(0);
        g.fillRect(0, y++, 128, 1);
        drawSubHeader(g);
        y += 9;
        g.setColor(0x112222);
        g.fillRect(0, y++, 128, 1);
        drawDetailLine(g);
        y += 12;
        g.setColor(0xDDCCBB);
        g.fillRect(0, y, 128, 1);
    }

    /**
     * Also called alone under bit 64 to refresh the detail line when the item to find changes.
     */
    private void drawDetailLine(Graphics g) {
        g.setColor(0x556666);
        g.fillRect(0, 20, 128, 12);
        if (detailText != null) {
            BitmapFont.setColor((short) 0xFF90);
            // Text at least 128 px wide in font 0 is drawn in font 1 so it fits the screen.
            int tw = BitmapFont.measureLine(0, detailText, 0);
            BitmapFont.drawGlyphs(detailText, tw < 128 ? 0 : 1, 64, 22, 17);
        }
    }

    /**
     * Also called alone under bit 64, together with drawDetailLine.
     */
    private void drawSubHeader(Graphics g) {
        g.setColor(0x335566);
        g.fillRect(0, 10, 128, 9);
        if (subtitleText != null) {
            BitmapFont.setColor((short) 0xFFFF);
            BitmapFont.drawGlyphs(subtitleText, 1, 64, 12, 17);
        }
    }

    /**
     * Writes the percentage into the 70 px middle of the footer strip, over its own background, so
     * bit 32 can refresh it alone.
     */
    private void drawStatus(Graphics g) {
        if (statusText != null) {
            g.setColor(0x335566);
            g.fillRect(29, 117, 70, BitmapFont.getLineHeight(1));
            BitmapFont.setColor((short) 0xFFFF);
            BitmapFont.drawGlyphs(statusText, 1, 64, 117, 17);
        }
    }

    /**
     * Drawn only as part of a full puzzle redraw, since the title does not change within a stage.
     */
    private void drawStageTitle(Graphics g) {
        g.setColor(0x113322);
        g.fillRect(0, 0, 128, 9);
        if (stageTitle != null) {
            BitmapFont.setColor((short) 0xFFFF);
            BitmapFont.drawGlyphs(stageTitle, 1, 3, 2, 20);
        }
    }

    /**
     * Bottom rows: base 125 to 127, a light line at 124, the status strip 115 to 123 and a line at
     * 114, so the puzzle view ends at row 113.
     */
    private void drawFooterBar(Graphics g) {
        int statusY = 125;
        g.setColor(0x004444);
        g.fillRect(0, statusY, 128, 3);
        statusY--;
        g.setColor(0x667777);
        g.fillRect(0, statusY, 128, 1);
        statusY -= 9;
        g.setColor(0x335566);
        g.fillRect(0, statusY, 128, 9);
        statusY--;
        g.setColor(0x668888);
        g.fillRect(0, statusY, 128, 1);
        drawStatus(g);
        SpriteSheet.sheets[4].drawFrame(1, 0, 128, 36);
        SpriteSheet.sheets[4].drawFrame(2, 128, 128, 40);
    }

    /**
     * Box of 106 by 28 px at (10, 58) with a shadow on the right and bottom, drawn over the puzzle
     * view.
     */
    private void drawPrompt(Graphics g) {
        g.setColor(0x668888);
        g.fillRect(10, 58, 106, 28);
        g.setColor(0xFF5500);
        g.drawRect(10, 58, 106, 28);
        g.setColor(0x112222);
        g.drawLine(10, 88, 118, 88);
        g.drawLine(118, 58, 118, 88);
        if (promptTop != null) {
            BitmapFont.setColor((short) 0xFFFF);
            BitmapFont.drawGlyphs(promptTop, 1, 64, 63, 17);
        }
        if (promptBottom != null) {
            BitmapFont.setColor((short) 0xFF90);
            // With two lines the bottom one sits under promptTop. Alone, it is drawn with anchor
            // value 3 instead of 17 at the same y.
            if (promptTop != null) {
                BitmapFont.drawGlyphs(promptBottom, promptFont, 64, 73, 17);
            } else {
                BitmapFont.drawGlyphs(promptBottom, promptFont, 64, 73, 3);
            }
        }
    }

    /**
     * Draws the cursor square around the selected slot; the caller calls it only in phase 0.
     */
    private void drawCursorBlink(Graphics g) {
        // Eight-frame cycle: frames 4 to 7 draw yellow, and frames 0 to 3 draw blue.
        g.setColor(stateTicks % 8 - 4 >= 0 ? 0xFFFF00 : 0xFF);
        // The 8 px square is centred on the cursor in screen terms: image x minus cameraX, and
        // image y minus cameraY plus 33.
        g.drawRect(0 - cameraX + cursorX - 4, 33 - cameraY + cursorY - 4, 8, 8);
    }

    /**
     * Marks every slot of the point stage, solved or not, using the point records at stageOffset.
     */
    private void drawSlotMarkers(Graphics g) {
        for (int i2 = 0; i2 < stageSlots.length; i2++) {
            byte slotId = stageSlots[i2];
            int sx = pointStages[stageOffset + 3 + slotId * 8 + 0] & 0xFF;
            int sy = pointStages[stageOffset + 3 + slotId * 8 + 1] & 0xFF;
            // Only slots inside the 128 by 81 view are drawn.
            if (sx >= cameraX && sx < cameraX + 128 && sy >= cameraY && sy < cameraY + 81) {
                int mc;
                if (i2 < solvedCount) {
                    // Solved slots are coloured by the misses recorded for their step: white for
                    // none, then green, orange and red for three or more. Slots still to find are
                    // drawn in one orange.
                    switch (slotHits[i2]) {
                        case 0:
                            mc = 0xFFFFFF;
                            break;
                        case 1:
                            mc = 0x33FF33;
                            break;
                        case 2:
                            mc = 0xFF9933;
                            break;
                        default:
                            mc = 0xEE2222;
                            break;
                    }
                } else {
                    mc = 0xFF5500;
                }
                g.setColor(mc);
                // Two overlapping rectangles, 5 by 3 and 3 by 5, make a small plus sign centred on
                // the slot.
                g.fillRect(sx + 0 - cameraX - 2, sy + 33 - cameraY - 2 + 1, 5, 3);
                g.fillRect(sx + 0 - cameraX - 2 + 1, sy + 33 - cameraY - 2, 3, 5);
            }
        }
    }

    /**
     * Shared list handling for texts-indexed menus with five visible rows. It moves the selection,
     * redraws the rows as the bits ask, then draws the pointer and footer each frame.
     */
    private void drawMenuList(Graphics g) {
        if ((keysPressedNow & 0x402) != 0) {
            if (--selectedIndex < 0) {
                selectedIndex = (byte) (menuItems.length - 1);
                // The six pause items wrap from index 0 to index 5 with menuScroll 1.
                menuScroll = selectedIndex - Math.min(menuItems.length, 5) + 1;
            } else if (selectedIndex < menuScroll) {
                menuScroll = selectedIndex;
            }
            textScroll = 0;
            textScrollDir = 1;
            textWidth = BitmapFont.textWidth(1, texts[menuItems[selectedIndex]]);
            dirtyFlags |= 2;
        } else if ((keysPressedNow & 0x10004) != 0) {
            if (++selectedIndex >= menuItems.length) {
                selectedIndex = 0;
                menuScroll = selectedIndex;
            } else if (selectedIndex >= menuScroll + 5) {
                menuScroll = selectedIndex - 5 + 1;
            }
            textScroll = 0;
            textScrollDir = 1;
            textWidth = BitmapFont.textWidth(1, texts[menuItems[selectedIndex]]);
            dirtyFlags |= 2;
        }
        if ((dirtyFlags & 1) != 0) {
            drawMenuScreen(g);
        }
        if ((dirtyFlags & 3) != 0) {
            g.setColor(0x8899BB);
            g.fillRect(0, 25, 128, 89);
            g.setColor(0xDDCCBB);
            g.drawRect(5, 29, 118, 81);
            for (int i2 = 0; i2 < Math.min(menuItems.length, 5); i2++) {
                drawListItem(g, texts[menuItems[i2 + menuScroll]], 12, 35 + i2 * 14, selectedIndex == i2 + menuScroll);
            }
            drawVerticalScroll(g, selectedIndex);
        } else if (textWidth > 82) {
            drawListItem(g, texts[menuItems[selectedIndex]], 12, 35 + (selectedIndex - menuScroll) * 14, true);
        }
        drawPointer(g, 12, 35 + (selectedIndex - menuScroll) * 14);
        drawFooterText(g);
    }

    /**
     * Scrolls a wrapped body by one line height per frame while a key is held, clamped to
     * 0..scrollMax, and redraws the 104 by 69 text panel on bits 1 or 4.
     */
    private void drawScrollableBody(Graphics g) {
        if (scrollMax > 0) {
            // keysHeld is used here, not edges, so holding the key keeps the text moving.
            if ((keysHeld & 0x10004) != 0) {
                menuScroll += scrollStep;
                if (menuScroll > scrollMax) {
                    menuScroll = scrollMax;
                }
                dirtyFlags |= 4;
            }
            if ((keysHeld & 0x402) != 0) {
                menuScroll -= scrollStep;
                if (menuScroll < 0) {
                    menuScroll = 0;
                }
                dirtyFlags |= 4;
            }
        }
        if ((dirtyFlags & 1) != 0) {
            g.setColor(0xDDCCBB);
            g.drawRect(5, 29, 118, 81);
            g.setColor(0x112222);
            g.drawLine(11, 34, 116, 34);
            g.drawLine(11, 34, 11, 104);
            g.setColor(0xDDCCBB);
            g.drawLine(11, 104, 116, 104);
            g.drawLine(116, 34, 116, 104);
        }
        if ((dirtyFlags & 5) != 0) {
            g.setColor(0xDDDDDD);
            g.fillRect(12, 35, 104, 69);
            BitmapFont.setColor((short) 0xF000);
            BitmapFont.drawWrapped(bodyText, 1, 14, 39, 101, 62, -menuScroll, bodyAlign);
            drawVerticalScroll(g, menuScroll);
        }
    }

    /**
     * Draws a 6 px box at (cx, cy) and fills a 3 px square in its middle when the flag matching
     * type, 21 for music or 22 for sound, is set.
     */
    private void drawCheckbox(Graphics g, int type, int cx, int cy) {
        g.setColor(0xEEEEEE);
        g.fillRect(cx, cy, 6, 6);
        g.setColor(0x112222);
        g.drawLine(cx, cy, cx + 6, cy);
        g.drawLine(cx, cy, cx, cy + 6);
        g.setColor(0xDDCCBB);
        g.drawLine(cx, cy + 6, cx + 6, cy + 6);
        g.drawLine(cx + 6, cy, cx + 6, cy + 6);
        boolean checked = false;
        switch (type) {
            case 21:
                checked = musicEnabled;
                break;
            case 22:
                checked = soundEnabled;
                break;
        }
        if (checked) {
            g.setColor(0x112222);
            g.fillRect(cx + 2, cy + 2, 3, 3);
        }
    }

    /**
     * Thumb for the four-row level list. Its 55 px track starts at y 49, so the thumb moves
     * between 49 and 100.
     */
    private void drawStageMenuScroll(Graphics g, int pos) {
        if (scrollbarVisible) {
            g.setColor(0x8899BB);
            g.fillRect(119, 49, 2, 55);
            int barY = 49;
            if (scrollMax > 0) {
                barY += 51 * pos / scrollMax;
            } else {
                barY += 51;
            }
            g.setColor(0xFF5500);
            g.fillRect(119, barY, 2, 4);
        }
    }

    /**
     * Collects, in table order, the levels whose byte 1 matches the selected world code, then
     * resets selection and scroll. At least one level must match, since the first entry's width is
     * measured right away.
     */
    private void buildLevelList() {
        int count = 0;
        byte[] temp = new byte[levelTable.length / 4];
        for (int i2 = 0; i2 < levelTable.length; i2 += 4) {
            if (levelTable[i2 + 1] == worldCodes[worldIndex * 1 + 0]) {
                temp[count++] = (byte) (i2 / 4);
            }
        }
        menuItems = new byte[count];
        System.arraycopy(temp, 0, menuItems, 0, count);
        temp = null;
        setupScroll(4);
        selectedIndex = 0;
        textScroll = 0;
        textScrollDir = 1;
        // The first entry is selected, so its label width decides whether it slides.
        textWidth = BitmapFont.textWidth(1, textTables[1][levelTable[menuItems[selectedIndex]*4 + 3]&0xff].toUpperCase());
    }

    /**
     * Walks the chain of region records by key, and finds each next record at 3 + 8 * slots bytes
     * on. If the walk reaches the end, it throws so the caller returns to the title menu.
     */
    private void loadRegionStage() throws Exception {
        stageTitle = BitmapFont.encodeText(1, textTables[1][levelTable[selectedStage*4 + 3]&0xff].toUpperCase());
        subtitleText = BitmapFont.encodeText(1, texts[29]);
        int j2 = 0;
        while (j2 < regionStages.length) {
            if (regionStages[j2 + 0] == selectedStageKey) {
                stageOffset = j2;
                stageSlots = new byte[regionStages[j2 + 2]];
                slotHits = new byte[stageSlots.length];
                for (int si = 0; si < stageSlots.length; si++) {
                    stageSlots[si] = (byte) si;
                }
                solvedCount = 0;
                // The shuffled order is the order in which slots are asked.
                shuffle(stageSlots);
                try {
                    resourceStream = "".getClass().getResourceAsStream("/md.pak");
                    // Byte 1 picks the image within md.pak. A read error is only printed, and
                    // decoding the image then fails in buildRegionPalette.
                    levelImageData = PngWriter.createPngFromStream(resourceStream, regionStages[j2 + 1]);
                    resourceStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                buildRegionPalette();
                break;
            }
            j2 += 3 + regionStages[j2 + 2] * 8;
        }
        // A found record leaves j2 below the length through break, so this only throws when no key
        // matched.
        if (j2 >= regionStages.length) {
            throw new Exception();
        }
        attempts = 0;
        correct = 0;
        updateStats();
        detailText = BitmapFont.encodeText(0, textTables[2][regionStages[stageOffset + 3 + stageSlots[solvedCount] * 8 + 3] & 0xFF].toUpperCase());
    }

    /**
     * Same search and setup as loadRegionStage over pointStages. It builds the uniform point
     * palette instead of region colours, and names the first slot through a 16-bit textTables[3]
     * index.
     */
    private void loadPointStage() throws Exception {
        stageTitle = BitmapFont.encodeText(1, textTables[1][levelTable[selectedStage*4 + 3]&0xff].toUpperCase());
        subtitleText = BitmapFont.encodeText(1, texts[29]);
        int j2 = 0;
        while (j2 < pointStages.length) {
            if (pointStages[j2 + 0] == selectedStageKey) {
                stageOffset = j2;
                stageSlots = new byte[pointStages[j2 + 2]];
                slotHits = new byte[stageSlots.length];
                for (int si = 0; si < stageSlots.length; si++) {
                    stageSlots[si] = (byte) si;
                }
                solvedCount = 0;
                shuffle(stageSlots);
                try {
                    resourceStream = "".getClass().getResourceAsStream("/md.pak");
                    levelImageData = PngWriter.createPngFromStream(resourceStream, pointStages[j2 + 1]);
                    resourceStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                buildPointPalette();
                break;
            }
            j2 += 3 + pointStages[j2 + 2] * 8;
        }
        if (j2 >= pointStages.length) {
            throw new Exception();
        }
        attempts = 0;
        correct = 0;
        updateStats();
        detailText = BitmapFont.encodeText(0, textTables[3][(pointStages[stageOffset + 3 + stageSlots[solvedCount] * 8 + 2] & 0xFF) | (pointStages[stageOffset + 3 + stageSlots[solvedCount] * 8 + 3] & 0xFF) << 8].toUpperCase());
    }

    /**
     * Finds the choice record by key, with each record taking 2 + 3 * count bytes, shuffles the
     * asking order and builds the first question. No image is loaded for this kind.
     */
    private void loadChoiceStage() throws Exception {
        stageTitle = BitmapFont.encodeText(1, textTables[1][levelTable[selectedStage*4 + 3]&0xff].toUpperCase());
        int j2 = 0;
        while (j2 < choiceStages.length) {
            if (choiceStages[j2 + 0] == selectedStageKey) {
                stageOffset = j2;
                stageSlots = new byte[choiceStages[j2 + 1]];
                for (int si = 0; si < stageSlots.length; si++) {
                    stageSlots[si] = (byte) si;
                }
                solvedCount = 0;
                shuffle(stageSlots);
                break;
            }
            // A count byte of 0 moves only 2 bytes on, so a chain of well-formed records still
            // reaches the end.
            j2 += 2 + choiceStages[j2 + 1] * 3;
        }
        if (j2 >= choiceStages.length) {
            throw new Exception();
        }
        attempts = 0;
        correct = 0;
        updateStats();
        pickChoices();
    }

    /**
     * Builds four options: three distinct wrong stageSlots positions and the right one at a random
     * place. The stage needs at least five items, or the retry loop below cannot find enough
     * distinct wrong values.
     */
    private void pickChoices() {
        slotHits = new byte[4];
        // Pick distinct wrong answers, then put the right one at a random place
        for (int i2 = 0; i2 < slotHits.length; i2++) {
            do {
                boolean dup = false;
                // Draws a position in 0..length - 1 and retries while it equals solvedCount or
                // repeats an earlier pick.
                slotHits[i2] = (byte) randomRange(0, stageSlots.length);
                if (slotHits[i2] != solvedCount) {
                    for (int j2 = 0; j2 < i2; j2++) {
                        if (slotHits[j2] == slotHits[i2]) {
                            dup = true;
                            break;
                        }
                    }
                } else {
                    dup = true;
                }
                if (!dup)
                    break;
            } while (true);
        }
        // Overwriting a random option with solvedCount leaves three distinct wrong ones: [5, 2, 7,
        // 1] with solvedCount 3 and place 2 becomes [5, 2, 3, 1].
        slotHits[randomRange(0, slotHits.length)] = (byte) solvedCount;
        // A coin flip sets the direction: either the detail shows a textTables[2] name and the
        // options are textTables[3] labels, or the reverse.
        useTextChoices = randomRange(0, 2) == 1;
        if (useTextChoices) {
            subtitleText = BitmapFont.encodeText(1, texts[31]);
            detailText = BitmapFont.encodeText(0, textTables[2][choiceStages[stageOffset + 2 + stageSlots[solvedCount] * 3 + 0] & 0xFF].toUpperCase());
            choiceLabels = new short[4][];
            for (int i2 = 0; i2 < choiceLabels.length; i2++) {
                choiceLabels[i2] = BitmapFont.encodeText(1, textTables[3][(choiceStages[stageOffset + 2 + stageSlots[slotHits[i2]] * 3 + 1] & 0xFF) | (choiceStages[stageOffset + 2 + stageSlots[slotHits[i2]] * 3 + 2] & 0xFF) << 8].toUpperCase());
            }
        } else {
            subtitleText = BitmapFont.encodeText(1, texts[32]);
            detailText = BitmapFont.encodeText(0, textTables[3][(choiceStages[stageOffset + 2 + stageSlots[solvedCount] * 3 + 1] & 0xFF) | (choiceStages[stageOffset + 2 + stageSlots[solvedCount] * 3 + 2] & 0xFF) << 8].toUpperCase());
            choiceLabels = new short[4][];
            for (int i2 = 0; i2 < choiceLabels.length; i2++) {
                choiceLabels[i2] = BitmapFont.encodeText(1, textTables[2][choiceStages[stageOffset + 2 + stageSlots[slotHits[i2]] * 3 + 0] & 0xFF].toUpperCase());
            }
        }
        // The choice list reads slotHits through menuItems. Four options fit in five rows, so
        // setupScroll hides the scrollbar.
        menuItems = slotHits;
        selectedIndex = 0;
        setupScroll(5);
    }

    /**
     * Same search as loadChoiceStage over pictureStages, with each record taking 2 + 3 * count
     * bytes, then picks the first set of pictures with pickSlots.
     */
    private void loadPictureStage() throws Exception {
        stageTitle = BitmapFont.encodeText(1, textTables[1][levelTable[selectedStage*4 + 3]&0xff].toUpperCase());
        int j2 = 0;
        while (j2 < pictureStages.length) {
            if (pictureStages[j2 + 0] == selectedStageKey) {
                stageOffset = j2;
                stageSlots = new byte[pictureStages[j2 + 1]];
                for (int si = 0; si < stageSlots.length; si++) {
                    stageSlots[si] = (byte) si;
                }
                solvedCount = 0;
                shuffle(stageSlots);
                break;
            }
            j2 += 2 + pictureStages[j2 + 1] * 3;
        }
        if (j2 >= pictureStages.length) {
            throw new Exception();
        }
        attempts = 0;
        correct = 0;
        updateStats();
        pickSlots();
    }

    /**
     * Shows a random subset of at most six items that includes the one asked now, and resets the
     * grid cursor to cell 0.
     */
    private void pickSlots() {
        slotHits = new byte[Math.min(6, stageSlots.length)];
        byte[] temp = new byte[stageSlots.length];
        for (byte i2 = 0; i2 < temp.length; i2++) {
            temp[i2] = i2;
        }
        shuffle(temp);
        System.arraycopy(temp, 0, slotHits, 0, slotHits.length);
        boolean found = false;
        for (int i2 = 0; i2 < slotHits.length; i2++) {
            if (slotHits[i2] == solvedCount) {
                found = true;
                break;
            }
        }
        // If the subset misses it, a random cell is overwritten: [4, 0, 2] with solvedCount 1 can
        // become [4, 1, 2]. The values come from a permutation, so no duplicates result.
        if (!found) {
            slotHits[randomRange(0, slotHits.length)] = (byte) solvedCount;
        }
        subtitleText = BitmapFont.encodeText(1, texts[33]);
        detailText = BitmapFont.encodeText(0, textTables[2][pictureStages[stageOffset + 2 + stageSlots[solvedCount] * 3 + 0] & 0xFF].toUpperCase());
        choiceLabels = new short[slotHits.length][];
        for (int i2 = 0; i2 < choiceLabels.length; i2++) {
            choiceLabels[i2] = BitmapFont.encodeText(1, textTables[2][pictureStages[stageOffset + 2 + stageSlots[slotHits[i2]] * 3 + 0] & 0xFF].toUpperCase());
        }
        cursorSlot = 0;
    }

    /**
     * Builds texts[6] followed by the truncated percentage: 3 right of 4 answers gives 75%, and 0
     * attempts show 0%.
     */
    private void updateStats() {
        statusText = BitmapFont.encodeText(1, texts[6] + (attempts == 0 ? "0" : String.valueOf(correct * 100 / attempts)) + "%");
    }

    /**
     * Builds the region palette and decodes levelImage. The three fixed entries are set only when
     * paletteMap is new; after that, every slot region gets the same unsolved colour.
     */
    private void buildRegionPalette() {
        if (paletteMap == null) {
            paletteMap = new short[256];
            // paletteSlots maps the first three entries to palette positions. Slot regions also
            // go through paletteSlots, indexed by byte 2 of the slot record.
            paletteMap[paletteSlots[0]] = (short) 0xF888;
            paletteMap[paletteSlots[1]] = (short) 0xF008;
            paletteMap[paletteSlots[2]] = (short) 0xF000;
        }
        // Each slot's region goes through paletteSlots by byte 2 of its record, the same path
        // drawPuzzleRegions uses for tinting.
        for (int i2 = 0; i2 < regionStages[stageOffset + 2]; i2++) {
            paletteMap[paletteSlots[regionStages[stageOffset + 3 + i2 * 8 + 2]]] = (short) 0xF080;
        }
        PngWriter.writePalette(levelImageData, paletteMap);
        levelImage = null;
        System.gc();
        levelImage = Image.createImage(levelImageData, 0, levelImageData.length);
    }

    /**
     * Unlike buildRegionPalette, this resets every palette entry on each call.
     */
    private void buildPointPalette() {
        if (paletteMap == null) {
            paletteMap = new short[256];
        }
        // Every entry first takes the same colour, so any colours left from an earlier stage are
        // overwritten.
        for (int i2 = 0; i2 < paletteMap.length; i2++) {
            paletteMap[i2] = (short) 0xF080;
        }
        paletteMap[paletteSlots[0]] = (short) 0xF080;
        paletteMap[paletteSlots[1]] = (short) 0xF008;
        paletteMap[paletteSlots[2]] = (short) 0xF000;
        PngWriter.writePalette(levelImageData, paletteMap);
        levelImage = null;
        System.gc();
        levelImage = Image.createImage(levelImageData, 0, levelImageData.length);
    }

    /**
     * With more items than perPage rows, scrollMax is the last item index, so the thumb follows
     * selectedIndex. Lists that fit hide the bar, and both cases start scrolled to the top.
     */
    private void setupScroll(int perPage) {
        if (menuItems.length > perPage) {
            scrollbarVisible = true;
            menuScroll = 0;
            scrollMax = menuItems.length - 1;
            scrollStep = 1;
        } else {
            scrollbarVisible = false;
            menuScroll = 0;
            scrollMax = 0;
            scrollStep = 0;
        }
    }

    /**
     * Centres the view on the point where the image allows. Cursor (200, 30) gives target (136,
     * -10), clamped to (127, 0). The limits keep the 128 by 81 view within x 0 to 254 and y 0 to
     * 254. Sets phase 1 so input waits for the glide.
     */
    private void setCameraTarget(int px, int py) {
        cursorY = py;
        cursorX = px;
        targetX = cursorX - 64;
        if (targetX < 0) {
            targetX = 0;
        } else if (targetX > 127) {
            targetX = 127;
        }
        targetY = cursorY - 40;
        if (targetY < 0) {
            targetY = 0;
        } else if (targetY > 174) {
            targetY = 174;
        }
        phase = 1;
    }

    /**
     * Moves each axis up to 3 px toward the target per call, without passing it: from 0 to 10 the
     * camera goes 3, 6, 9, 10 over four frames. Reaching both targets sets phase 0, and bit 16
     * redraws the view each step.
     */
    private void moveCamera() {
        if (cameraX < targetX) {
            cameraX += 3;
            if (cameraX > targetX) {
                cameraX = targetX;
            }
        } else if (cameraX > targetX) {
            cameraX -= 3;
            if (cameraX < targetX) {
                cameraX = targetX;
            }
        }
        if (cameraY < targetY) {
            cameraY += 3;
            if (cameraY > targetY) {
                cameraY = targetY;
            }
        } else if (cameraY > targetY) {
            cameraY -= 3;
            if (cameraY < targetY) {
                cameraY = targetY;
            }
        }
        if (cameraX == targetX && cameraY == targetY) {
            phase = 0;
        }
        dirtyFlags |= 16;
    }

    /**
     * Drops all per-stage data. A null paletteMap makes buildRegionPalette recreate the fixed entries.
     */
    private void releaseStage() {
        // Everything nulled here is rebuilt by the load methods, so a stage can be restarted or a
        // new one entered afterwards.
        stageTitle = null;
        subtitleText = null;
        detailText = null;
        stageSlots = null;
        slotHits = null;
        choiceLabels = null;
        menuItems = null;
        levelImageData = null;
        paletteMap = null;
        levelImage = null;
        promptTop = null;
        promptBottom = null;
        statusText = null;
        System.gc();
    }

    /**
     * A score counts when it beats the level's fifth entry. With entries 90, 80, 70, 0, 0 a score
     * of 1 already qualifies, and a score equal to the fifth entry does not.
     */
    private boolean isHighScore() {
        int score = attempts > 0 ? correct * 100 / attempts : 0;
        int base = selectedStage * 5;
        return score > highScoreValues[base + 5 - 1];
    }

    /**
     * Inserts the score into the level's five sorted entries and drops the old fifth one.
     */
    private void recordHighScore() {
        int score = attempts > 0 ? correct * 100 / attempts : 0;
        int base = selectedStage * 5;
        if (score > highScoreValues[base + 5 - 1]) {
            int slot;
            // Shifts lower entries down while the score beats the entry above. With 90, 80, 70,
            // 60, 50 and score 75, 60 and 70 move down and 75 lands in slot 2. A tie goes below
            // the existing entry.
            for (slot = 4; slot > 0 && score > highScoreValues[base + slot - 1]; slot--) {
                highScoreNames[base + slot] = highScoreNames[base + slot - 1];
                highScoreValues[base + slot] = highScoreValues[base + slot - 1];
            }
            highScoreNames[base + slot] = nameBuffer.trim();
            highScoreValues[base + slot] = (byte) score;
        }
    }

    /**
     * One loading step per call, in order 0 to 10. Later steps depend on earlier ones: step 7
     * sizes the default score table from levelTable, and step 10 labels the commands from texts.
     */
    private void loadResources(int idx) throws IOException {
        switch (idx) {
            case 0:
                resourceStream = "".getClass().getResourceAsStream("/ft.pak");
                SpriteSheet.loadSheet(2, resourceStream);
                SpriteSheet.loadSheet(3, resourceStream);
                resourceStream.close();
                break;
            case 1:
                resourceStream = "".getClass().getResourceAsStream("/fonts.pak");
                // Room for two fonts, then each is read from fonts.pak in order.
                BitmapFont.allocateFonts((byte) 2);
                BitmapFont.loadFont(resourceStream, (byte) 0, (byte) 2);
                BitmapFont.loadFont(resourceStream, (byte) 1, (byte) 3);
                resourceStream.close();
                break;
            case 2:
                resourceStream = "".getClass().getResourceAsStream("/fs.pak");
                SpriteSheet.loadSheet(5, resourceStream);
                resourceStream.close();
                break;
            case 3:
                // Soft keys are set up halfway through loading; setState later hides them on each
                // screen change.
                gameCanvas.enableSoftKeys();
                break;
            case 4:
                resourceStream = "".getClass().getResourceAsStream("/gt.pak");
                Object t[] = readResourceTable(resourceStream);
                texts = (String[]) t[0];
                textTables = new String[4][];
                for (int i2 = 0; i2 < textTables.length; i2++) {
                    textTables[i2] = (String[]) t[i2 + 1];
                }
                resourceStream.close();
                // Builds the title line from the MIDlet-Name and MIDlet-Version application
                // properties, with the name in upper case.
                titleText = cMIDlet.instance.getAppProperty("MIDlet-Name").toUpperCase() + " v." +
                        cMIDlet.instance.getAppProperty("MIDlet-Version");
                // falls through: game data is loaded right after the texts
            case 5:
                resourceStream = "".getClass().getResourceAsStream("/gd.pak");
                t = readResourceTable(resourceStream);
                // gd.pak holds seven tables in this order: palette slots, world codes, levels, and
                // the four stage chains.
                paletteSlots = (byte[]) t[0];
                worldCodes = (byte[]) t[1];
                levelTable = (byte[]) t[2];
                regionStages = (byte[]) t[3];
                pointStages = (byte[]) t[4];
                choiceStages = (byte[]) t[5];
                pictureStages = (byte[]) t[6];
                resourceStream.close();
                break;
            case 6:
                resourceStream = "".getClass().getResourceAsStream("/fd.pak");
                // Six sheets, 6 to 11, which the picture puzzle reads as sheets[6 + pal].
                for (int i2 = 6; i2 < 12; i2++) {
                    SpriteSheet.loadSheet(i2, resourceStream);
                }
                resourceStream.close();
                break;
            case 7:
                loadProgress();
                break;
            case 8:
                soundManager = new SoundPlayer();
                soundManager.load();
                break;
            case 9:
                resourceStream = "".getClass().getResourceAsStream("/mm.pak");
                SpriteSheet.loadSheet(4, resourceStream);
                resourceStream.close();
                break;
            case 10:
                // Last step: commands can be labelled now that texts is loaded, and the shared
                // selection and world index start at 0.
                createCommands();
                selectedIndex = 0;
                resourceStream = null;
                worldIndex = 0;
                System.gc();
                break;
        }
    }

    /**
     * Select and OK share type and priority, as do Back, Cancel and Quit. Each screen adds only
     * the pair it needs.
     */
    private void createCommands() {
        okCommand = new Command(texts[0], Command.OK, 1);
        backCommand = new Command(texts[1], Command.BACK, 2);
        selectCommand = new Command(texts[2], Command.OK, 1);
        cancelCommand = new Command(texts[3], Command.BACK, 2);
        quitCommand = new Command(texts[4], Command.BACK, 2);
    }

    /**
     * Each screen sets up its own commands and text on its tick 0, so they are cleared here first.
     * dirtyFlags = 1 makes the first frame a full redraw.
     */
    private void setState(int newState) {
        removeAllCommands();
        gameCanvas.setSoftKeysVisible(false);
        stateTicks = 0;
        state = newState;
        dirtyFlags = 1;
    }

    /**
     * Removes all five commands, so it does not matter which ones the current screen had added.
     */
    private void removeAllCommands() {
        gameCanvas.removeCommand(okCommand);
        gameCanvas.removeCommand(backCommand);
        gameCanvas.removeCommand(selectCommand);
        gameCanvas.removeCommand(cancelCommand);
        gameCanvas.removeCommand(quitCommand);
    }

    /**
     * Drops the loaded tables and commands and closes sound before the MIDlet is destroyed.
     */
    private void releaseAll() {
        if (soundManager != null) {
            soundManager.close();
            soundManager = null;
        }
        texts = null;
        textTables = null;
        worldCodes = null;
        levelTable = null;
        regionStages = pointStages = choiceStages = pictureStages = null;
        menuItems = null;
        headerText = bodyText = footerText = null;
        removeAllCommands();
        okCommand = backCommand = cancelCommand = selectCommand = quitCommand = null;
    }

    /**
     * Writes the single progress record: music and sound flags, the name, the entry count, each
     * name with empty text for a free slot, then the raw score bytes. Any failure is caught, and
     * the store is still closed.
     */
    private void saveProgress() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("ST-1", true);
            RecordEnumeration re = store.enumerateRecords(null, null, false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The field order here must match the reads in loadProgress.
            dos.writeBoolean(musicEnabled);
            dos.writeBoolean(soundEnabled);
            dos.writeUTF(nameBuffer);
            dos.writeShort(highScoreNames.length);
            for (int i2 = 0; i2 < highScoreNames.length; i2++) {
                dos.writeUTF(highScoreNames[i2] != null ? highScoreNames[i2] : "");
            }
            dos.write(highScoreValues);
            dos.close();
            byte[] buf = baos.toByteArray();
            baos = null;
            // The record is written padded to a fixed size
            byte[] b = new byte[saveSize - 4];
            System.arraycopy(buf, 0, b, 0, buf.length);
            // The old record is deleted before the new one is added, so the store keeps one
            // record, which is what loadProgress expects.
            if (re.hasNextElement()) {
                store.deleteRecord(re.nextRecordId());
            }
            store.addRecord(b, 0, b.length);
            re = null;
            b = null;
        } catch (Exception e) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
                store = null;
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Reads the progress record into the settings, name and score fields, or sets defaults when
     * the store does not hold exactly one record.
     */
    private void loadProgress() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("ST-1", true);
            RecordEnumeration re = store.enumerateRecords(null, null, false);
            try {
                // Without exactly one record, defaults apply: both audio flags on, a name of eight
                // spaces, five empty entries per level, and the default saveSize.
                if (re.numRecords() == 1) {
                    byte[] b = store.getRecord(re.nextRecordId());
                    // saveSize follows the stored record's length; saveProgress writes saveSize - 4
                    // bytes, so the record keeps its length.
                    saveSize = b.length + 4;
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
                    musicEnabled = dis.readBoolean();
                    soundEnabled = dis.readBoolean();
                    nameBuffer = dis.readUTF();
                    // The stored count sizes both score arrays, so the table shape comes from the
                    // record, not from levelTable.
                    highScoreNames = new String[dis.readShort()];
                    for (int i2 = 0; i2 < highScoreNames.length; i2++) {
                        highScoreNames[i2] = dis.readUTF();
                        // Empty names were written for null slots and are turned back into null,
                        // which the scores screen treats as the end of the list.
                        if ("".equals(highScoreNames[i2])) {
                            highScoreNames[i2] = null;
                        }
                    }
                    highScoreValues = new byte[highScoreNames.length];
                    readFully(dis, highScoreValues);
                    dis.close();
                    dis = null;
                    b = null;
                } else {
                    musicEnabled = true;
                    soundEnabled = true;
                    saveSize = 10144;
                    StringBuffer s = new StringBuffer();
                    for (int i2 = 0; i2 < 8; i2++) {
                        s.append(" ");
                    }
                    nameBuffer = s.toString();
                    highScoreNames = new String[levelTable.length / 4 * 5];
                    highScoreValues = new byte[highScoreNames.length];
                }
            } catch (InvalidRecordIDException e) {
                re.reset();
            }
            re = null;
        } catch (Exception e) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
                store = null;
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Reads a table pack: a byte count of tables, then for each table an int size, a byte type and
     * that many elements. The result holds String[], short[] or byte[] values in file order.
     */
    public static Object[] readResourceTable(InputStream src) throws IOException {
        Object array = null;
        DataInputStream dis = new DataInputStream(src);
        byte numTables = dis.readByte();
        Object tables[] = new Object[numTables];
        // Each table: int size, byte type (0 = strings, 3 = shorts, other = bytes)
        for (int i2 = 0; i2 < numTables; i2++) {
            int size = dis.readInt();
            // Any type other than 0 or 3 is read as plain bytes.
            switch (dis.readByte()) {
                case 0: {
                    array = new String[size];
                    tables[i2] = array;
                    for (int ri = 0; ri < size; ri++) {
                        ((String[]) array)[ri] = dis.readUTF();
                    }
                    break;
                }
                case 3: {
                    array = new short[size];
                    tables[i2] = array;
                    for (int ri = 0; ri < size; ri++) {
                        ((short[]) array)[ri] = dis.readShort();
                    }
                    break;
                }
                default: {
                    array = new byte[size];
                    tables[i2] = array;
                    for (int ri = 0; ri < size; ri++) {
                        ((byte[]) array)[ri] = dis.readByte();
                    }
                }
            }
        }
        array = null;
        return tables;
    }

    /**
     * Returns a value from min up to max - 1: randomRange(0, 4) gives 0 to 3. max must be greater
     * than min, since the span is used as a divisor.
     */
    public static int randomRange(int min, int max) {
        return min + Math.abs(rng.nextInt() % (max - min));
    }

    /**
     * Mixes the array with 5 * length random swaps. An empty array is left as is because the loop
     * runs zero times.
     */
    public static void shuffle(byte[] a) {
        int last = a.length * 5;
        for (int i2 = 0; i2 < last; i2++) {
            int i1 = randomRange(0, a.length);
            int i3 = randomRange(0, a.length);
            byte b = a[i1];
            a[i1] = a[i3];
            a[i3] = b;
        }
    }

    /**
     * Calls read until the buffer is full or the stream ends, since a single read may return fewer
     * bytes than asked.
     */
    public static int readFully(InputStream in, byte[] buf) throws IOException {
        int ofs = 0;
        int rd;
        do {
            rd = in.read(buf, ofs, buf.length - ofs);
            ofs += rd;
        } while (rd != -1 && ofs < buf.length);
        return ofs;
    }

    /**
     * Encodes the header in font 0 and the footer in font 1, measuring the footer for the marquee,
     * wraps the body to 100 px, and sets the alignment and scroll state for the 61 px text window.
     */
    private void setScreenText(String header, String body, String footer, int align, boolean scroll) {
        headerText = header != null ? BitmapFont.encodeText(0, header) : null;
        if (footer != null) {
            footerText = BitmapFont.encodeText(1, footer);
            footerWidth = BitmapFont.measureLine(1, footerText, 0);
        } else {
            footerText = null;
            footerWidth = 0;
        }
        int tHeight = 0;
        if (body != null) {
            bodyText = BitmapFont.wrapText(1, body, 100);
            tHeight = BitmapFont.getTextHeight(1, bodyText);
        } else {
            bodyText = null;
        }
        scrollbarVisible = scroll;
        bodyAlign = align;
        menuScroll = 0;
        // Only text taller than the window scrolls: a body 100 px tall gives scrollMax 39, covered
        // in steps of one line height.
        if (tHeight > 61) {
            scrollMax = tHeight - 61;
        } else {
            scrollMax = 0;
        }
        scrollStep = BitmapFont.getLineHeight(1);
    }
}
