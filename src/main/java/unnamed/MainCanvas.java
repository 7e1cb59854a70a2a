/*
 * Runs the game's screen and its frame loop, with a single state byte held by SoundManager
 * deciding what each part does. The constructor builds GameCore, SmsSender and ScriptVm, enters
 * main.scr, sets state 32 and starts a thread on run(). Each pass of run() advances the world or
 * the script for the current state, then repaints synchronously, dispatches any queued key release
 * and sleeps out the frame. paint() draws by the same state, and the key and pointer handlers
 * change the state, subState and ScriptVm memory and registers, sharing many static fields with
 * the loop thread. Exit codes from runMain and runScript choose the next subState, and the loop
 * ends, destroying the app, once the state becomes 2.
 */
package unnamed;

import LorveDor.Ast2Game.GameLet;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the constructor can start its own loop thread on this canvas.
 */
public class MainCanvas extends Canvas implements Runnable {
    /**
     * Set by the constructor, so it always refers to the most recently built canvas.
     */
    public static MainCanvas instance;
    /**
     * Passed to ScriptVm and used everywhere for entities, scenes, slots, tasks, music and the key
     * table.
     */
    public GameCore gameState;
    public ScriptVm scriptRunner;
    /**
     * Created in the constructor, but every state read and write in this class goes through
     * SoundManager's static methods instead.
     */
    public SoundManager flowControl;
    /**
     * Used only by run() while the state is 51, to send a message and report its success to the
     * script.
     */
    public SmsSender conditionChecker;
    public boolean paused = false;
    /**
     * Drawn under the play area at y = PhoneConfig.height at the end of every paint when touchBar
     * is non-zero.
     */
    public Image touchImage = null;
    /**
     * Set by pointerPressed and read by pointerReleased, so a release maps to the same key as its
     * press even if the finger moved. Values with no case in the switch map to keyCodeF.
     */
    public int pointerZone = -1;
    /**
     * The static initialisers here are only defaults; the constructor recomputes width, height and
     * y once PhoneConfig holds the real font height.
     */
    public static int panelHeight = 66;
    public static int panelX = 5;
    public static int panelWidth = PhoneConfig.width - 10;
    public static int panelY = PhoneConfig.height - MainCanvas.panelHeight - 5;
    /**
     * Sub-mode used while the state is 22, 24 or 45: 0 runs the script, 1 shows the dialog widget,
     * 2 counts wait frames, 3 waits for a scroll, 4 and 5 drive optionMenu, 6 plays an effect and
     * 7 restores the scene after a battle.
     */
    public static byte subState = 0;
    /**
     * Written as 1 by keyPressed in subState 1 and consumed by the next paint, which passes it to
     * the widget draw.
     */
    public static int pendingAdvance = 0;
    /**
     * Name tag geometry. menuY and menuHeight are computed once, on the first drawUnitName call
     * while they are still 0; menuWidth is recomputed on every call from the name.
     */
    public int menuWidth = 0;
    public int menuHeight = 0;
    public static int menuPadding = 4;
    public int menuY = 0;
    public String menuText = null;
    /**
     * A key release waiting to be dispatched. keyReleased queues it, and the loop after its
     * repaint (or keyPressed in state 4) hands it to dispatchKey.
     */
    public static boolean keyHeld = false;
    public static int heldKey = 0;
    public static Rect playerData = null;
    /**
     * Scratch references shared by keyPressed, runScriptAction and run(). Most paths set them back
     * to null after use.
     */
    public static Role selectedUnit = null;
    public static Role targetUnit = null;
    /**
     * Scratch values for the hotspot scan in run(): the player's bounds and the trigger being
     * tested.
     */
    public static Rect roleBounds = null;
    public static Trigger currentHotspot = null;
    /**
     * Name of the script entered for a menu or screen, unloaded when runMain later returns -1.
     */
    public static String currentScript = null;
    /**
     * Painted in subStates 4 and 5 and driven by keyPressed there. It is not created in this
     * class.
     */
    public static PopupMenu optionMenu = null;
    /**
     * The animation played in subState 6 and how many more times it restarts. With readValue(2) =
     * 3, effectRepeats starts at 2, so the effect plays three times in all.
     */
    public static Animation effectPlayer = null;
    public static int effectRepeats = 0;
    public static Rect tempData = new Rect();
    /**
     * Painted in state 29, updated on any key there, and set to null in subState 7 before the
     * scene buffer is rebuilt.
     */
    public static BattleScreen battleScreen = null;
    /**
     * Frame timing for throttleFrame: the start of the current frame and how long it took.
     */
    long frameStartTime = 0L;
    long frameElapsed = 0L;
    /**
     * See the comment in run() on how these two limit walking without a hotspot.
     */
    public int stepLimit = 60;
    public int stepCounter = 0;

    public MainCanvas() {
        // Assigned first so the object under construction is already published as instance before
        // GameCore is built.
        instance = this;
        this.gameState = new GameCore(GameLet.instance, instance);
        this.conditionChecker = new SmsSender(GameLet.instance);
        // Full screen mode is requested only when fullScreen is positive and mapCount is 0.
        if ((PhoneConfig.fullScreen > 0) && (PhoneConfig.mapCount == 0)) {
            setFullScreenMode(true);
        }
        // The touch bar image loads only when touchBar is non-zero. A load failure leaves
        // touchImage null.
        if (PhoneConfig.touchBar != 0) {
            try {
                this.touchImage = Image.createImage("/touch.png");
            }
            catch (Exception ignored) {
            }
        }
        // ScriptVm is built after GameCore because it takes gameState.
        this.scriptRunner = new ScriptVm(GameLet.instance, this, this.gameState);
        this.flowControl = new SoundManager();
        panelWidth = (PhoneConfig.width - 10);
        // Two text lines of padding: with a font height of 12 the panel is (12 + 5) * 2 = 34
        // pixels high, and on a 208-pixel screen panelY is 208 - 34 - 5 = 169.
        panelHeight = ((PhoneConfig.fontHeight + 5) << 1);
        panelY = (PhoneConfig.height - panelHeight - 5);
        // Starts from a clean VM with main.scr entered, in state 32, so the first paints run that
        // script; the same sequence is used to restart the game in keyPressed and runScriptAction.
        this.scriptRunner.resetAll();
        this.scriptRunner.enterScript(this.scriptRunner.loadScript("main.scr"));
        subState = 0;
        SoundManager.setState((byte) 32);
        // The loop thread starts last, so it never sees a partly built canvas.
        new Thread(this).start();
    }

