/*
 * Runs the game's menus as a state machine keyed by screenState. setScreen builds each screen's
 * items and soft-key message, tick reads CODII.pressedKeys once per frame to move the cursor and
 * choose the next screen, and render draws the current screen with the shared static graphics.
 * Most screen changes go through startTransition: the current screen slides out over several
 * ticks, then tick calls setScreen, which starts the new screen sliding in, and keys are ignored
 * while either slide runs. Text pages are split into lineBounds by wrapLines and painted by
 * drawLines. The loading screen streams stage sprites one step per tick through
 * loadNextStageSprite. All state is static, so the constructor must run and graphics must hold the
 * target Graphics before tick or render is used.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
    
    /**
     * Set by the constructor; in this class it is only used to call quit from the intro screen.
     */
    static CODII game;
    static Graphics graphics;
    static int screenHeight;
    static int screenWidth;
    static int midX;
    static int titleY;
    /**
     * Created once in the static block; smallFont and plainSmallFont are requested with the same
     * face, style and size.
     */
    static final Font smallFont;
    static final Font boldFont;
    static final Font mediumFont;
    static final Font largeFont;
    static final Font plainSmallFont;
    /**
     * Set by drawIntro on its first frame of screen 22; tick only quits once this is true and four
     * seconds have passed since that frame.
     */
    static boolean introShown;
    /**
     * Labels of the current list menu; clearMenu replaces the array with room for six on every
     * setScreen.
     */
    static String[] menuItems;
    /**
     * Small-font height plus 2 px; the row pitch for slot rows, result lines, headings and
     * subtitle spacing.
     */
    static final int lineHeight;
    static int[] menuItemWidths;
    /**
     * String id of an optional heading drawn above the menu, or -1 for none; setScreen resets it
     * before each screen sets its own.
     */
    static int titleIndex;
    static int menuItemCount;
    /**
     * Current screen id; tick, render and setScreen each switch on it, and render draws any id
     * without its own case as background plus menu.
     */
    static int screenState;
    /**
     * Target screen and starting cursor index, held by startTransition until the slide-out ends
     * and tick passes them to setScreen.
     */
    static int pendingScreen;
    /**
     * True while the current screen slides out (set by startTransition) and false while a new one
     * slides in (set by setScreen); the draw methods use it to flip the sign of the slide offset.
     */
    static boolean slidingLeft;
    /**
     * Slide progress. setScreen sets -512 and tick adds 128 per tick up to 0, so a slide-in lasts
     * four ticks; startTransition sets 128 and tick adds 128 until it reaches 1280, then switches
     * screen. Draw code turns it into pixels as offset * screenWidth / 512, e.g. -256 on a 176 px
     * wide screen gives -88.
     */
    static int transitionOffset;
    /**
     * Counter that runs 0, 1, 2, 3 and back to 0. startTransition advances it when heading to
     * screens 19 and 20 and when leaving them, and drawBackground advances it once sprite 11 is
     * loaded.
     */
    static int transitionPhase;
    /**
     * Optional line drawn by drawSubtitle; setScreen always clears it to null.
     */
    static String subtitle;
    /**
     * Number of result rows still to slide in on screen 32; setScreen sets 4 there and render
     * lowers it by one after each finished slide.
     */
    static int slideCount;
    /**
     * Ticks spent on the current screen with no slide running; setScreen resets it to 0.
     */
    static int idleTicks;
    /**
     * Start and end character index of each wrapped line, filled by wrapLines; the 128 rows cap a
     * page at 128 lines.
     */
    static short[][] lineBounds;
    static short lineCount;
    /**
     * Vertical scroll of text pages in pixels. scroll keeps it within 0..scrollMax, while the
     * credit screens 6 and 7 raise it by 2 per tick without that limit.
     */
    static int scrollY;
    static int scrollMax;
    /**
     * Time stamp for screen 22's four-second exit delay, taken when the screen is entered and
     * again on its first drawn frame.
     */
    static long lastTickTime;
    /**
     * Stage type list for the slot being loaded; loadLength is its length plus ten fixed steps,
     * and loadStep counts from 0 up to loadLength.
     */
    static int[] loadTypes;
    static int loadLength;
    static int loadStep;
    /**
     * Bit i is set when row i of the level select screen can be chosen; built by computeStats.
     */
    static int enabledMask;
    /**
     * Per level select row: how many slot entries the row defines, and how many slots from its bit
     * range in settings[2] are completed.
     */
    static int[] totalCounts;
    static int[] doneCounts;
    /**
     * One bit per slot; a slot that is not yet completed in CODII.settings[2] can still be entered
     * when its bit is set here (see tick case 20).
     */
    static int lockedMask;
    /**
     * Increased every tick; render uses it for blinking and periodic redraws, and screen 20 resets
     * it when its cursor moves.
     */
    static int frameCounter;
    /**
     * Row picked on screen 19, used as the first index into GameLevel.campaignYears.
     */
    static int selectedLevel;
    /**
     * Cursor in the current menu; on screen 20 it is the column, 0 or 1.
     */
    static int selectedIndex;
    /**
     * Column confirmed on screen 20, kept so the briefing and result screens can return to it.
     */
    static int selectedCol;
    /**
     * Icon position 0..2 within the highlighted column on screen 20.
     */
    static int subSelection;
    static int pendingArg;
    /**
     * Cleared the first time the main menu (screen 2) is built, which also schedules the first
     * music start.
     */
    static boolean firstRun;
    /**
     * Set on screen 14 when a new best value is stored; screen 32 blinks a message while it is
     * true.
     */
    static boolean newRecord;
    /**
     * Ticks spent on screen 14; render closes the black bars over the first 20, and tick leaves
     * the screen after 40.
     */
    static int splashTimer;
    /**
     * Text page panel, set by the constructor as an inset of the screen size.
     */
    static int menuX;
    static int menuY;
    static int menuWidth;
    static int menuHeight;
    /**
     * Page number 0..3 within the help screens 15 and 16; screen 4 resets it to 0 before entering
     * them.
     */
    static int attemptCount;
    /**
     * Slot id chosen on screen 20. It indexes the best value CODII.settings[3 + slot], bit slot of
     * settings[2], stageTypes and GameLevel.stageSettings.
     */
    static int selectedSlot = 0;
    /**
     * lastRedrawTime starts 1000 ms in the past and the prev values start at -1, so the first
     * render call already sees a change.
     */
    static long lastRedrawTime = -1000L;
    static boolean needsRedraw = false;
    static int prevOffset = -1;
    static int prevScroll = -1;
    static int prevStateKey = -1;
    /**
     * Anchor by align code: 0 top-left, 1 top-centred, 2 top-right.
     */
    static final int[] anchors;
    /**
     * For each slot, the type ids whose sprite pairs loadNextStageSprite loads after its ten fixed
     * steps; the 17 rows cover slots 0 to 16.
     */
    static final int[][] stageTypes;
    
    /**
     * Copies the screen geometry from GameScreen, so GameScreen's sizes must be set before
     * construction. The text panel starts 5 px from the left and 9 px from the top, and is 20 px
     * narrower and 24 px shorter than the screen.
     */
    MenuScreen(final CODII game) {
        MenuScreen.game = game;
        firstRun = true;
        MenuScreen.screenWidth = GameScreen.screenWidth;
        MenuScreen.screenHeight = GameScreen.screenHeight;
        MenuScreen.midX = GameScreen.halfWidth;
        MenuScreen.titleY = GameScreen.halfHeight;
        MenuScreen.menuX = 5;
        MenuScreen.menuWidth = MenuScreen.screenWidth - 20;
        MenuScreen.menuY = 9;
        MenuScreen.menuHeight = MenuScreen.screenHeight - 24;
    }
    
    /**
     * Runs one frame. While a slide is in progress it only moves the slide and returns. Otherwise
     * it applies the shared cursor wrap and then handles the current screen's keys. A slide-out
     * takes nine ticks from 128 to 1280 plus the tick that switches screens, and a slide-in takes
     * four, so keys pressed during those ticks are lost.
     */
    static void tick() {
        ++frameCounter;
        // A negative offset means the new screen is still sliding in.
        if (MenuScreen.transitionOffset < 0) {
            MenuScreen.transitionOffset += 128;
            return;
        }
        if (MenuScreen.transitionOffset > 0) {
            // The slide-out has finished: build the pending screen, which restarts at -512 for its
            // own slide-in.
            if (MenuScreen.transitionOffset >= 1280) {
                setScreen(MenuScreen.pendingScreen, MenuScreen.pendingArg);
                return;
            }
            MenuScreen.transitionOffset += 128;
            return;
        }
        if (MenuScreen.transitionOffset == 0) {
            // Only counted when no slide is running, which is the only way to reach this line.
            ++MenuScreen.idleTicks;
        }
        // Any bit of 0x4004 moves the cursor back and wraps from 0 to the last item; any bit of
        // 0x100008 moves it forward and wraps past the last item to 0. With three items, moving
        // back from item 0 gives 2.
        if ((CODII.pressedKeys & 0x4004) != 0x0) {
            --MenuScreen.selectedIndex;
            if (MenuScreen.selectedIndex < 0) {
                MenuScreen.selectedIndex = MenuScreen.menuItemCount - 1;
            }
        }
        if ((CODII.pressedKeys & 0x100008) != 0x0) {
            ++MenuScreen.selectedIndex;
            if (MenuScreen.selectedIndex == MenuScreen.menuItemCount) {
                MenuScreen.selectedIndex = 0;
            }
        }
        switch (MenuScreen.screenState) {
            case 0: {
                // Confirm loads the highlighted language, stores its index in settings[1] and
                // saves before moving on; screen 1 only forwards to the main menu.
                if ((CODII.pressedKeys & 0x20A00) != 0x0) {
                    CODII.loadLanguage(MenuScreen.selectedIndex);
                    CODII.settings[1] = MenuScreen.selectedIndex;
                    CODII.saveSettings();
                    startTransition(1, 0);
                }
                // 0x400 leaves through the intro screen 22, which quits after its delay; the time
                // is taken here and again when the intro is first drawn.
                if ((CODII.pressedKeys & 0x400) != 0x0) {
                    MenuScreen.lastTickTime = System.currentTimeMillis();
                    startTransition(22, 0);
                }
                // Any key refreshes the soft-key labels from the language tables at the
                // highlighted index, so the labels always appear in the language under the cursor.
                if (CODII.pressedKeys != 0) {
                    GameScreen.showMessage(CODII.languageStrings[1][MenuScreen.selectedIndex], CODII.languageStrings[2][MenuScreen.selectedIndex], -1, 15727582);
                    return;
                }
                break;
            }
            case 1: {
                return;
            }
            case 2: {
                if ((CODII.pressedKeys & 0x20A00) != 0x0) {
                    // The five items map, in the order setScreen adds them, to screens 19, 3, 4, 6
                    // and 17.
                    switch (MenuScreen.selectedIndex) {
                        case 0: {
                            startTransition(19, 0);
                            break;
                        }
                        case 1: {
                            startTransition(3, 0);
                            break;
                        }
                        case 2: {
                            startTransition(4, 0);
                            break;
                        }
                        case 3: {
                            startTransition(6, 0);
                            break;
                        }
                        case 4: {
                            startTransition(17, 0);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    return;
                }
                break;
            }
            case 3: {
                if ((CODII.pressedKeys & 0x20A00) != 0x0) {
                    switch (MenuScreen.selectedIndex) {
                        case 0: {
                            // The sound screen opens with its cursor on 1 - settings[0], because
                            // case 10 stores 1 - selectedIndex; the cursor therefore starts on the
                            // item that matches the current setting.
                            startTransition(10, 1 - CODII.settings[0]);
                            break;
                        }
                        case 1: {
                            startTransition(25, 0);
                            break;
                        }
                    }
                }
                if ((CODII.pressedKeys & 0x400) != 0x0) {
                    // Back goes to the in-game menu (screen 8) while a campaign runs, otherwise to
                    // the main menu; the argument puts the cursor on the item that opened this
                    // screen.
                    if (CODII.campaignStarted) {
                        startTransition(8, 2);
                        return;
                    }
                    startTransition(2, 1);
                    return;
                }
                break;
            }
            case 4: {
                if ((CODII.pressedKeys & 0x20A00) != 0x0) {
                    // Help always starts on page 0; item 0 leads to screen 15 and item 1 to screen
                    // 16.
                    MenuScreen.attemptCount = 0;
                    startTransition(15 + MenuScreen.selectedIndex, 0);
                }
                if ((CODII.pressedKeys & 0x400) != 0x0) {
                    if (CODII.campaignStarted) {
                        startTransition(8, 1);
                        return;
                    }
                    startTransition(2, 2);
                    return;
                }
                break;
            }
            case 5: {
                if ((CODII.pressedKeys & 0x20A00) != 0x0) {
                    // Confirm skips the slide and shows the credits at once.
                    setScreen(6, 0);
                }
                if ((CODII.pressedKeys & 0x400) != 0x0) {
                    startTransition(2, 3);
                    return;
                }
                break;
            }
            case 6: {
                if ((CODII.pressedKeys & 0x20A00) != 0x0) {
                    setScreen(7, 0);
                }
                if ((CODII.pressedKeys & 0x400) != 0x0) {
                    startTransition(2, 3);
                }
                // The credits scroll up 2 px per tick whatever the keys. Once the text and the
                // three lines after it have passed the top, screen 7 follows; the limit adds eight
                // line pitches to make room for those lines.
                MenuScreen.scrollY += 2;
                if (MenuScreen.scrollY >= (MenuScreen.lineCount + 8) * (2 + MenuScreen.mediumFont.getHeight()) + MenuScreen.screenHeight - 24) {
                    setScreen(7, 0);
                    return;
                }
                break;
            }
            case 7: {
                if ((CODII.pressedKeys & 0x400) != 0x0) {
                    startTransition(2, 3);
                }
                MenuScreen.scrollY += 2;
                // The second page ends on the main menu with the cursor on item 3, the item that
                // opens the credits.
                if (MenuScreen.scrollY >= (MenuScreen.lineCount + 2) * (2 + MenuScreen.mediumFont.getHeight()) + MenuScreen.screenHeight - 24) {
                    setScreen(2, 3);
                    return;
                }
                break;
            }
            case 8: {
                if ((CODII.pressedKeys & 0x20A00) != 0x0) {
                    switch (MenuScreen.selectedIndex) {
                        case 0: {
                            // Item 0 and the back key resume play the same way: gameState becomes
                            // 6, music stops and keys are cleared. The message shown depends on
                            // whether GameLevel.gameState is 2.
                            CODII.gameState = 6;
                            if (GameLevel.gameState == 2) {
                                GameLevel.prepareMessage();
                            }
                            SoundPlayer.stopMusic();
                            GameScreen.clearKeys();
                            if (GameLevel.gameState == 2) {
                                GameScreen.showMessage(CODII.getString(10), "", -1, GameLevel.themeColor);
                                break;
                            }
                            GameScreen.showMessage(CODII.getString(42), CODII.getString(28), 40, GameLevel.themeColor);
                            break;
                        }
                        case 1: {
                            startTransition(4, 0);
                            break;
                        }
                        case 2: {
                            startTransition(3, 0);
                            break;
                        }
                        case 3: {
                            startTransition(11, 0);
                            break;
                        }
                    }
                }
                if ((CODII.pressedKeys & 0x400) != 0x0) {
                    CODII.gameState = 6;
                    if (GameLevel.gameState == 2) {
                        GameLevel.prepareMessage();
                    }
                    SoundPlayer.stopMusic();
                    GameScreen.clearKeys();
                    if (GameLevel.gameState == 2) {
                        GameScreen.showMessage(CODII.getString(10), "", -1, GameLevel.themeColor);
                        return;
                    }
                    GameScreen.showMessage(CODII.getString(42), CODII.getString(28), 40, GameLevel.themeColor);
                    return;
                }
                break;
            }
            case 10: {
                if ((CODII.pressedKeys & 0x20A00) != 0x0) {
                    // Item 0 is stored as 1 and item 1 as 0; a stored 0 turns sound off and stops
                    // the music and all sounds.
                    CODII.settings[0] = 1 - MenuScreen.selectedIndex;
                    CODII.saveSettings();
                    if (CODII.settings[0] == 0) {
                        CODII.soundPlayer.soundEnabled = false;
                        SoundPlayer.stopMusic();
                        CODII.soundPlayer.stopAllSounds();
                    }
                    else {
                        // Turning sound on only schedules a music restart when no campaign is
                        // running.
                        if (!CODII.campaignStarted) {
                            CODII.musicRestartTimer = 15;
                        }
                        CODII.soundPlayer.soundEnabled = true;
                    }
                    startTransition(3, 0);
                }
                if ((CODII.pressedKeys & 0x400) != 0x0) {
                    startTransition(3, 0);
                    return;
                }
                break;
            }
            case 11: {
                if ((CODII.pressedKeys & 0x20A00) != 0x0) {
                    // Item 0 keeps the campaign and returns to the in-game menu on item 3; any
                    // other item ends the campaign and goes to the main menu.
                    if (MenuScreen.selectedIndex == 0) {
                        startTransition(8, 3);
                    }
                    else {
                        CODII.campaignStarted = false;
                        startTransition(2, 0);
                    }
                }
                if ((CODII.pressedKeys & 0x400) != 0x0) {
                    startTransition(8, 3);
                    return;
                }
                break;
            }
            case 12: {
                // Scrolls with held keys at 4 px per tick; confirm jumps straight to the main menu
                // without a slide.
                scroll(4, false);
                if ((CODII.pressedKeys & 0x20A00) != 0x0) {
                    setScreen(2, 0);
                    return;
                }
                break;
            }
            case 13: {
                if ((CODII.pressedKeys & 0x20A00) != 0x0) {
                    setScreen(23, 0);
                }
                if ((CODII.pressedKeys & 0x400) != 0x0) {
                    startTransition(20, MenuScreen.selectedCol);
                    return;
                }
                break;
            }
            case 14: {
                ++MenuScreen.splashTimer;
                // After 40 ticks the menu sprites are restored if stage loading freed them, and
                // the level result picks the next screen; any result other than 1 or 2 goes back
                // to the main menu.
                if (MenuScreen.splashTimer > 40) {
                    MenuScreen.newRecord = false;
                    if (CODII.sprites[3] == null) {
                        loadDefaultAssets();
                    }
                    if (GameLevel.levelResult == 1) {
                        setScreen(31, 0);
                        return;
                    }
                    if (GameLevel.levelResult == 2) {
                        setScreen(32, 0);
                        // The new value becomes the best when it is lower than the saved one, or
                        // when none is saved yet (0). For example, saved 65030 and new 61200 sets
                        // newRecord and stores 61200.
                        if (GameLevel.distanceTravelled < CODII.settings[3 + MenuScreen.selectedSlot] || CODII.settings[3 + MenuScreen.selectedSlot] == 0) {
                            MenuScreen.newRecord = true;
                            CODII.settings[3 + MenuScreen.selectedSlot] = GameLevel.distanceTravelled;
                        }
                        // Marks the slot as completed in bit selectedSlot of settings[2], saves,
                        // and rebuilds the level select masks and counts that depend on it.
                        CODII.settings[2] |= 1 << MenuScreen.selectedSlot;
                        CODII.saveSettings();
                        computeStats();
                        return;
                    }
                    setScreen(2, 0);
                    return;
                }
                break;
            }
            case 15:
            case 16: {
                scroll(4, false);
                // Up to three confirms page forward through the help text and rewrap it. On the
                // third page the left label is blanked, and further confirms do nothing.
                if (MenuScreen.attemptCount < 3 && (CODII.pressedKeys & 0x20A00) != 0x0) {
                    ++MenuScreen.attemptCount;
                    if (MenuScreen.screenState == 15) {
                        wrapPage(37 + MenuScreen.attemptCount);
                    }
                    else {
                        wrapPage(46 + MenuScreen.attemptCount);
                    }
                    if (MenuScreen.attemptCount == 3) {
                        GameScreen.showMessage("", CODII.getString(11), -1, 15727582);
                    }
                    else {
                        GameScreen.showMessage(CODII.getString(10), CODII.getString(11), -1, 15727582);
                    }
                }
                if ((CODII.pressedKeys & 0x400) != 0x0) {
                    // Returns to the help menu with the cursor on the item that opened this
                    // screen: 0 for screen 15, 1 for screen 16.
                    startTransition(4, MenuScreen.screenState - 15);
                    return;
                }
                break;
            }
            case 17: {
                if ((CODII.pressedKeys & 0x20A00) != 0x0) {
                    // Item 0 cancels back to the main menu on item 4; the other item leaves
                    // through the intro screen, which quits after its delay.
                    if (MenuScreen.selectedIndex == 0) {
                        startTransition(2, 4);
                    }
                    else {
                        MenuScreen.lastTickTime = System.currentTimeMillis();
                        startTransition(22, 0);
                    }
                }
                if ((CODII.pressedKeys & 0x400) != 0x0) {
                    startTransition(2, 4);
                    return;
                }
                break;
            }
            case 19: {
                // Confirm is ignored on rows whose bit is clear in enabledMask.
                if ((CODII.pressedKeys & 0x20A00) != 0x0 && (MenuScreen.enabledMask & 1 << MenuScreen.selectedIndex) != 0x0) {
                    MenuScreen.selectedLevel = MenuScreen.selectedIndex;
                    MenuScreen.subSelection = 0;
                    startTransition(20, 0);
                }
                if ((CODII.pressedKeys & 0x400) != 0x0) {
                    startTransition(2, 0);
                    return;
                }
                break;
            }
            case 20: {
                // The shared wrap has already moved selectedIndex, so these lines force it to
                // column 0 or 1 and reset the icon cursor and blink counter. Column 1 can only be
                // reached when the row has a second briefing at index 6.
                if ((CODII.pressedKeys & 0x4004) != 0x0) {
                    MenuScreen.selectedIndex = 0;
                    MenuScreen.subSelection = 0;
                    MenuScreen.frameCounter = 0;
                }
                if (GameLevel.campaignYears[MenuScreen.selectedLevel][6] != -1 && (CODII.pressedKeys & 0x100008) != 0x0) {
                    MenuScreen.selectedIndex = 1;
                    MenuScreen.subSelection = 0;
                    MenuScreen.frameCounter = 0;
                }
                // 0x10001 moves subSelection back and 0x40002 moves it forward within 0..2; moving
                // forward stops where the next slot entry is -1. Column c of a row uses index c*5
                // for its name, c*5+1 for its briefing and c*5+2 to c*5+4 for its slots.
                if ((CODII.pressedKeys & 0x10001) != 0x0 && MenuScreen.subSelection > 0) {
                    --MenuScreen.subSelection;
                    MenuScreen.frameCounter = 0;
                }
                if ((CODII.pressedKeys & 0x40002) != 0x0 && MenuScreen.subSelection < 2 && GameLevel.campaignYears[MenuScreen.selectedLevel][MenuScreen.selectedIndex * 5 + 2 + MenuScreen.subSelection + 1] != -1) {
                    ++MenuScreen.subSelection;
                    MenuScreen.frameCounter = 0;
                }
                // Confirm picks the slot under the cursor and opens its briefing only when the
                // slot is completed or its lockedMask bit is set; CODII.gameState becomes 5 at the
                // same moment.
                if ((CODII.pressedKeys & 0x20A00) != 0x0) {
                    MenuScreen.selectedCol = MenuScreen.selectedIndex;
                    MenuScreen.selectedSlot = GameLevel.campaignYears[MenuScreen.selectedLevel][MenuScreen.selectedCol * 5 + 2 + MenuScreen.subSelection];
                    if (((CODII.settings[2] | MenuScreen.lockedMask) & 1 << MenuScreen.selectedSlot) != 0x0) {
                        startTransition(13, 0);
                        CODII.gameState = 5;
                    }
                }
                if ((CODII.pressedKeys & 0x400) != 0x0) {
                    startTransition(19, MenuScreen.selectedLevel);
                    return;
                }
                break;
            }
            case 22: {
                // Quits four seconds after the first drawn intro frame; until drawIntro has run
                // once, introShown stays false.
                if (System.currentTimeMillis() - MenuScreen.lastTickTime > 4000L && MenuScreen.introShown) {
                    MenuScreen.game.quit();
                    return;
                }
                break;
            }
            case 23: {
                // Loads one step per tick. When loadNextStageSprite reports nothing left, the
                // level is reset and play starts with gameState 6.
                if (!loadNextStageSprite()) {
                    GameLevel.resetLevel();
                    CODII.campaignStarted = true;
                    CODII.gameState = 6;
                    return;
                }
                break;
            }
            case 24: {
                return;
            }
            case 25: {
                if ((CODII.pressedKeys & 0x20A00) != 0x0) {
                    // Item 0 cancels. The other item resets and saves the settings, turns sound
                    // on, and schedules music unless a campaign is running; both paths return to
                    // screen 3 on item 1.
                    if (MenuScreen.selectedIndex == 0) {
                        startTransition(3, 1);
                    }
                    else {
                        CODII.resetSettings();
                        CODII.saveSettings();
                        if (!CODII.campaignStarted) {
                            CODII.musicRestartTimer = 15;
                        }
                        CODII.soundPlayer.soundEnabled = true;
                        startTransition(3, 1);
                    }
                }
                if ((CODII.pressedKeys & 0x400) != 0x0) {
                    startTransition(3, 1);
                }
                break;
            }
            case 31: {
                if ((CODII.pressedKeys & 0x20A00) != 0x0) {
                    SoundPlayer.stopMusic();
                    // Music stops before leaving. Item 0 reloads the stage of the current
                    // selectedSlot, item 1 returns to the slot screen on the same column, and item
                    // 2 goes to the main menu.
                    switch (MenuScreen.selectedIndex) {
                        case 0: {
                            startTransition(23, 0);
                            break;
                        }
                        case 1: {
                            startTransition(20, MenuScreen.selectedCol);
                            break;
                        }
                        case 2: {
                            startTransition(2, 0);
                            break;
                        }
                    }
                    return;
                }
                break;
            }
            case 32: {
                // The result screen has no items; confirm returns to the slot screen on the column
                // that was played.
                if ((CODII.pressedKeys & 0x20A00) != 0x0) {
                    SoundPlayer.stopMusic();
                    startTransition(20, MenuScreen.selectedCol);
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Draws two copies of the text in the given colour, one pixel up-left and one pixel
     * down-right; callers draw the main text over them afterwards.
     */
    private static void drawOutlinedText(final String text, final int x, final int y, final int anchor, final int color) {
        MenuScreen.graphics.setColor(color);
        MenuScreen.graphics.drawString(text, x - 1, y - 1, anchor);
        MenuScreen.graphics.drawString(text, x + 1, y + 1, anchor);
    }
    
    /**
     * Splits milliseconds into minutes, seconds and hundredths, and pads the last two to two
     * digits. For example, 83456 gives 1, 23 and 45, so "1:23.45"; 65030 gives "1:05.03".
     */
    private static String formatTime(final long millis) {
        final long minutes = millis / 60000L;
        final long seconds = millis % 60000L / 1000L;
        final long hundredths = millis % 1000L / 10L;
        String s = minutes + ":";
        if (seconds < 10L) {
            s = s + "0";
        }
        s = s + seconds + ".";
        if (hundredths < 10L) {
            s = s + "0";
        }
        return s + hundredths;
    }
    
    /**
     * Draws one column of the slot screen: portrait at x, two text lines at x+37, and the column's
     * three slot icons 24 px apart below them. The icon positions 0..2 are passed only for the
     * highlighted column; -1 never matches subSelection, so icons in other columns are never
     * framed.
     */
    private static void drawSlotRow(final int x, final int y, final int briefing, final int column) {
        // The icons sit two text rows plus 19 px below the row top.
        final int iconY = (MenuScreen.lineHeight << 1) + 19;
        int slide = MenuScreen.transitionOffset * MenuScreen.screenWidth / 512;
        if (MenuScreen.slidingLeft) {
            slide = -slide;
        }
        MenuScreen.graphics.setFont(MenuScreen.plainSmallFont);
        final int top = y - 18;
        MenuScreen.graphics.setColor(13555162);
        MenuScreen.graphics.setFont(MenuScreen.smallFont);
        MenuScreen.graphics.drawString(CODII.getString(GameLevel.briefings[briefing][2]), x + 37 + slide, top + 18, Graphics.TOP | Graphics.LEFT);
        MenuScreen.graphics.drawString(CODII.getString(GameLevel.campaignYears[MenuScreen.selectedLevel][column * 5 + 0]), x + 37 + slide, top + 18 + MenuScreen.lineHeight, Graphics.TOP | Graphics.LEFT);
        GameLevel.drawSpriteFrame(10, x + slide, top + 21, GameLevel.briefings[briefing][0], 0, 0);
        drawSlotIcon(GameLevel.campaignYears[MenuScreen.selectedLevel][column * 5 + 2], x + 37 + slide, top + iconY, (MenuScreen.selectedIndex == column) ? 0 : -1);
        drawSlotIcon(GameLevel.campaignYears[MenuScreen.selectedLevel][column * 5 + 3], x + 37 + slide + 24, top + iconY, (MenuScreen.selectedIndex == column) ? 1 : -1);
        drawSlotIcon(GameLevel.campaignYears[MenuScreen.selectedLevel][column * 5 + 4], x + 37 + slide + 48, top + iconY, (MenuScreen.selectedIndex == column) ? 2 : -1);
    }
    
    /**
     * Draws the current screen. The redraw checks feed needsRedraw, which drawBackground reads.
     * Each case draws its own layout, and ids without a case get the background and list menu.
     */
    static void render() {
        MenuScreen.needsRedraw = false;
        if (System.currentTimeMillis() - MenuScreen.lastRedrawTime > 333L) {
            MenuScreen.needsRedraw = true;
        }
        MenuScreen.lastRedrawTime = System.currentTimeMillis();
        if (MenuScreen.prevOffset != MenuScreen.transitionOffset) {
            MenuScreen.needsRedraw = true;
        }
        if (MenuScreen.prevScroll != MenuScreen.scrollY + MenuScreen.slideCount) {
            MenuScreen.needsRedraw = true;
        }
        MenuScreen.needsRedraw = true;
        MenuScreen.prevOffset = MenuScreen.transitionOffset;
        MenuScreen.prevScroll = MenuScreen.slideCount + MenuScreen.scrollY;
        // Packs selectedIndex into the low bits and attemptCount from bit 8 upward.
        MenuScreen.prevStateKey = (MenuScreen.selectedIndex + (MenuScreen.attemptCount << 8));
        switch (MenuScreen.screenState) {
            case 6: {
                // The text starts 20 px above the bottom edge and moves up as scrollY grows; it is
                // clipped to the band between 4 px from the top and 20 px from the bottom.
                final int textY = screenHeight - 20 - scrollY;
                drawBackground();
                graphics.setClip(0, 4, screenWidth, screenHeight - 24);
                graphics.setColor(15727582);
                graphics.setFont(mediumFont);
                drawLines(CODII.getString(41), midX, textY, 2 + smallFont.getHeight(), 1);
                graphics.drawString("www.studio.example", midX, textY + (lineCount + 2) * (2 + mediumFont.getHeight()), Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("help@studio.example", midX, textY + (lineCount + 4) * (2 + mediumFont.getHeight()), Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(CODII.version, midX, textY + (lineCount + 6) * (2 + mediumFont.getHeight()), Graphics.TOP | Graphics.HCENTER);
                return;
            }
            case 7: {
                final int textY = screenHeight - 20 - scrollY;
                drawBackground();
                graphics.setClip(0, 4, screenWidth, screenHeight - 24);
                graphics.setColor(15727582);
                graphics.setFont(mediumFont);
                drawLines(CODII.getString(246), midX, textY, 2 + smallFont.getHeight(), 1);
                // Restores the full-screen clip so later drawing is not cut to the text band.
                graphics.setClip(0, 0, CODII.screenWidth, CODII.screenHeight);
                return;
            }
            case 10: {
                drawBackground();
                drawMenu();
                return;
            }
            case 12: {
                drawPage(27);
                return;
            }
            case 13: {
                // Screen 13 has no menu items, so the extra shift is 128 / 1 = 128. During a
                // slide-in from -512 on a 176 px wide screen this gives -176 + 128 = -48; positive
                // values clamp to 0, and the content moves by twice the offset.
                final int slide = transitionOffset * screenWidth / 512;
                int offset;
                if (slidingLeft) {
                    offset = -slide - 128 / (menuItemCount + 1);
                }
                else {
                    offset = slide + 128 / (menuItemCount + 1);
                }
                if (offset > 0) {
                    offset = 0;
                }
                drawBackground();
                graphics.setColor(15727582);
                graphics.setFont(boldFont);
                // Reads the briefing, unit name and slot from the chosen column of the
                // campaignYears row.
                final int briefing = GameLevel.campaignYears[selectedLevel][selectedCol * 5 + 1];
                final int unitName = GameLevel.campaignYears[selectedLevel][selectedCol * 5 + 0];
                final int slot = GameLevel.campaignYears[selectedLevel][selectedCol * 5 + 2 + subSelection];
                // Each slot has a pair of string ids starting at 67; the title uses the first,
                // e.g. slot 3 uses 73.
                drawWrappedText(CODII.getString(67 + (slot << 1)), MenuScreen.boldFont, MenuScreen.screenWidth >> 1, 2, MenuScreen.screenWidth - 2, 1);
                final int portraitY = 2 + (MenuScreen.lineHeight << 1);
                GameLevel.drawSpriteFrame(10, (MenuScreen.screenWidth >> 1) + (offset << 1), portraitY, GameLevel.briefings[briefing][0], 0, 256);
                graphics.setFont(MenuScreen.smallFont);
                // Briefing text starts 4 px below the portrait, and the best-value line sits three
                // text rows lower.
                final int textY = CODII.sprites[10].cellHeight + portraitY + 4;
                final int bestY = textY + MenuScreen.lineHeight * 3;
                // four black offset passes form the outline, the fifth draws the text itself
                for (int pass = 0; pass < 5; ++pass) {
                    MenuScreen.graphics.setColor(0);
                    int dx = -1;
                    int dy = -1;
                    switch (pass) {
                        case 0: {
                            dy = -1;
                            dx = 0;
                            break;
                        }
                        case 1: {
                            dy = 1;
                            dx = 0;
                            break;
                        }
                        case 2: {
                            dy = 0;
                            dx = -1;
                            break;
                        }
                        case 3: {
                            dy = 0;
                            dx = 1;
                            break;
                        }
                        case 4: {
                            MenuScreen.graphics.setColor(255, 255, 204);
                            dy = 0;
                            dx = 0;
                            break;
                        }
                    }
                    final int textX = dx + (offset << 1);
                    MenuScreen.graphics.drawString(CODII.getString(GameLevel.briefings[briefing][1]), (MenuScreen.screenWidth >> 1) + textX, textY + dy, Graphics.TOP | Graphics.HCENTER);
                    MenuScreen.graphics.drawString(CODII.getString(GameLevel.briefings[briefing][2]), (MenuScreen.screenWidth >> 1) + textX, textY + MenuScreen.lineHeight + dy, Graphics.TOP | Graphics.HCENTER);
                    MenuScreen.graphics.drawString(CODII.getString(unitName), (MenuScreen.screenWidth >> 1) + textX, textY + MenuScreen.lineHeight * 2 + dy, Graphics.TOP | Graphics.HCENTER);
                }
                // A completed slot shows its saved best value formatted as a time; otherwise a
                // fixed placeholder string is shown, and only while it fits on screen.
                if ((CODII.settings[2] & 1 << slot) != 0x0) {
                    MenuScreen.graphics.drawString(CODII.getString(25) + ": " + formatTime(CODII.settings[3 + slot]), MenuScreen.screenWidth >> 1, bestY, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                final String noBestTime = CODII.getString(25) + ": " + CODII.getString(243);
                if (MenuScreen.smallFont.stringWidth(noBestTime) + MenuScreen.midX + offset < MenuScreen.screenWidth) {
                    MenuScreen.graphics.drawString(noBestTime, 39 + offset, bestY, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                break;
            }
            case 14: {
                graphics.setColor(0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Two black bars grow from the top and bottom by titleY * splashTimer / 20 each.
                // With titleY at half the screen height they meet at tick 20; e.g. titleY 104 at
                // tick 10 gives 52 px bars.
                graphics.fillRect(0, 0, screenWidth, titleY * splashTimer / 20);
                graphics.fillRect(0, screenHeight - titleY * splashTimer / 20, screenWidth, titleY);
                // Once the bars have met, the result headline is drawn in black one pixel
                // down-right and then in white on top.
                if (splashTimer >= 20) {
                    graphics.setFont(largeFont);
                    graphics.setColor(0);
                    if (GameLevel.levelResult == 1) {
                        graphics.drawString(CODII.getString(21), midX + 1, titleY + 1 + (2 + largeFont.getHeight()) / 2, Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.setColor(16777215);
                        graphics.drawString(CODII.getString(21), midX, titleY + (2 + largeFont.getHeight()) / 2, Graphics.BOTTOM | Graphics.HCENTER);
                        return;
                    }
                    if (GameLevel.levelResult == 2) {
                        graphics.drawString(CODII.getString(22), midX + 1, titleY + 1 + (2 + largeFont.getHeight()) / 2, Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.setColor(16777215);
                        graphics.drawString(CODII.getString(22), midX, titleY + (2 + largeFont.getHeight()) / 2, Graphics.BOTTOM | Graphics.HCENTER);
                        return;
                    }
                    graphics.drawString(CODII.getString(3), midX + 1, titleY + 1 + (2 + largeFont.getHeight()) / 2, Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.setColor(16777215);
                    graphics.drawString(CODII.getString(3), midX, titleY + (2 + largeFont.getHeight()) / 2, Graphics.BOTTOM | Graphics.HCENTER);
                    return;
                }
                break;
            }
            case 15: {
                drawPage(37 + attemptCount);
                return;
            }
            case 16: {
                drawPage(46 + attemptCount);
                return;
            }
            case 19: {
                drawBackground();
                drawMenu();
                return;
            }
            case 20: {
                // Every 16 frames a redraw is forced so the slot icons are repainted.
                if ((frameCounter & 0xF) == 0x0) {
                    MenuScreen.needsRedraw = true;
                }
                final int x = 0;
                drawBackground();
                int y = 0;
                graphics.setColor(15727582);
                graphics.setFont(plainSmallFont);
                final int briefing = GameLevel.campaignYears[selectedLevel][1];
                // A row with one column (no briefing at index 6) is moved down 25 px; a second
                // column is drawn 50 px below the first.
                if (GameLevel.campaignYears[selectedLevel][6] == -1) {
                    y += 25;
                }
                drawSlotRow(x, y, briefing, 0);
                int secondBriefing;
                if ((secondBriefing = GameLevel.campaignYears[selectedLevel][6]) != -1) {
                    y += 50;
                    drawSlotRow(x, y, secondBriefing, 1);
                }
                graphics.setFont(plainSmallFont);
                graphics.setColor(13555162);
                return;
            }
            case 22: {
                drawIntro();
                return;
            }
            case 23: {
                drawMenu();
                final int textHeight = 2 + MenuScreen.largeFont.getHeight();
                // middleY is half the screen height; the title sits one and a half text heights
                // above it.
                final int middleY = 50 * MenuScreen.screenHeight / 100;
                MenuScreen.graphics.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
                MenuScreen.graphics.setColor(0);
                MenuScreen.graphics.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
                MenuScreen.graphics.setFont(MenuScreen.largeFont);
                MenuScreen.graphics.setColor(0);
                MenuScreen.graphics.drawString(CODII.getString(3), MenuScreen.midX + 1, middleY + 1 - textHeight * 3 / 2, Graphics.BOTTOM | Graphics.HCENTER);
                MenuScreen.graphics.setColor(16777215);
                MenuScreen.graphics.drawString(CODII.getString(3), MenuScreen.midX, middleY - textHeight * 3 / 2, Graphics.BOTTOM | Graphics.HCENTER);
                // The bar value scales progress to 0..256; with 14 stage types loadLength is 24,
                // so step 12 gives 128.
                CODII.drawProgressBar(MenuScreen.graphics, 256 * MenuScreen.loadStep / MenuScreen.loadLength);
                return;
            }
            case 24: {
                return;
            }
            case 32: {
                drawBackground();
                final int slot = GameLevel.campaignYears[selectedLevel][selectedCol * 5 + 2 + subSelection];
                int slide = transitionOffset * MenuScreen.screenWidth / 512;
                int y;
                if (MenuScreen.slidingLeft) {
                    slide = -slide;
                    // The subtitle only moves with the slide while sliding out, or while no result
                    // row has started moving yet.
                    y = 4 + drawSubtitle(2 + slide);
                }
                else {
                    // Each time a slide-in finishes, another one starts from -512 and slideCount
                    // drops by one, so the result rows come in one after another.
                    if (MenuScreen.transitionOffset == 0 && MenuScreen.slideCount > 0) {
                        --MenuScreen.slideCount;
                        MenuScreen.transitionOffset = -512;
                        slide = (MenuScreen.transitionOffset * MenuScreen.screenWidth / 512);
                    }
                    if (MenuScreen.slideCount >= 4) {
                        y = 4 + drawSubtitle(2 + slide);
                    }
                    else {
                        y = 4 + drawSubtitle(2);
                    }
                }
                if (slide > 0) {
                    slide = 0;
                }
                graphics.setColor(15727582);
                graphics.setFont(smallFont);
                int x;
                // The first row stays off screen while slideCount is 4 or more, slides with the
                // offset at 3, and stays still from 2 down; the second row follows the same
                // pattern at 2 and 1.
                if (MenuScreen.slideCount >= 4) {
                    x = MenuScreen.screenWidth;
                }
                else if (MenuScreen.slideCount < 3 && !MenuScreen.slidingLeft) {
                    x = 0;
                }
                else {
                    x = slide;
                }
                graphics.drawString(CODII.getString(24), x + 2, y, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(formatTime(GameLevel.distanceTravelled), x + 2 + 85 * MenuScreen.screenWidth / 100, y, Graphics.TOP | Graphics.RIGHT);
                if (MenuScreen.slideCount >= 2) {
                    x = MenuScreen.screenWidth;
                }
                else if (MenuScreen.slideCount < 1 && !MenuScreen.slidingLeft) {
                    x = 0;
                }
                else {
                    x = slide;
                }
                final int lineHeight = MenuScreen.lineHeight;
                graphics.drawString(CODII.getString(25), x + 2, y + lineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(formatTime(CODII.settings[3 + slot]), x + 2 + 85 * MenuScreen.screenWidth / 100, y + lineHeight, Graphics.TOP | Graphics.RIGHT);
                // The record message blinks once all rows have arrived, shown on 4 frames and
                // hidden on the next 4.
                if (newRecord && transitionOffset == 0 && slideCount == 0) {
                    graphics.setColor(15250499);
                    graphics.setFont(largeFont);
                    if ((frameCounter & 0x4) == 0x4) {
                        graphics.drawString(CODII.getString(26), 2, y + lineHeight * 5 / 2, Graphics.TOP | Graphics.LEFT);
                        return;
                    }
                }
                break;
            }
            default: {
                drawBackground();
                drawMenu();
                break;
            }
        }
    }
    
    /**
     * Starts the slide-out towards a screen; tick calls setScreen with the two values once the
     * offset reaches 1280. It also advances transitionPhase: heading to 19 or 20 from phase 0
     * gives 1, heading to 20 from 1 gives 2, and any other target moves 2 to 3.
     */
    private static void startTransition(final int pendingScreen, final int pendingArg) {
        MenuScreen.transitionOffset = 128;
        MenuScreen.pendingScreen = pendingScreen;
        MenuScreen.pendingArg = pendingArg;
        MenuScreen.slidingLeft = true;
        switch (pendingScreen) {
            case 19: {
                if (MenuScreen.transitionPhase == 0) {
                    MenuScreen.transitionPhase = 1;
                    return;
                }
                break;
            }
            case 20: {
                if (MenuScreen.transitionPhase == 0) {
                    MenuScreen.transitionPhase = 1;
                    return;
                }
                if (MenuScreen.transitionPhase == 1) {
                    MenuScreen.transitionPhase = 2;
                    return;
                }
                break;
            }
            // Heading to the main menu schedules a music restart when nothing is playing, then
            // falls through to the default phase rule.
            case 2: {
                if (!CODII.soundPlayer.isMusicPlaying()) {
                    CODII.musicRestartTimer = 15;
                }
            }
            default: {
                if (MenuScreen.transitionPhase == 2) {
                    MenuScreen.transitionPhase = 3;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Builds a screen from scratch: clears the menu, heading, subtitle, slide counters and scroll,
     * starts the slide-in at -512, then adds the screen's items and soft-key message. Called from
     * tick both after a slide-out and directly when no slide is wanted.
     */
    static void setScreen(final int screenState, final int selectedIndex) {
        clearMenu();
        MenuScreen.screenState = screenState;
        MenuScreen.selectedIndex = selectedIndex;
        MenuScreen.titleIndex = -1;
        MenuScreen.subtitle = null;
        MenuScreen.transitionOffset = -512;
        MenuScreen.splashTimer = 0;
        MenuScreen.slidingLeft = false;
        MenuScreen.idleTicks = 0;
        MenuScreen.menuItemCount = 0;
        MenuScreen.slideCount = 0;
        // Clears the soft-key message; most screens set their own below.
        GameScreen.showMessage("", "", 0, 15727582);
        clearScroll();
        switch (MenuScreen.screenState) {
            case 0: {
                // One item per entry of the first language table; the labels start in the first
                // language's strings.
                for (int i = 0; i < CODII.languageStrings[0].length; ++i) {
                    addMenuItem(CODII.languageStrings[0][i]);
                }
                GameScreen.showMessage(CODII.languageStrings[1][0], CODII.languageStrings[2][0], -1, 15727582);
                return;
            }
            case 1: {
                // Screen 1 is never shown; it forwards at once to the main menu with the cursor on
                // item 0.
                setScreen(2, 0);
                return;
            }
            case 2: {
                addMenuItem(CODII.getString(29));
                addMenuItem(CODII.getString(6));
                addMenuItem(CODII.getString(8));
                addMenuItem(CODII.getString(9));
                addMenuItem(CODII.getString(12));
                GameScreen.showMessage(CODII.getString(1), "", -1, 15727582);
                if (MenuScreen.firstRun) {
                    MenuScreen.firstRun = false;
                    CODII.musicRestartTimer = 15;
                }
                // Menu sprites are loaded only when sprite 3 is missing, e.g. after stage loading
                // has freed them.
                if (CODII.sprites[3] == null) {
                    loadDefaultAssets();
                    return;
                }
                break;
            }
            case 3: {
                addMenuItem(CODII.getString(13));
                // The second item, which leads to the reset prompt (screen 25), is only offered
                // when no campaign is running.
                if (!CODII.campaignStarted) {
                    addMenuItem(CODII.getString(50));
                }
                GameScreen.showMessage(CODII.getString(1), CODII.getString(11), -1, 15727582);
                return;
            }
            case 4: {
                addMenuItem(CODII.getString(44));
                addMenuItem(CODII.getString(45));
                GameScreen.showMessage(CODII.getString(1), CODII.getString(11), -1, 15727582);
                return;
            }
            case 5: {
                GameScreen.showMessage(CODII.getString(1), CODII.getString(11), -1, 15727582);
                return;
            }
            case 6: {
                wrapPage(41);
                GameScreen.showMessage(CODII.getString(10), CODII.getString(11), -1, 15727582);
                return;
            }
            case 7: {
                wrapPage(246);
                GameScreen.showMessage("", CODII.getString(11), -1, 15727582);
                return;
            }
            case 8: {
                addMenuItem(CODII.getString(10));
                addMenuItem(CODII.getString(8));
                addMenuItem(CODII.getString(6));
                addMenuItem(CODII.getString(14));
                GameScreen.showMessage(CODII.getString(1), CODII.getString(11), -1, GameLevel.themeColor);
                return;
            }
            case 10: {
                addMenuItem(CODII.getString(16));
                addMenuItem(CODII.getString(17));
                GameScreen.showMessage(CODII.getString(1), CODII.getString(11), -1, 15727582);
                return;
            }
            case 11: {
                MenuScreen.titleIndex = 33;
                addMenuItem(CODII.getString(34));
                addMenuItem(CODII.getString(35));
                GameScreen.showMessage(CODII.getString(1), CODII.getString(11), -1, 15727582);
                return;
            }
            case 12: {
                wrapPage(27);
                GameScreen.showMessage(CODII.getString(1), "", -1, 15727582);
                return;
            }
            case 13: {
                GameScreen.showMessage(CODII.getString(10), CODII.getString(11), -1, 15727582);
                return;
            }
            case 14: {
                return;
            }
            case 15: {
                wrapPage(37 + MenuScreen.attemptCount);
                if (MenuScreen.attemptCount == 3) {
                    GameScreen.showMessage("", CODII.getString(11), -1, 15727582);
                    return;
                }
                GameScreen.showMessage(CODII.getString(10), CODII.getString(11), -1, 15727582);
                return;
            }
            case 16: {
                wrapPage(46 + MenuScreen.attemptCount);
                if (MenuScreen.attemptCount == 3) {
                    GameScreen.showMessage("", CODII.getString(11), -1, 15727582);
                    return;
                }
                GameScreen.showMessage(CODII.getString(10), CODII.getString(11), -1, 15727582);
                return;
            }
            case 17: {
                MenuScreen.titleIndex = 32;
                addMenuItem(CODII.getString(34));
                addMenuItem(CODII.getString(35));
                GameScreen.showMessage(CODII.getString(1), CODII.getString(11), -1, 15727582);
                return;
            }
            case 19: {
                GameScreen.showMessage(CODII.getString(1), CODII.getString(11), -1, 15727582);
                computeStats();
                // The four rows are labelled 1942 to 1945, one per campaignYears row; computeStats
                // runs first so the masks and counts are current.
                for (int i = 0; i < 4; ++i) {
                    addMenuItem(Integer.toString(1942 + i));
                }
                return;
            }
            case 20: {
                GameScreen.showMessage(CODII.getString(1), CODII.getString(11), -1, 15727582);
                // menuItemCount holds the number of columns (1 or 2), so the shared cursor wrap
                // only moves between existing columns.
                if (GameLevel.campaignYears[MenuScreen.selectedLevel][6] == -1) {
                    MenuScreen.menuItemCount = 1;
                }
                else {
                    MenuScreen.menuItemCount = 2;
                }
                MenuScreen.frameCounter = 0;
                return;
            }
            case 22: {
                // Frees sprites 0 to 111 and loads only the two intro sprites.
                for (int i = 0; i < 112; ++i) {
                    CODII.unloadSprite(i);
                }
                CODII.loadSprite(0);
                CODII.loadSprite(1);
                MenuScreen.introShown = false;
                return;
            }
            case 23: {
                // Frees the menu sprites and prepares the step counters that tick then drives
                // through loadNextStageSprite.
                unloadDefaultAssets();
                startStageLoading();
                GameScreen.showMessage("", "", -1, 15727582);
                return;
            }
            case 24: {
                return;
            }
            case 25: {
                MenuScreen.titleIndex = 51;
                addMenuItem(CODII.getString(34));
                addMenuItem(CODII.getString(35));
                GameScreen.showMessage(CODII.getString(1), CODII.getString(11), -1, 15727582);
                break;
            }
            case 31: {
                addMenuItem(CODII.getString(23));
                addMenuItem(CODII.getString(240));
                addMenuItem(CODII.getString(14));
                // Each result screen starts its own music track without looping.
                CODII.soundPlayer.playMusic(GameLevel.musicPaths[3], false);
                GameScreen.showMessage(CODII.getString(1), "", -1, 15727582);
                return;
            }
            case 32: {
                CODII.soundPlayer.playMusic(GameLevel.musicPaths[2], false);
                GameScreen.showMessage(CODII.getString(10), "", -1, 15727582);
                // Four slides are queued: render counts them down to bring in the result rows.
                MenuScreen.slideCount = 4;
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Draws the intro on black: the first sprite centred, the second clipped so nothing below
     * titleY + 11 shows, and two text lines at the top and bottom. The first call records the time
     * that tick's four-second quit delay counts from.
     */
    private static void drawIntro() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        PngSprite.drawFrame(graphics, CODII.sprites[0], midX, titleY, 768);
        graphics.setClip(0, 0, screenWidth, titleY + 11);
        PngSprite.drawFrame(graphics, CODII.sprites[1], midX, titleY - 11, 256);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(CODII.smallFont);
        graphics.drawString(CODII.copyright, midX, 5, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(CODII.website, midX, screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
        if (!MenuScreen.introShown) {
            MenuScreen.lastTickTime = System.currentTimeMillis();
        }
        MenuScreen.introShown = true;
    }
    
    /**
     * Draws one 18x15 slot cell with a background, black border and a status icon: sprite 7 when
     * completed, sprite 8 when its lockedMask bit is set, otherwise sprite 9. A slot of -1 draws
     * nothing, and a double white frame marks the cell whose position equals subSelection.
     */
    private static void drawSlotIcon(final int slot, final int x, final int y, final int position) {
        if (slot == -1) {
            return;
        }
        if (CODII.sprites[5] != null) {
            MenuScreen.graphics.setClip(x, y, 18, 15);
            PngSprite.drawFrame(MenuScreen.graphics, CODII.sprites[5], x + 9, y + 7, 768);
            MenuScreen.graphics.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
        }
        else {
            MenuScreen.graphics.setColor(0);
            MenuScreen.graphics.fillRect(x, y, 18, 15);
        }
        MenuScreen.graphics.setColor(0);
        MenuScreen.graphics.drawRect(x, y, 18, 15);
        MenuScreen.graphics.setColor(13555162);
        if ((CODII.settings[2] & 1 << slot) != 0x0) {
            PngSprite.drawFrame(MenuScreen.graphics, CODII.sprites[7], x + 9 + 1, y + 7, 768);
        }
        else if ((MenuScreen.lockedMask & 1 << slot) != 0x0) {
            PngSprite.drawFrame(MenuScreen.graphics, CODII.sprites[8], x + 9 + 1, y + 7, 768);
        }
        else {
            PngSprite.drawFrame(MenuScreen.graphics, CODII.sprites[9], x + 9, y + 7, 768);
        }
        if (position == MenuScreen.subSelection) {
            MenuScreen.graphics.setColor(16777215);
            MenuScreen.graphics.drawRect(x, y, 18, 15);
            MenuScreen.graphics.drawRect(x + 1, y + 1, 16, 13);
        }
    }
    
    /**
     * Always ends with a new empty six-entry array and a count of 0.
     */
    private static void clearMenu() {
        if (MenuScreen.menuItems != null) {
            MenuScreen.menuItems = null;
        }
        MenuScreen.menuItems = new String[6];
        MenuScreen.menuItemCount = 0;
    }
    
    /**
     * Stores the label and its width, the sum of its small-font character widths plus 15. A
     * seventh item is rejected with a console message.
     */
    private static void addMenuItem(final String item) {
        if (MenuScreen.menuItemCount == 6) {
            System.out.println("Too many menu items");
            return;
        }
        MenuScreen.menuItems[MenuScreen.menuItemCount] = item;
        MenuScreen.menuItemWidths[MenuScreen.menuItemCount] = 0;
        for (int i = 0; i < item.length(); ++i) {
            MenuScreen.menuItemWidths[MenuScreen.menuItemCount] += MenuScreen.smallFont.charWidth(item.charAt(i));
        }
        MenuScreen.menuItemWidths[MenuScreen.menuItemCount] += 15;
        ++MenuScreen.menuItemCount;
    }
    
    /**
     * Paints the menu background when needsRedraw is set: sprite 3 (on black when it is shorter
     * than the screen), or the game view from GameLevel.render when sprite 3 is not loaded. With
     * sprite 11 loaded it also moves transitionPhase on: 1 becomes 2 once the slide-out is over,
     * and 3 becomes 0 when a slide-in has finished.
     */
    private static void drawBackground() {
        if (!MenuScreen.needsRedraw) {
            return;
        }
        if (CODII.sprites[3] != null) {
            if (CODII.sprites[3].height < GameScreen.screenHeight) {
                MenuScreen.graphics.setColor(0);
                MenuScreen.graphics.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
            }
            PngSprite.drawFrame(MenuScreen.graphics, CODII.sprites[3], 0, 0, 0);
        }
        else {
            GameLevel.render();
        }
        if (CODII.sprites[11] != null) {
            if (MenuScreen.transitionPhase == 1) {
                if (MenuScreen.slidingLeft) {
                    return;
                }
                MenuScreen.transitionPhase = 2;
            }
            else if (MenuScreen.transitionPhase == 2) {
                return;
            }
            else if (MenuScreen.transitionPhase == 3) {
                if (MenuScreen.slidingLeft) {
                    return;
                }
                if (MenuScreen.transitionOffset != 0) {
                    return;
                }
                MenuScreen.transitionPhase = 0;
            }
        }
    }
    
    /**
     * Draws the optional heading, the subtitle and the items one below another, with a sprite bar
     * when sprite 5 is loaded and plain bars otherwise. The highlighted item gets the highlight
     * bar and outlined white text; on screen 19 each row also shows a lock icon, a done icon or a
     * done/total count.
     */
    private static void drawMenu() {
        int y = 4;
        final int rowHeight = MenuScreen.boldFont.getHeight() + 3 + 2;
        if (MenuScreen.titleIndex != -1) {
            MenuScreen.graphics.setColor(0);
            // The heading is drawn in black at (-1,-1) and (+1,+1) and then in its colour in
            // between, wrapped to the screen width minus 30 px.
            drawWrappedText(CODII.getString(MenuScreen.titleIndex), MenuScreen.boldFont, MenuScreen.midX - 1, 3, MenuScreen.screenWidth - 30, 1);
            drawWrappedText(CODII.getString(MenuScreen.titleIndex), MenuScreen.boldFont, MenuScreen.midX + 1, 5, MenuScreen.screenWidth - 30, 1);
            MenuScreen.graphics.setColor(13555162);
            drawWrappedText(CODII.getString(MenuScreen.titleIndex), MenuScreen.boldFont, MenuScreen.midX, 4, MenuScreen.screenWidth - 30, 1);
            // A heading reserves four line pitches above the items.
            y += (MenuScreen.lineHeight + 3) * 4;
        }
        int slide = MenuScreen.transitionOffset * MenuScreen.screenWidth / 512;
        if (MenuScreen.slidingLeft) {
            slide = -slide;
        }
        if (slide > 0) {
            slide = 0;
        }
        y += drawSubtitle(15 + slide);
        MenuScreen.graphics.setFont(MenuScreen.boldFont);
        for (int i = 0; i < MenuScreen.menuItemCount; ++i) {
            int itemX;
            // Items are offset by a share of 128 px so they move one after another: sliding in
            // with four items from a 176 px slide, item 0 sits at -176+128 = -48 and item 3 at
            // -176+32 = -144. Sliding out, the top item leaves first, and anything to the right of
            // 0 is clamped to 0.
            if (MenuScreen.slidingLeft) {
                itemX = slide + i * 128 / MenuScreen.menuItemCount;
            }
            else {
                itemX = slide + (MenuScreen.menuItemCount - i) * 128 / MenuScreen.menuItemCount;
            }
            if (itemX > 0) {
                itemX = 0;
            }
            int itemWidth;
            // The sprite path takes the item width from sprite 5; the plain path uses 95% of the
            // screen width.
            if (CODII.sprites[5] != null) {
                itemWidth = CODII.sprites[5].width;
                if (i == MenuScreen.selectedIndex) {
                    PngSprite.drawFrame(MenuScreen.graphics, CODII.sprites[6], itemX, y - 3, 0);
                    drawOutlinedText(MenuScreen.menuItems[i], 15 + itemX, y, 20, 16777215);
                    MenuScreen.graphics.setColor(0);
                }
                else {
                    PngSprite.drawFrame(MenuScreen.graphics, CODII.sprites[5], itemX, y - 3, 0);
                    MenuScreen.graphics.setColor(13555162);
                }
            }
            else {
                if (i == MenuScreen.selectedIndex) {
                    final int barWidth = MenuScreen.screenWidth * 95 / 100;
                    MenuScreen.graphics.setColor(13882323);
                    MenuScreen.graphics.fillRect(itemX, y - 2, barWidth, rowHeight);
                    drawOutlinedText(MenuScreen.menuItems[i], 15 + itemX, y, 20, 16777215);
                    MenuScreen.graphics.setColor(0);
                }
                else {
                    final int barWidth = MenuScreen.screenWidth * 95 / 100;
                    MenuScreen.graphics.setColor(0);
                    MenuScreen.graphics.fillRect(itemX, y - 2, barWidth, rowHeight);
                    MenuScreen.graphics.setColor(13555162);
                }
                itemWidth = MenuScreen.screenWidth * 95 / 100;
            }
            MenuScreen.graphics.drawString(MenuScreen.menuItems[i], 15 + itemX, y, Graphics.TOP | Graphics.LEFT);
            if (MenuScreen.screenState == 19) {
                // The counter or icon sits 20 px inside the item's right end.
                final int countX = itemWidth - 20 + itemX;
                if ((MenuScreen.enabledMask & 1 << i) == 0x0) {
                    PngSprite.drawFrame(MenuScreen.graphics, CODII.sprites[9], countX, y - 2 + 4, 256);
                }
                else if (MenuScreen.doneCounts[i] == MenuScreen.totalCounts[i]) {
                    PngSprite.drawFrame(MenuScreen.graphics, CODII.sprites[7], countX, y - 3 + 4, 256);
                }
                else {
                    MenuScreen.graphics.drawString(MenuScreen.doneCounts[i] + "/" + MenuScreen.totalCounts[i], countX, y, Graphics.TOP | Graphics.HCENTER);
                }
            }
            // Items are a fixed 20 px apart, whatever the font height.
            y += 20;
        }
    }
    
    /**
     * Returns the vertical space used so callers can move down: none without a subtitle, otherwise
     * one and a half padded lines, e.g. lineHeight 14 gives (14 + 3) * 3 / 2 = 25.
     */
    private static int drawSubtitle(final int x) {
        if (MenuScreen.subtitle != null) {
            MenuScreen.graphics.setColor(13555162);
            MenuScreen.graphics.setFont(MenuScreen.largeFont);
            drawWrappedText(MenuScreen.subtitle, MenuScreen.mediumFont, x, 4, MenuScreen.screenWidth - 15, 0);
            return (MenuScreen.lineHeight + 3) * 3 / 2;
        }
        return 0;
    }
    
    private static void clearScroll() {
        MenuScreen.scrollMax = 0;
        MenuScreen.scrollY = 0;
    }
    
    /**
     * Moves scrollY by step for key bits 0x4 (up the page) and 0x8 (down). It reads pressedKeys
     * when pressedOnly is set and the held keys otherwise, then clamps the result.
     */
    static void scroll(final int step, final boolean pressedOnly) {
        if (pressedOnly) {
            if ((CODII.pressedKeys & 0x4) != 0x0) {
                MenuScreen.scrollY -= step;
            }
            if ((CODII.pressedKeys & 0x8) != 0x0) {
                MenuScreen.scrollY += step;
            }
        }
        else {
            if ((CODII.keys & 0x4) != 0x0) {
                MenuScreen.scrollY -= step;
            }
            if ((CODII.keys & 0x8) != 0x0) {
                MenuScreen.scrollY += step;
            }
        }
        // The upper clamp runs first, so when scrollMax is negative (text shorter than the panel)
        // scrollY ends at 0.
        if (MenuScreen.scrollY >= MenuScreen.scrollMax) {
            MenuScreen.scrollY = MenuScreen.scrollMax;
        }
        if (MenuScreen.scrollY < 0) {
            MenuScreen.scrollY = 0;
        }
    }
    
    /**
     * Wraps the string to the panel and sets scrollMax to the text height minus the panel height
     * plus 10. For example, 20 lines at an 11 px pitch in a 184 px panel give 220 - 184 + 10 = 46.
     */
    private static void wrapPage(final int stringId) {
        wrapLines(CODII.getString(stringId), MenuScreen.smallFont, MenuScreen.menuWidth - 15);
        MenuScreen.scrollMax = MenuScreen.lineCount * (2 + MenuScreen.smallFont.getHeight()) - MenuScreen.menuHeight + 10;
    }
    
    /**
     * Draws the text wrapped by wrapPage inside the panel, shifted by the slide and by scrollY,
     * with a scrollbar at the right edge. It relies on lineBounds matching stringId, so wrapPage
     * must have been called for the same string first.
     */
    private static void drawPage(final int stringId) {
        int slide = transitionOffset * MenuScreen.screenWidth / 512;
        if (MenuScreen.slidingLeft) {
            slide = -slide;
        }
        final int height = MenuScreen.menuHeight;
        drawBackground();
        MenuScreen.graphics.setFont(MenuScreen.smallFont);
        if (CODII.sprites[3] == null) {
            MenuScreen.graphics.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
            MenuScreen.graphics.setColor(0);
            // Without a background sprite, the panel is filled black so the page text stays
            // readable.
            MenuScreen.graphics.fillRect(MenuScreen.menuX - 2, MenuScreen.menuY, MenuScreen.menuWidth + 4, MenuScreen.menuHeight);
        }
        MenuScreen.graphics.setClip(MenuScreen.menuX - 2, MenuScreen.menuY, MenuScreen.menuWidth + 4, height);
        MenuScreen.graphics.setColor(15727582);
        drawLines(CODII.getString(stringId), MenuScreen.menuX + slide, MenuScreen.menuY - MenuScreen.scrollY, 2 + MenuScreen.smallFont.getHeight(), 0);
        drawScrollbar(MenuScreen.screenWidth - 8, MenuScreen.menuY, height);
    }
    
    /**
     * The thumb height is height² / (scrollMax + height) and its position is proportional to
     * scrollY / scrollMax. For example, height 184 with scrollMax 92 gives a 122 px thumb, and
     * scrollY 46 puts it 31 px below the top.
     */
    static void drawScrollbar(final int x, final int y, final int height) {
        int thumbHeight = height * height / (MenuScreen.scrollMax + height);
        if (thumbHeight > height) {
            thumbHeight = height;
        }
        int thumbY;
        if (MenuScreen.scrollMax == 0) {
            thumbY = y;
        }
        else {
            thumbY = y + (height - thumbHeight) * MenuScreen.scrollY / MenuScreen.scrollMax;
        }
        MenuScreen.graphics.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
        MenuScreen.graphics.setColor(16769210);
        MenuScreen.graphics.drawRect(x, y - 1, 6, height + 3);
        MenuScreen.graphics.fillRect(x + 2, thumbY + 1, 3, thumbHeight);
    }
    
    /**
     * Fills lineBounds with the start and end of each line of text, for at most 128 lines. A
     * backslash forces a break, and a line that would reach width - 15 pixels is cut back to its
     * last space. The delimiter ends up in neither line. scrollY is reset as well.
     */
    static void wrapLines(final String text, final Font font, final int width) {
        final int length = text.length();
        int i = 0;
        final int maxWidth = width - 15;
        MenuScreen.lineCount = 0;
        MenuScreen.scrollY = 0;
        if (length == 0) {
            return;
        }
        while (i < length && MenuScreen.lineCount < 128) {
            int lineWidth = 0;
            final int lineStart = i;
            MenuScreen.lineBounds[MenuScreen.lineCount][0] = (short)i;
            // Adds character widths until the limit; reaching the end of the text closes the last
            // line at length and returns.
            while (lineWidth < maxWidth) {
                if (text.charAt(i) == '\\') {
                    break;
                }
                lineWidth += font.charWidth(text.charAt(i));
                if (++i != length) {
                    continue;
                }
                MenuScreen.lineBounds[MenuScreen.lineCount][1] = (short)i;
                ++MenuScreen.lineCount;
                return;
            }
            // step back to the last space or line break so words are not split
            while (i > lineStart) {
                final char c = text.charAt(i);
                if (c == ' ' || c == '\\') {
                    break;
                }
                --i;
            }
            // When no space is found before the line start, the end clamps to the start, giving an
            // empty line.
            MenuScreen.lineBounds[MenuScreen.lineCount][1] = (short)i;
            if (MenuScreen.lineBounds[MenuScreen.lineCount][1] < MenuScreen.lineBounds[MenuScreen.lineCount][0]) {
                MenuScreen.lineBounds[MenuScreen.lineCount][1] = MenuScreen.lineBounds[MenuScreen.lineCount][0];
            }
            ++MenuScreen.lineCount;
            // Skips the space or backslash that ended the line.
            ++i;
        }
    }
    
    /**
     * Draws the lines recorded by the last wrapLines call, lineSpacing apart, with the anchor
     * chosen by align; text must be the same string that was wrapped.
     */
    static void drawLines(final String text, final int x, final int y, final int lineSpacing, final int align) {
        int i = 0;
        int lineY = y;
        while (i < MenuScreen.lineCount) {
            MenuScreen.graphics.drawString(text.substring(MenuScreen.lineBounds[i][0], MenuScreen.lineBounds[i][1]), x, lineY, MenuScreen.anchors[align]);
            lineY += lineSpacing;
            ++i;
        }
    }
    
    /**
     * Wraps and draws text in one pass using the same break rules as wrapLines. It returns the
     * number of line breaks taken, so a text that fits on one line returns 0 and a two-line text
     * returns 1.
     */
    static int drawWrappedText(String text, final Font font, final int x, final int y, final int width, final int align) {
        int lines = 0;
        final int maxWidth = width - 15;
        int lineY = y;
        MenuScreen.graphics.setFont(font);
        while (text.length() > 0) {
            int lineWidth = 0;
            int i = 0;
            final int length = text.length();
            for (; lineWidth < maxWidth && i < length; ++i) {
                if (text.charAt(i) == '\\') {
                    break;
                }
                lineWidth += font.charWidth(text.charAt(i));
            }
            // Only a width overflow backs up to a space; a backslash break keeps i on the
            // backslash itself.
            if (lineWidth >= maxWidth) {
                if (i >= length) {
                    --i;
                }
                while (i > 0) {
                    final char c = text.charAt(i);
                    if (c == ' ' || c == '\\') {
                        break;
                    }
                    --i;
                }
            }
            if (i != 0) {
                MenuScreen.graphics.drawString(text.substring(0, i), x, lineY, MenuScreen.anchors[align]);
            }
            if (i >= length) {
                return lines;
            }
            lineY += font.getHeight() + 2;
            // Drops the drawn part and the delimiter after it before the next line.
            text = text.substring(i + 1);
            ++lines;
        }
        return lines;
    }
    
    /**
     * Rebuilds enabledMask, totalCounts, doneCounts and lockedMask from the completion bits in
     * CODII.settings[2]. Row 0 is always enabled, and later rows are enabled when every bit of the
     * preceding slot range is set: bits 0-3, then 5-9, then 10-11.
     */
    static void computeStats() {
        MenuScreen.enabledMask = 1;
        if ((CODII.settings[2] & 0xF) == 0xF) {
            MenuScreen.enabledMask |= 2;
        }
        if ((CODII.settings[2] & 0x3E0) == 0x3E0) {
            MenuScreen.enabledMask |= 4;
        }
        if ((CODII.settings[2] & 0xC00) == 0xC00) {
            MenuScreen.enabledMask |= 8;
        }
        // A row's total counts its slot entries that are not -1, across both columns (indexes 2-4
        // and 7-9).
        for (int i = 0; i < 4; ++i) {
            MenuScreen.totalCounts[i] = 0;
            if (GameLevel.campaignYears[i][2] != -1) {
                ++MenuScreen.totalCounts[i];
            }
            if (GameLevel.campaignYears[i][3] != -1) {
                ++MenuScreen.totalCounts[i];
            }
            if (GameLevel.campaignYears[i][4] != -1) {
                ++MenuScreen.totalCounts[i];
            }
            if (GameLevel.campaignYears[i][7] != -1) {
                ++MenuScreen.totalCounts[i];
            }
            if (GameLevel.campaignYears[i][8] != -1) {
                ++MenuScreen.totalCounts[i];
            }
            if (GameLevel.campaignYears[i][9] != -1) {
                ++MenuScreen.totalCounts[i];
            }
        }
        // Each row's done count reads its own bit range of settings[2]: bits 0-3, 5-9, 10-11 and
        // 15.
        MenuScreen.doneCounts[0] = 0;
        for (int i = 0; i < 4; ++i) {
            if ((CODII.settings[2] & 1 << i) != 0x0) {
                ++MenuScreen.doneCounts[0];
            }
        }
        MenuScreen.doneCounts[1] = 0;
        for (int i = 5; i < 10; ++i) {
            if ((CODII.settings[2] & 1 << i) != 0x0) {
                ++MenuScreen.doneCounts[1];
            }
        }
        MenuScreen.doneCounts[2] = 0;
        for (int i = 10; i < 12; ++i) {
            if ((CODII.settings[2] & 1 << i) != 0x0) {
                ++MenuScreen.doneCounts[2];
            }
        }
        MenuScreen.doneCounts[3] = 0;
        for (int i = 15; i < 16; ++i) {
            if ((CODII.settings[2] & 1 << i) != 0x0) {
                ++MenuScreen.doneCounts[3];
            }
        }
        MenuScreen.lockedMask = 42277;
        // Every completed slot whose next slot is not completed sets that next slot's bit, so
        // completing slot 4 makes slot 5 enterable.
        for (int i = 0; i < 16; ++i) {
            if ((CODII.settings[2] & 1 << i) != 0x0 && (CODII.settings[2] & 1 << i + 1) == 0x0) {
                MenuScreen.lockedMask |= 1 << i + 1;
            }
        }
        // When bit 3 of CODII.cheatMatched is set, all four rows and slots 0 to 16 are opened.
        if ((CODII.cheatMatched & 0x8) != 0x0) {
            MenuScreen.enabledMask = 15;
            MenuScreen.lockedMask = 131071;
        }
    }
    
    /**
     * Frees sprite slots 26 to 111, the range used for stage sprites.
     */
    private static void unloadStageSprites() {
        for (int i = 26; i < 112; ++i) {
            CODII.unloadSprite(i);
        }
    }
    
    /**
     * selectedSlot must already be set: it picks the type list that gives the ten fixed steps
     * their extra steps.
     */
    private static void startStageLoading() {
        MenuScreen.loadTypes = MenuScreen.stageTypes[MenuScreen.selectedSlot];
        unloadStageSprites();
        MenuScreen.loadLength = MenuScreen.loadTypes.length + 10;
        MenuScreen.loadStep = 0;
    }
    
    /**
     * Performs one loading step and returns true, or returns false once loadStep reaches
     * loadLength. Step 0 reads the stage's sprite ids from stageSettings and loads the tileset,
     * steps 1-4 load four friendly sprites, steps 5-8 load four enemy sprites, and step 9 loads
     * the weapon icon. Each later step loads the sprite pair for one stage type.
     */
    private static boolean loadNextStageSprite() {
        // The stage's colour percentages are scaled to 256 as the base, e.g. 80 becomes 80 * 256 /
        // 100 = 204.
        final int red = GameLevel.stageSettings[MenuScreen.selectedSlot][3] * 256 / 100;
        final int green = GameLevel.stageSettings[MenuScreen.selectedSlot][4] * 256 / 100;
        final int blue = GameLevel.stageSettings[MenuScreen.selectedSlot][5] * 256 / 100;
        if (MenuScreen.loadStep >= MenuScreen.loadLength) {
            return false;
        }
        // Steps 1 to 8 load with each channel raised by 50, the other steps with the base values.
        if (MenuScreen.loadStep >= 1 && MenuScreen.loadStep <= 8) {
            CODII.setColorScale(red + 50, green + 50, blue + 50);
        }
        else {
            CODII.setColorScale(red, green, blue);
        }
        switch (MenuScreen.loadStep) {
            case 0: {
                GameLevel.tilesetSprite = GameLevel.stageSettings[MenuScreen.selectedSlot][0];
                GameLevel.friendlySprite = GameLevel.stageSettings[MenuScreen.selectedSlot][1];
                GameLevel.enemySprite = GameLevel.stageSettings[MenuScreen.selectedSlot][2];
                GameLevel.weaponIconId = GameLevel.stageSettings[MenuScreen.selectedSlot][7];
                CODII.loadSprite(GameLevel.tilesetSprite);
                break;
            }
            case 1: {
                CODII.loadSprite(GameLevel.friendlySprite);
                break;
            }
            case 2: {
                CODII.loadSprite(GameLevel.friendlySprite + 1);
                break;
            }
            case 3: {
                CODII.loadSprite(GameLevel.friendlySprite + 2);
                break;
            }
            case 4: {
                CODII.loadSprite(GameLevel.friendlySprite + 3);
                break;
            }
            case 5: {
                CODII.loadSprite(GameLevel.enemySprite);
                break;
            }
            case 6: {
                CODII.loadSprite(GameLevel.enemySprite + 1);
                break;
            }
            case 7: {
                CODII.loadSprite(GameLevel.enemySprite + 2);
                break;
            }
            case 8: {
                CODII.loadSprite(GameLevel.enemySprite + 3);
                break;
            }
            case 9: {
                CODII.setColorScale(256, 256, 256);
                CODII.loadSprite(GameLevel.weaponIconId);
                break;
            }
        }
        if (MenuScreen.loadStep < 10) {
            ++MenuScreen.loadStep;
            return true;
        }
        if (MenuScreen.loadTypes == null) {
            return false;
        }
        short sprite;
        // Each type owns two entries in GameLevel.spriteIds at type*2 and type*2+1; entries of -1
        // and sprites already loaded are skipped.
        if ((sprite = GameLevel.spriteIds[MenuScreen.loadTypes[MenuScreen.loadStep - 10] << 1]) != -1 && CODII.sprites[sprite] == null) {
            CODII.loadSprite(sprite);
        }
        short secondSprite;
        if ((secondSprite = GameLevel.spriteIds[(MenuScreen.loadTypes[MenuScreen.loadStep - 10] << 1) + 1]) != -1 && CODII.sprites[secondSprite] == null) {
            CODII.loadSprite(secondSprite);
        }
        // The colour scale is set back to 256 per channel after each type step.
        CODII.setColorScale(256, 256, 256);
        ++MenuScreen.loadStep;
        return true;
    }
    
    /**
     * Frees the stage sprites first, then loads the menu sprite set that unloadDefaultAssets
     * frees.
     */
    static void loadDefaultAssets() {
        unloadStageSprites();
        CODII.loadSprite(3);
        CODII.loadSprite(4);
        CODII.loadSprite(7);
        CODII.loadSprite(8);
        CODII.loadSprite(9);
        CODII.loadSprite(10);
    }
    
    /**
     * Frees exactly the sprites loadDefaultAssets loads.
     */
    private static void unloadDefaultAssets() {
        CODII.unloadSprite(3);
        CODII.unloadSprite(4);
        CODII.unloadSprite(7);
        CODII.unloadSprite(8);
        CODII.unloadSprite(9);
        CODII.unloadSprite(10);
    }
    
    static {
        menuItemWidths = new int[6];
        // In MIDP's Font.getFont(face, style, size), 0 is the system face and plain style, style 1
        // is bold, and size 8 is small while size 0 is medium.
        smallFont = Font.getFont(0, 0, 8);
        boldFont = Font.getFont(0, 1, 8);
        mediumFont = Font.getFont(0, 0, 0);
        largeFont = Font.getFont(0, 1, 0);
        plainSmallFont = Font.getFont(0, 0, 8);
        MenuScreen.introShown = false;
        // lineHeight depends on smallFont, so it has to be set after the fonts.
        lineHeight = MenuScreen.smallFont.getHeight() + 2;
        // 128 rows match the line cap in wrapLines.
        lineBounds = new short[128][2];
        totalCounts = new int[4];
        doneCounts = new int[4];
        anchors = new int[] { Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.HCENTER, Graphics.TOP | Graphics.RIGHT };
        stageTypes = new int[][] { { 42, 45, 50, 56, 33, 34, 69, 70, 71, 53, 54, 55, 79, 5 }, { 5, 50, 69, 70, 71, 72, 30, 31, 32, 33, 47 }, { 5, 41, 82, 57, 13, 76, 77, 44, 85, 56, 69, 72, 15 }, { 5, 82, 57, 35, 36, 37, 60, 20, 14, 85 }, { 5 }, { 5, 50, 69, 70, 71, 72, 30, 31, 32, 33, 47, 15 }, { 5, 69, 70, 71, 72 }, { 5, 69, 70, 71, 72 }, { 5, 85, 37, 35, 36, 77, 76, 75, 38, 15 }, { 5, 37, 36, 58, 59, 60, 82, 57, 85, 18 }, { 5, 40, 41, 58, 59, 60, 85, 86, 61, 20, 80 }, { 5, 59, 60, 69, 70, 71, 72, 80, 49, 67, 24, 25, 18, 14 }, { 5 }, { 5 }, { 5 }, { 5, 69, 70, 71, 72, 61, 29, 15, 20, 18, 14 }, { 5 } };
    }
}