    public void showNotify() {
        if (SoundManager.getState(false) == 1) {
        }
    }
    public void hideNotify() {
        // State 51 is left alone during an SMS send, and state 1 when already paused (the host
        // also hides the canvas when it shows it again). Otherwise sound stops and state 1 shows
        // the pause screen until a key is pressed.
        if (SoundManager.getState(false) == 51 || SoundManager.getState(false) == 1) {
            return;
        }
        // Music is stopped here; keyPressed restarts the current track when leaving state 1 if
        // registers[30] is non-zero.
        this.gameState.midiPlayer.stopPlayer();
        SoundManager.setState((byte) 1);
    }

    /**
     * Draws the text panel: a filled box, three outlines one, two and three pixels outside it, and
     * frames 0 to 3 of the image held in ScriptVm memory[54] at the four corners.
     */
    public void drawPanel(Graphics g) {
        ImageManager.drawBox(g, panelX, panelY, panelWidth, panelHeight, 10378810, true);
        ImageManager.drawBox(g, panelX - 3, panelY - 3, panelWidth + 6, panelHeight + 6, 15918516, false);
        ImageManager.drawBox(g, panelX - 2, panelY - 2, panelWidth + 4, panelHeight + 4, 14067808, false);
        ImageManager.drawBox(g, panelX - 1, panelY - 1, panelWidth + 2, panelHeight + 2, 4592652, false);
        // Each corner frame is placed with its own anchor, so the frame's edge lines up with the
        // outlines whatever its size.
        ImageManager.drawFrame(g, ScriptVm.instance.memory[54], 0, panelX - 1, panelY - 1, 0);
        ImageManager.drawFrame(g, ScriptVm.instance.memory[54], 1, panelX + panelWidth + 2, panelY - 1, Graphics.TOP|Graphics.RIGHT);
        ImageManager.drawFrame(g, ScriptVm.instance.memory[54], 2, panelX - 1, panelY + panelHeight + 2, Graphics.BOTTOM|Graphics.LEFT);
        ImageManager.drawFrame(g, ScriptVm.instance.memory[54], 3, panelX + panelWidth + 1, panelY + panelHeight + 2, Graphics.BOTTOM|Graphics.RIGHT);
    }
    /**
     * Draws the name tag of the speaking role just above the panel; a null role draws nothing.
     */
    public void drawUnitName(Graphics g, Role role) {
        if (role != null) {
            if (this.menuY == 0)
            {
                // With panelY 169, font height 12 and padding 4, menuY is 169 - 12 - 8 - 5 = 144,
                // leaving 5 pixels between tag and panel.
                this.menuY = (panelY - PhoneConfig.fontHeight - (menuPadding << 1) - 5);
            }
            if (this.menuHeight == 0)
            {
                this.menuHeight = (PhoneConfig.fontHeight + (menuPadding << 1));
            }
            this.menuText = role.stats.getName((byte)0, false);
            // The tag is as wide as the name in smallFont plus the padding on both sides, so it
            // grows with each speaker's name.
            this.menuWidth = (PhoneConfig.smallFont.stringWidth(this.menuText) + (menuPadding << 1));
            ImageManager.drawShape(g, panelX, this.menuY, this.menuWidth, this.menuHeight, 3407900, true, 0, 0, PhoneConfig.cornerArc, PhoneConfig.cornerArc);
            ImageManager.drawShape(g, panelX + 1, this.menuY + 1, this.menuWidth - 2, this.menuHeight - 2, 15918516, false, 0, 0, PhoneConfig.cornerArc, PhoneConfig.cornerArc);
            ImageManager.drawShape(g, panelX, this.menuY, this.menuWidth, this.menuHeight, 1579032, false, 0, 0, PhoneConfig.cornerArc, PhoneConfig.cornerArc);
            g.setClip(0, 0, PhoneConfig.width, PhoneConfig.height);
            g.setColor(16644519);
            // The name is centred on the tag at panelX + menuWidth / 2, one padding below its top.
            g.drawString(this.menuText, panelX + (this.menuWidth >> 1), this.menuY + menuPadding, Graphics.TOP|Graphics.HCENTER);
        }
    }
    /**
     * A null label is skipped. When outlined is set, TextView draws with both black and white.
     * Otherwise plain black text is drawn.
     */
    public void drawMenuLabels(Graphics g, String leftLabel, String rightLabel, boolean outlined) {
        g.setColor(0);
        // The clip is reset so the corner labels draw whatever clip earlier painting left behind.
        g.setClip(0, 0, PhoneConfig.width, PhoneConfig.height);
        if (leftLabel != null) {
            if (outlined) {
                TextView.drawString(g, leftLabel, 5, PhoneConfig.height - 5, 0, 16777215, Graphics.BOTTOM|Graphics.LEFT);
            } else {
                g.drawString(leftLabel, 5, PhoneConfig.height - 5, Graphics.BOTTOM|Graphics.LEFT);
            }
        }
        if (rightLabel != null) {
            if (outlined) {
                TextView.drawString(g, rightLabel, PhoneConfig.width - 5, PhoneConfig.height - 5, 0, 16777215, Graphics.BOTTOM|Graphics.RIGHT);
            } else {
                g.drawString(rightLabel, PhoneConfig.width - 5, PhoneConfig.height - 5, Graphics.BOTTOM|Graphics.RIGHT);
            }
        }
    }

    /**
     * Draws one frame for the current state: the screen is cleared black first, then the state's
     * content is drawn, and the touch bar is drawn last.
     */
    public void paint(Graphics g) {
        byte b = SoundManager.getState(false);
        ImageManager.drawBox(g, 0, 0, PhoneConfig.width, PhoneConfig.height, 0, true);
        switch (b) {
            case 1:
                g.setColor(16777215);
                // The two lines sit just above and just below the vertical centre, showing the
                // pause message and the prompt to press any key.
                g.drawString("游戏暂停", PhoneConfig.halfWidth, PhoneConfig.halfHeight - 5, Graphics.BOTTOM|Graphics.HCENTER);
                g.drawString("按任意键继续", PhoneConfig.halfWidth, PhoneConfig.halfHeight, Graphics.TOP|Graphics.HCENTER);
                break;
            case 3:
                if (SceneManager.currentScene != null) {
                    SceneManager.currentScene.paint(g, 0, 0);
                }
                // The right-hand label appears only when memory[43] is non-zero; the left one is
                // always shown.
                if (this.scriptRunner.memory[43] == 0) {
                    drawMenuLabels(g, "菜单", null, true); break;
                } else {
                    drawMenuLabels(g, "菜单", "系统", true); break;
                }
            case 4:
                g.setColor(16777215);
                // Only a text in the bottom right corner is drawn; run() forces this paint before
                // a map load begins.
                g.drawString("读取中...", PhoneConfig.width - 5, PhoneConfig.height - 5, Graphics.BOTTOM|Graphics.RIGHT);
                break;
            case 22:
            case 24:
            case 45:
                if (SceneManager.currentScene != null) {
                    SceneManager.currentScene.paint(g, 0, 0);
                }
                switch (subState) {
                    case 1:
                        drawPanel(g);
                        // Widget draw sees pendingAdvance as 1 only in the paint right after an
                        // accepted key press.
                        this.gameState.widgetRegistry.draw(g, this.scriptRunner.widget, pendingAdvance);
                        drawUnitName(g, this.scriptRunner.speaker);
                        // pendingAdvance reaches draw for a single paint and is then
                        // cleared. One key press therefore advances the widget once.
                        pendingAdvance = 0;
                        break;
                    case 4:
                    case 5:
                        if (optionMenu != null) {
                            optionMenu.paint(g);
                        }
                        break;
                    default:
                        // With no dialog or option menu open, the same corner labels as state 3
                        // are shown.
                        if (this.scriptRunner.memory[43] == 0) {
                            drawMenuLabels(g, "菜单", null, true); break;
                        } else {
                            drawMenuLabels(g, "菜单", "系统", true); break;
                        }
                }
                break;
            case 29:
                battleScreen.paintAt(g, 0, 0);
                break;
            case 32:
            case 52:
                // In states 32 and 52 the script itself draws during paint, so the image cache is
                // pointed at this frame's Graphics before it runs.
                this.gameState.imageCache.bufferGraphics = g;
                // Only exit code 13 is acted on here, by running the action the script has chosen.
                switch (this.scriptRunner.runScript()) {
                    case 13:
                        runScriptAction();
                        break;
                    default:
                        break;
                }
                break;
            case 53:
                if (SceneManager.currentScene != null) {
                    SceneManager.currentScene.paint(g, 0, 0);
                }
                // With no current code or handle there is nothing to run in state 53, and the
                // application exits.
                if ((this.scriptRunner.currentCode == null) || (this.scriptRunner.currentHandle == null)) {
                    GameLet.instance.notifyDestroyed();
                    break;
                }
                this.gameState.imageCache.bufferGraphics = g;
                // The script is restarted from position 0 on every paint, so state 53 re-runs the
                // whole screen script each frame.
                this.scriptRunner.currentCode.position = 0;
                switch (this.scriptRunner.runMain()) {
                    case 13:
                        // The state is advanced before runScriptAction, which may then set a new
                        // state of its own.
                        SoundManager.advance();
                        runScriptAction();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (PhoneConfig.touchBar != 0) {
            // The clip is extended by touchHeight so the bar image below the play area is not
            // clipped.
            g.setClip(0, 0, PhoneConfig.width, PhoneConfig.height + PhoneConfig.touchHeight);
            g.drawImage(this.touchImage, 0, PhoneConfig.height, 0);
        }
    }

    /**
     * Handles a key press for the current state. States 1 and 4 handle it on their own; every
     * other state records the key first and then acts by state and subState.
     */
    public void keyPressed(int keyCode) {
        switch (SoundManager.getState(false)) {
            case 1:
                // The key that ends the pause is not recorded; it only advances the state and
                // restarts the music if registers[30] is non-zero.
                SoundManager.advance();
                if (this.scriptRunner.registers[30] != 0) {
                    this.gameState.midiPlayer.playTrack(this.gameState.midiPlayer.currentTrack, this.gameState.midiPlayer.loopCount, this.gameState.midiPlayer.volume);
                }
                return;
            case 4:
                // During loading, a press only flushes a queued release, so keys do not pile up
                // while a map loads.
                if (keyHeld) {
                    dispatchKey(heldKey);
                    keyHeld = false;
                }
                return;
            default:
                this.gameState.phoneConfig.pressKey(keyCode);
                // registers[2] and registers[3] read 1 and 0 after a press; dispatchKey and
                // releaseHeldKey write the reverse after a release.
                this.scriptRunner.registers[2] = 1;
                this.scriptRunner.registers[3] = 0;
                switch (SoundManager.getState(false)) {
                    case 3:
                        // Key group 8 talks to the unit blocking the player, if there is one;
                        // entity 0 is the player here.
                        if (PhoneConfig.consumeKeyGroup(8, true)) {
                            selectedUnit = this.gameState.entityManager.get(0);
                            targetUnit = SceneManager.currentScene.findBlocker(selectedUnit);
                            if (targetUnit != null) {
                                // The scene stays hidden while the talk runs; run() sets it
                                // visible again when runMain returns -1.
                                SceneManager.currentScene.visible = false;
                                // Turn the other unit to face the player
                                switch (selectedUnit.direction) {
                                    case 0:
                                        targetUnit.setDirection((byte)1);
                                        break;
                                    case 1:
                                        targetUnit.setDirection((byte)0);
                                        break;
                                    case 2:
                                        targetUnit.setDirection((byte)3);
                                        break;
                                    case 3:
                                        targetUnit.setDirection((byte)2);
                                        break;
                                    default:
                                        break;
                                }
                                startTalk(selectedUnit, targetUnit);
                            }
                            selectedUnit = null;
                            targetUnit = null;
                            break;
                        }
                        // Keys 32 and 64 both open menu.scr, and openMenu stores which of them it
                        // was in memory[1].
                        if (PhoneConfig.consumeKey(32, true)) {
                            openMenu(32);
                            break;
                        }
                        if (PhoneConfig.consumeKey(64, true)) {
                            openMenu(64);
                        }
                        break;
                    case 22:
                    case 24:
                    case 45:
                        switch (subState) {
                            case 1:
                                // Only key 32 or key group 8 counts in a dialog; other keys are
                                // ignored.
                                if (!PhoneConfig.consumeKey(32, true) && !PhoneConfig.consumeKeyGroup(8, true)) {
                                    break;
                                }
                                // The widget is released and the dialog closed only when both
                                // atEnd and pageEnd are set. Otherwise the press is passed to the
                                // next paint as pendingAdvance.
                                if ((this.scriptRunner.widget.atEnd) && (this.scriptRunner.widget.pageEnd)) {
                                    this.scriptRunner.widget.release();
                                    this.scriptRunner.widget = null;
                                    subState = 0;
                                    break;
                                }
                                pendingAdvance = 1;
                                break;
                            case 4:
                            case 5:
                                // Groups 0 and 2 move up the list and groups 1 and 4 move down, so
                                // both axes can drive the menu.
                                if ((PhoneConfig.consumeKeyGroup(0, true)) || (PhoneConfig.consumeKeyGroup(2, true))) {
                                    optionMenu.selectPrevious();
                                    break;
                                }
                                if ((PhoneConfig.consumeKeyGroup(1, true)) || (PhoneConfig.consumeKeyGroup(4, true))) {
                                    optionMenu.selectNext();
                                    break;
                                }
                                // A confirm in subState 4 writes the chosen index for the script;
                                // subState 5 acts on the chosen value first.
                                if ((PhoneConfig.consumeKey(32, true)) || (PhoneConfig.consumeKeyGroup(8, true))) {
                                    switch (subState) {
                                        case 4:
                                            this.scriptRunner.writeValue(0, optionMenu.getSelectedIndex());
                                            break;
                                        case 5:
                                            // memory[62] is reset to -1 for every confirm; only
                                            // value 24 sets it again, to the chosen index.
                                            this.scriptRunner.memory[62] = -1;
                                            switch (optionMenu.getSelectedValue()) {
                                                case 1:
                                                    this.scriptRunner.loadState(0);
                                                    // Returning here skips the advance and the subState
                                                    // reset at the end of the confirm branch.
                                                    return;
                                                case 4:
                                                    // If the state reported is 3 the game restarts as in
                                                    // the constructor; otherwise state 2 makes run()
                                                    // leave its loop and destroy the app.
                                                    switch (SoundManager.getState(true)) {
                                                        case 3:
                                                            this.gameState.reset();
                                                            this.scriptRunner.resetAll();
                                                            this.scriptRunner.enterScript(this.scriptRunner.loadScript("main.scr"));
                                                            subState = 0;
                                                            SoundManager.setState((byte) 32);
                                                            return;
                                                        default:
                                                            SoundManager.setState((byte) 2);
                                                            break;
                                                    }
                                                    break;
                                                case 5:
                                                case 7:
                                                case 10:
                                                case 11:
                                                case 13:
                                                case 20:
                                                case 21:
                                                case 22:
                                                    this.scriptRunner.resetAll();
                                                    // The chosen value indexes PopupMenu.screenFiles; a
                                                    // null entry loads nothing but still clears subState
                                                    // and returns.
                                                    currentScript = PopupMenu.screenFiles[optionMenu.getSelectedValue()];
                                                    if (currentScript != null) {
                                                        this.scriptRunner.enterScript(this.scriptRunner.loadScript(currentScript));
                                                        this.scriptRunner.memory[61] = 0;
                                                        switch (optionMenu.getSelectedValue()) {
                                                            case 13:
                                                                // For value 13, the active task ids are copied into
                                                                // the list menu, with a 0 written just after them,
                                                                // so visibleIds needs room for activeCount + 1
                                                                // entries. With three active tasks, ids land in
                                                                // slots 0 to 2 and slot 3 gets 0.
                                                                System.arraycopy(this.gameState.taskGraph.activeIds, 0, this.gameState.listMenu.visibleIds, 0, this.gameState.taskGraph.activeCount);
                                                                this.gameState.listMenu.visibleIds[this.gameState.taskGraph.activeCount] = 0;
                                                                this.gameState.listMenu.visibleCount = this.gameState.taskGraph.activeCount;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        // memory[61] is 0 while the screen script first runs
                                                        // and is set to 1 afterwards, with the state moved
                                                        // on to 53 so paint keeps re-running it.
                                                        this.scriptRunner.runIfLoaded(currentScript);
                                                        SoundManager.advance();
                                                        SoundManager.setState((byte) 53);
                                                        this.scriptRunner.memory[61] = 1;
                                                    }
                                                    subState = 0;
                                                    return;
                                                case 12:
                                                    // After saving, the code falls through to the shared
                                                    // advance and subState reset.
                                                    this.scriptRunner.saveState(0);
                                                    break;
                                                case 24:
                                                    this.scriptRunner.memory[62] = optionMenu.getSelectedIndex();
                                                    this.scriptRunner.resetAll();
                                                    SoundManager.advance();
                                                    // openMenu(-1) stores 2 in memory[1] and enters
                                                    // menu.scr; the state it sets is then replaced by
                                                    // the setState call with 3 and 24.
                                                    openMenu(-1);
                                                    SoundManager.setState((byte) 3, (byte) 24);
                                                    return;
                                                default:
                                                    // Any other value is handed to the script as its
                                                    // result.
                                                    this.scriptRunner.writeValue(0, optionMenu.getSelectedValue());
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    this.scriptRunner.advance();
                                    subState = 0;
                                    break;
                                }
                                // Key 64 cancels the menu: the script receives -1 and continues.
                                if (PhoneConfig.consumeKey(64, true)) {
                                    subState = 0;
                                    this.scriptRunner.writeValue(0, -1);
                                    this.scriptRunner.advance();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 29:
                        // In a battle every key goes to battleScreen.update.
                        battleScreen.update();
                        break;
                    default:
                        break;
                }
                return;
        }
    }

    /**
     * Enters menu.scr in state 24. memory[1] tells the script what opened it: 0 for key 32, 1 for
     * key 64 and 2 for any other value.
     */
    public void openMenu(int key) {
        switch (key) {
            case 32:
                this.scriptRunner.memory[1] = 0;
                break;
            case 64:
                this.scriptRunner.memory[1] = 1;
                break;
            default:
                this.scriptRunner.memory[1] = 2;
                break;
        }
        subState = 0;
        SoundManager.setState((byte) 24);
        currentScript = "menu.scr";
        this.scriptRunner.enterScript(this.scriptRunner.loadScript(currentScript));
    }
    /**
     * Carries out the action code the script left in value 0. Codes below 100 set state 3 before
     * the switch, so any case that sets no state of its own ends in state 3; 100 and above start
     * game.scr in state 52.
     */
    public void runScriptAction() {
        int i = this.scriptRunner.readValue(0);
        if (i < 100) {
            SoundManager.setState((byte) 3);
            switch (i) {
                case 0:
                    this.scriptRunner.resetAll();
                    SoundManager.setState((byte) 3);
                    break;
                case 1:
                    this.scriptRunner.resetAll();
                    // memory[0] and memory[1] hold the entity indices of the two units that talk.
                    selectedUnit = this.gameState.entityManager.get(this.scriptRunner.memory[0]);
                    targetUnit = this.gameState.entityManager.get(this.scriptRunner.memory[1]);
                    selectedUnit.setDirection((byte)-1);
                    startTalk(selectedUnit, targetUnit);
                    selectedUnit = null;
                    targetUnit = null;
                    break;
                case 2:
                    this.scriptRunner.resetAll();
                    this.gameState.reset();
                    // State 9 makes run() load n.scr on its next pass.
                    SoundManager.setState((byte) 9);
                    break;
                case 3:
                    this.scriptRunner.resetAll();
                    this.scriptRunner.loadState(0);
                    break;
                case 4:
                    // The script is advanced before the sprite change, so it goes on past this
                    // action.
                    this.scriptRunner.advance();
                    togglePlayerSprite();
                    break;
                case 5:
                    this.gameState.reset();
                    this.scriptRunner.resetAll();
                    this.scriptRunner.enterScript(this.scriptRunner.loadScript("main.scr"));
                    subState = 0;
                    // Code 5 restarts the game as the constructor does, overriding the state 3 set
                    // above.
                    SoundManager.setState((byte) 32);
                    break;
                default:
                    // Unknown codes below 100 only clear subState, leaving state 3.
                    subState = 0;
                    break;
            }
        } else {
            this.scriptRunner.resetAll();
            this.scriptRunner.enterScript(this.scriptRunner.loadScript("game.scr"));
            SoundManager.setState((byte) 52);
        }
    }

    /**
     * Swaps the player's sprite. memory[47] cycles 0 to 1 and back, or -1 to -2 and back; 1 and -2
     * load the sprite in memory[11], 0 and -1 the one in memory[49]. Any other value does nothing.
     */
    public void togglePlayerSprite() {
        switch (this.scriptRunner.memory[47]) {
            case 1:
            case -2:
                // Slot 0 is reloaded first and then assigned to the player entity at memory[0], so
                // the entity picks up the new sprite.
                this.gameState.slotTable.resetSlot(0, this.scriptRunner.memory[11]);
                this.gameState.entityManager.assignSprite(this.scriptRunner.memory[0], 0);
                switch (this.scriptRunner.memory[47]) {
                    case 1:
                        this.scriptRunner.memory[47] = 0;
                        break;
                    case -2:
                        this.scriptRunner.memory[47] = -1;
                        return;
                }
                return;
            case 0:
            case -1:
                this.gameState.slotTable.resetSlot(0, this.scriptRunner.memory[49]);
                this.gameState.entityManager.assignSprite(this.scriptRunner.memory[0], 0);
                switch (this.scriptRunner.memory[47]) {
                    case 0:
                        this.scriptRunner.memory[47] = 1;
                        break;
                    case -1:
                        this.scriptRunner.memory[47] = -2;
                        return;
            }
        }
    }

    /**
     * Starts a conversation with target in state 22; a null target does nothing.
     */
    public void startTalk(Role player,Role target)
    {
        int i;
        if (target != null)
        {
            this.scriptRunner.memory[1] = target.groupId;
            SoundManager.setState((byte) 22);
            subState = 0;
            // Three task lookups are tried in order (acquire, findCandidate, findActive); the
            // first non-negative index goes in memory[2], with its state in memory[3], and scene
            // script 2 runs.
            i = this.gameState.taskGraph.acquire(player, target.groupId, true);
            this.scriptRunner.resetAll();
            if (i >= 0) {
                this.scriptRunner.memory[2] = i;
                this.scriptRunner.memory[3] = this.gameState.taskGraph.getState(i);
                this.scriptRunner.enterScript(SceneManager.currentScene.scripts[2]);
            } else {
                i = this.gameState.taskGraph.findCandidate(player, target.groupId, true);
                if (i >= 0) {
                    this.scriptRunner.memory[2] = i;
                    this.scriptRunner.memory[3] = this.gameState.taskGraph.getState(i);
                    this.scriptRunner.enterScript(SceneManager.currentScene.scripts[2]);
                }
                else {
                    i = this.gameState.taskGraph.findActive(target.groupId);
                    if (i >= 0) {
                        this.scriptRunner.memory[2] = i;
                        this.scriptRunner.memory[3] = this.gameState.taskGraph.getState(i);
                        this.scriptRunner.enterScript(SceneManager.currentScene.scripts[2]);
                    } else {
                        // With no task found, scene script 0 runs instead.
                        this.scriptRunner.enterScript(SceneManager.currentScene.scripts[0]);
                    }
                }
            }
        }
    }

    // The release is handed to the game loop, which dispatches it after the next frame.
    public void keyReleased(int keyCode)
    {
        // A release already queued is dispatched at once, so at most one release is ever pending.
        if (keyHeld) {
            dispatchKey(heldKey);
            heldKey = keyCode;
        } else {
            keyHeld = true;
            heldKey = keyCode;
        }
    }

    /**
     * Flushes a queued release into the key table and registers; unlike dispatchKey it also clears
     * keyHeld and runs no state 3 action.
     */
    public void releaseHeldKey() {
        if (keyHeld) {
            this.gameState.phoneConfig.releaseKey(heldKey);
            this.scriptRunner.registers[2] = 0;
            this.scriptRunner.registers[3] = 1;
            keyHeld = false;
        }
    }

    /**
     * Records a key release and sets registers[2] and registers[3] to 0 and 1, the reverse of
     * keyPressed.
     */
    public void dispatchKey(int keyCode) {
        this.gameState.phoneConfig.releaseKey(keyCode);
        this.scriptRunner.registers[2] = 0;
        this.scriptRunner.registers[3] = 1;
        switch (SoundManager.getState(false)) {
            case 3:
                // On the map, each release calls applyAction on entity 0 with action -1.
                this.gameState.entityManager.applyAction(0, -1);
                break;
            default:
                break;
        }
    }

    // Taps on the touch bar below the canvas become key codes; taps on the play area act as zone 5's key.
    public void pointerPressed(int x, int y) {
        if (PhoneConfig.touchBar != 0) {
            byte b = 0;
            if (y >= PhoneConfig.height) {
                if (x <= PhoneConfig.touchLeftWidth) {
                    this.pointerZone = 0;
                } else if (x >= PhoneConfig.width - PhoneConfig.touchRightWidth) {
                    this.pointerZone = 6;
                } else {
                    // Middle buttons split the bar evenly: with touchLeftWidth 40 and
                    // touchButtonWidth 32, x = 100 gives (100 - 40) / 32 + 1 = 2, mapped to
                    // keyCodeI.
                    this.pointerZone = ((x - PhoneConfig.touchLeftWidth) / PhoneConfig.touchButtonWidth + 1);
                }
                switch (this.pointerZone) {
                    case 0:
                        b = PhoneConfig.keyCodeE;
                        break;
                    case 1:
                        b = PhoneConfig.keyCodeH;
                        break;
                    case 2:
                        b = PhoneConfig.keyCodeI;
                        break;
                    case 3:
                        b = PhoneConfig.keyCodeJ;
                        break;
                    case 4:
                        b = PhoneConfig.keyCodeK;
                        break;
                    case 5:
                        b = PhoneConfig.keyCodeG;
                        break;
                    default:
                        b = PhoneConfig.keyCodeF;
                }
            } else {
                this.pointerZone = 5;
                b = PhoneConfig.keyCodeG;
            }
            // The byte from PhoneConfig is passed as a normal key code, so touch input follows the
            // same path as the keypad.
            keyPressed(b);
        }
    }
    public void pointerDragged(int x, int y) {
        // Drag positions are only passed on to the key table; they trigger no action here.
        this.gameState.phoneConfig.setTouchPosition(x, y);
    }

    public void pointerReleased(int x, int y) {
        byte b = 0;
        if (PhoneConfig.touchBar != 0) {
            switch (this.pointerZone) {
                case 0:
                    b = PhoneConfig.keyCodeE;
                    break;
                case 1:
                    b = PhoneConfig.keyCodeH;
                    break;
                case 2:
                    b = PhoneConfig.keyCodeI;
                    break;
                case 3:
                    b = PhoneConfig.keyCodeJ;
                    break;
                case 4:
                    b = PhoneConfig.keyCodeK;
                    break;
                case 5:
                    b = PhoneConfig.keyCodeG;
                    break;
                default:
                    b = PhoneConfig.keyCodeF;
            }

            // The release goes through keyReleased, so it is queued and dispatched by the loop
            // like a hardware key.
            keyReleased(b);
        }
    }

    /**
     * The game loop. Each pass acts for the current state, repaints synchronously, flushes a
     * queued release and throttles; it runs until the state is 2.
     */
    public void run()
    {
        this.frameStartTime = System.currentTimeMillis();
        byte b;
        while ((b = SoundManager.getState(false)) != 2) {
            if (SoundManager.getState(false) == 51) {
                // While in state 51 the message is sent using readValue(1), and 1 or 0 is written
                // to value 0 for the script. continue skips the repaint and throttle for that
                // pass.
                int result = this.conditionChecker.sendSms(this.scriptRunner.readValue(1)) ? 1 : 0;
                SoundManager.advance();
                this.scriptRunner.writeValue(0, result);
                this.scriptRunner.advance();
                continue;
            }
            switch (b) {
                case 1:
                    // While paused the loop only re-reads the state; nothing is repainted or
                    // throttled.
                    continue;

                case 3: {
                    int step = -1;
                    // Only the first key group held is used, checked in the order 1, 0, 2, 4 and
                    // mapped to actions 1, 0, 2 and 3 for the player at memory[0].
                    if (PhoneConfig.consumeKeyGroup(1, false)) {
                        this.stepCounter += 1;
                        step = this.gameState.entityManager.applyAction(this.scriptRunner.memory[0], 1);
                    }
                    else if (PhoneConfig.consumeKeyGroup(0, false)) {
                        this.stepCounter += 1;
                        step = this.gameState.entityManager.applyAction(this.scriptRunner.memory[0], 0);
                    }
                    else if (PhoneConfig.consumeKeyGroup(2, false)) {
                        this.stepCounter += 1;
                        step = this.gameState.entityManager.applyAction(this.scriptRunner.memory[0], 2);
                    }
                    else if (PhoneConfig.consumeKeyGroup(4, false)) {
                        this.stepCounter += 1;
                        step = this.gameState.entityManager.applyAction(this.scriptRunner.memory[0], 3);
                    }
                    switch (step) {
                        // A step result of -10 runs scene script 3 with the focused object's index
                        // in memory[1]; the state changes only if the script could be entered.
                        case -10:
                            this.scriptRunner.memory[1] = SceneManager.currentScene.focusIndex;
                            if (!this.scriptRunner.enterScript(SceneManager.currentScene.scripts[3])) break;
                            SoundManager.setState((byte) 22);
                            subState = 0;
                            break;
                        case -9:
                            // memory[47] values 1 and -2 are the ones togglePlayerSprite switches into
                            // from 0 and -1. In those values a -9 step selects pendingId and
                            // raises stat 12 by memory[46] instead of running scene script 3.
                            if ((this.scriptRunner.memory[47] != 0) && (this.scriptRunner.memory[47] != -1)) {
                                SceneManager.currentScene.removeObject(SceneManager.currentScene.focusIndex);
                                selectedUnit = this.gameState.entityManager.get(this.scriptRunner.memory[0]);
                                int j = selectedUnit.getStat((byte)12) + this.scriptRunner.memory[46];
                                // Saturate on overflow
                                if (j < 0)
                                    j = Integer.MAX_VALUE;
                                selectedUnit.stats.setValue((byte)12, j);
                                break;
                            }
                            this.scriptRunner.memory[1] = SceneManager.currentScene.focusIndex;
                            if (!this.scriptRunner.enterScript(SceneManager.currentScene.scripts[3]))
                                break;
                            SoundManager.setState((byte) 22);
                            subState = 0;
                            break;
                        default: {
                            int triggered = 0;
                            // Hotspots are tested against the bounds of entity 0 at its current
                            // position.
                            targetUnit = this.gameState.entityManager.get(0);
                            if (targetUnit != null) {
                                roleBounds = targetUnit.sprite.boundsAt(targetUnit.posX, targetUnit.posY);
                                Enumeration triggerEnumeration = SceneManager.currentScene.triggerTable.entries.elements();
                                while (triggerEnumeration.hasMoreElements()) {
                                    currentHotspot = (Trigger)triggerEnumeration.nextElement();
                                    // Only hotspots with a script and overlapping the player are
                                    // tested; the first that has not already fired runs scene
                                    // script 1 and ends the scan.
                                    if (currentHotspot.scriptId != -1 && MathUtil.rectsIntersect(roleBounds, currentHotspot.box)) {
                                        // Already fired while standing on this hotspot
                                        if (ScriptVm.instance.pendingIndex == currentHotspot.scriptId) {
                                            continue;
                                        }
                                        this.scriptRunner.resetAll();
                                        ScriptVm.instance.pendingIndex = currentHotspot.scriptId;
                                        this.scriptRunner.memory[2] = currentHotspot.scriptId;
                                        this.scriptRunner.enterScript(SceneManager.currentScene.scripts[1]);
                                        selectedUnit = this.gameState.entityManager.get(this.scriptRunner.memory[0]);
                                        selectedUnit.setDirection((byte)-1);
                                        // The hotspot script runs at once in this pass; exit codes
                                        // 7 to 14 keep it running in state 45, and any other code
                                        // resets the VM.
                                        switch (this.scriptRunner.runMain()) {
                                            case 7:
                                            case 8:
                                            case 9:
                                            case 10:
                                            case 11:
                                            case 12:
                                            case 13:
                                            case 14:
                                                SoundManager.setState((byte) 45);
                                                triggered = 1;
                                                break;
                                            default:
                                                this.scriptRunner.resetAll();
                                                break;
                                        }
                                        break;
                                    }
                                    // Once a hotspot that had fired no longer overlaps the player,
                                    // pendingIndex is cleared so it can fire again next time.
                                    if (ScriptVm.instance.pendingIndex == currentHotspot.scriptId)
                                        ScriptVm.instance.pendingIndex = -1;
                                }
                            }

                            // stepCounter counts frames with a step key. After
                            // stepLimit of them (60 by default) with no hotspot fired, scene
                            // script 3 runs with memory[1] = -1 and the counter restarts. If the
                            // script cannot be entered, continue skips this frame's repaint and
                            // throttle.
                            if ((triggered == 0) && (SceneManager.currentScene != null) && (this.stepCounter >= this.stepLimit)) {
                                this.stepCounter = 0;
                                this.gameState.paused = false;
                                this.scriptRunner.memory[1] = -1;
                                if (!this.scriptRunner.enterScript(SceneManager.currentScene.scripts[3])) {
                                    continue;
                                }
                                SoundManager.setState((byte) 22);
                                subState = 0;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 9:
                    // A fresh 1000-entry memory replaces the old one before n.scr is run once and
                    // unloaded.
                    this.scriptRunner.resetAll();
                    this.scriptRunner.memory = new int[1000];
                    currentScript = "n.scr";
                    this.scriptRunner.enterScript(this.scriptRunner.loadScript(currentScript));
                    this.scriptRunner.runIfLoaded(currentScript);
                    this.scriptRunner.unloadScript(currentScript);
                    // memory[6], as left by n.scr, chooses between the map in state 3 (when 0) and
                    // game.scr in state 52.
                    if (this.scriptRunner.memory[6] == 0)
                        SoundManager.setState((byte) 3);
                    else {
                        this.scriptRunner.enterScript(this.scriptRunner.loadScript("game.scr"));
                        SoundManager.setState((byte) 52);
                    }
                    if (this.scriptRunner.registers[30] != 0) {
                        this.gameState.midiPlayer.playTrack(this.gameState.midiPlayer.currentTrack, this.gameState.midiPlayer.loopCount, this.gameState.midiPlayer.volume);
                    }
                    break;
                case 22:
                case 24:
                case 45:
                    switch (subState) {
                        case 0:
                            // The script's exit code chooses what happens next; codes 11 and 12 do
                            // not advance here, as keyPressed advances after the choice.
                            switch (this.scriptRunner.runMain()) {
                                case -1:
                                    // -1 ends the script: its file is unloaded, the hidden scene
                                    // is shown again and the state advances.
                                    this.scriptRunner.unloadScript(currentScript);
                                    SceneManager.currentScene.visible = true;
                                    SoundManager.advance();
                                    break;
                                case 7:
                                    subState = 1;
                                    this.scriptRunner.advance();
                                    break;
                                case 8:
                                    subState = 2;
                                    this.scriptRunner.advance();
                                    break;
                                case 9: {
                                    // State 4 is set and painted synchronously so the loading text
                                    // is on screen before the slow map load starts.
                                    SoundManager.setState((byte) 4);
                                    repaint();
                                    serviceRepaints();
                                    if (this.scriptRunner.registers[30] != 0) {
                                        this.gameState.midiPlayer.stopPlayer();
                                    }
                                    System.gc();
                                    // All six map arguments are read into locals before resetAll
                                    // is called.
                                    int mapId = this.scriptRunner.readValue(0);
                                    int viewX = this.scriptRunner.readValue(1);
                                    int viewY = this.scriptRunner.readValue(2);
                                    int playerX = this.scriptRunner.readValue(3);
                                    int playerY = this.scriptRunner.readValue(4);
                                    byte playerDirection = (byte)this.scriptRunner.readValue(5);
                                    this.scriptRunner.resetAll();
                                    this.gameState.sceneManager.loadScene(mapId);
                                    SceneManager.currentScene.scrollToTile(viewX, viewY);
                                    selectedUnit = this.gameState.entityManager.get(0);
                                    selectedUnit.posX = playerX;
                                    selectedUnit.posY = playerY;
                                    selectedUnit.setDirection(playerDirection);
                                    // The player is placed and added to the new scene as object 0,
                                    // and keys are cleared so presses made during loading are
                                    // dropped.
                                    SceneManager.currentScene.addObject(0, selectedUnit);
                                    PhoneConfig.clearKeys();
                                    SoundManager.advance();
                                    selectedUnit = null;
                                    targetUnit = null;
                                    if (this.scriptRunner.registers[30] != 0) {
                                        this.gameState.midiPlayer.playTrack(this.gameState.midiPlayer.currentTrack, this.gameState.midiPlayer.loopCount, this.gameState.midiPlayer.volume);
                                    }
                                    SoundManager.advance();
                                    break;
                                }
                                case 10:
                                    subState = 3;
                                    this.scriptRunner.advance();
                                    break;
                                case 11:
                                    subState = 4;
                                    break;
                                case 12:
                                    subState = 5;
                                    break;
                                case 13:
                                    runScriptAction();
                                    break;
                                case 14:
                                    subState = 6;
                                    // Slot readValue(0) is played from state readValue(1); each
                                    // finish restarts it until effectRepeats reaches 0.
                                    effectPlayer = this.gameState.slotTable.get(this.scriptRunner.readValue(0));
                                    effectRepeats = this.scriptRunner.readValue(2) - 1;
                                    effectPlayer.setState(this.scriptRunner.readValue(1), false);
                                    break;
                                case 15:
                                    SoundManager.setState((byte) 29);
                                    // subState 7 stays set while state 29 runs the battle, so the
                                    // restore below runs once the state is back to 22, 24 or 45.
                                    subState = 7;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            // Post-decrement: subState returns to 0 only once waitFrames was
                            // already negative before the decrement. Starting at 2, the frames see
                            // 2, 1, 0 and -1, so the wait ends on the fourth frame.
                            if (this.scriptRunner.waitFrames-- < 0) {
                                subState = 0;
                            }
                            break;
                        case 3:
                            // The script waits until the scene stops scrolling, then continues in
                            // subState 0.
                            if (!SceneManager.currentScene.isScrolling()) {
                                subState = 0;
                            }
                            break;
                        case 6:
                            // When the animation ends it restarts while repeats remain; after the
                            // last one the script advances.
                            if (effectPlayer.isFinished()) {
                                if (effectRepeats > 0) {
                                    effectPlayer.setState(this.scriptRunner.readValue(1), false);
                                    effectRepeats -= 1;
                                }
                                else {
                                    this.scriptRunner.advance();
                                    subState = 0;
                                }
                            }
                            break;
                        case 7:
                            // The battle screen is dropped and memory is collected before a new scene
                            // buffer image is allocated at full scene size.
                            battleScreen = null;
                            System.gc();
                            Thread.yield();
                            selectedUnit = this.gameState.entityManager.get(this.scriptRunner.memory[0]);
                            selectedUnit.setDirection((byte)-1);
                            if (SceneManager.currentScene != null) {
                                SceneManager.currentScene.backLayer.acquireAll();
                                SceneManager.currentScene.midLayer.acquireAll();
                                SceneManager.currentScene.frontLayer.acquireAll();
                                // The buffer is rebuilt at bufWidth by bufHeight and redrawn at
                                // the current tile, and the scroll target is set to that tile so
                                // the view does not move.
                                SceneManager.currentScene.buffer = Image.createImage(SceneManager.currentScene.bufWidth, SceneManager.currentScene.bufHeight);
                                SceneManager.currentScene.bufferGraphics = SceneManager.currentScene.buffer.getGraphics();
                                SceneManager.currentScene.resetScrollState();
                                SceneManager.currentScene.renderAt(SceneManager.currentScene.tileRow, SceneManager.currentScene.tileCol);
                                SceneManager.currentScene.targetTileY = SceneManager.currentScene.tileRow;
                                SceneManager.currentScene.targetTileX = SceneManager.currentScene.tileCol;
                            }
                            // Leave any battle effect scripts still on the call stack
                            while ((this.scriptRunner.currentCode != null) && (
                                    (this.scriptRunner.currentCode.scriptName.equals("fire.scr")) || (this.scriptRunner.currentCode.scriptName.equals("magic.scr")))) {
                                this.scriptRunner.returnToCaller();
                                System.gc();
                            }
                            if (this.scriptRunner.registers[30] != 0) {
                                // After the battle the saved music becomes the current track
                                // and is restarted, but only when registers[30] is non-zero.
                                this.gameState.midiPlayer.currentTrack = this.gameState.midiPlayer.savedTrack;
                                this.gameState.midiPlayer.playTrack(this.gameState.midiPlayer.currentTrack, this.gameState.midiPlayer.loopCount, this.gameState.midiPlayer.volume);
                            }
                            subState = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            repaint();
            serviceRepaints();
            // A release queued during this frame is dispatched after the paint, so a press and
            // release within one frame are both seen by it.
            if (keyHeld) {
                dispatchKey(heldKey);
                keyHeld = false;
            }
            throttleFrame();
        }
        // The loop leaves only on state 2, after which the app is destroyed.
        GameLet.instance.destroyApp(true);
        GameLet.instance.notifyDestroyed();
    }

    // Sleeps out the rest of the frame time.
    public synchronized void throttleFrame()
    {
        // Example: with frameMillis 100 and a 30 ms frame, the thread sleeps 70 ms; a frame taking
        // longer than frameMillis gets no sleep.
        this.frameElapsed = (System.currentTimeMillis() - this.frameStartTime);
        if (this.frameElapsed < this.gameState.frameMillis) {
            try {
                Thread.sleep(this.gameState.frameMillis - this.frameElapsed);
            }
            catch (Exception ignored) {
            }
        }
        // The start time is taken after the sleep, so the next frame is measured from here.
        this.frameStartTime = System.currentTimeMillis();
    }
}
