/*
 * Runs one turn-based battle between a player party and enemies. enterScene frees animation data
 * that the fight does not use, places each unit and starts its turn delay. update then reacts to
 * keys in the menu and prompt states, while paintAt draws every frame and also moves the battle
 * on: it picks whose turn it is and, through drawEnemies and drawPlayers, plays moves, hits and
 * deaths. Rules such as damage and item effects come from fireScript: a request code goes into
 * gameState.memory[61], arguments into memory[62..67], and answers are read back after
 * executeScript. exitScene undoes enterScene once state 18 or game over is reached.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Turn-based battle screen: lays out both sides, runs the command menu and animates attacks.
 * Each unit owns six ints in its side's state array:
 * [0] row state, [1] x, [2] y, [3] action x, [4] action y, [5] turn delay.
 */
public class BattleScreen {
    /**
     * Unit slots of each side, parallel to the sprite arrays. A null entry is an empty slot, and
     * the slot index also selects the unit's six ints in the state arrays and its row on the
     * field.
     */
    public Role[] playerUnits;
    public Role[] enemyUnits;
    /**
     * Sprites for the unit slots. Most loops test these for null, and a non-null sprite is taken
     * to mean its unit is present too, since the unit is then read without a check.
     */
    public Animation[] playerSprites;
    public Animation[] enemySprites;
    /**
     * Slot counts are fixed by the constructor. The alive counters are recounted in enterScene and
     * the apply methods and drop by one as units fall; a count at or below 0 ends the battle.
     */
    public int playerCount;
    public int playerAlive;
    public int enemyCount;
    public int enemyAlive;
    /**
     * Set when a hit has taken HP during an attack. The finishing frame of that attack checks it
     * once, marks a target with HP at or below 0 as dead (row state 2) and clears it.
     */
    public boolean pendingDamage;
    /**
     * Six ints per slot, as laid out in the class comment, so unit i starts at index 6 * i; built
     * in enterScene.
     */
    public int[] enemyStates;
    public int[] playerStates;
    public int panelHeight; // height of the status panel at the bottom
    public int fieldHeight; // y where the status panel starts
    public static int rowGap = 15; // vertical distance between the three battlefield rows
    /**
     * Image ids read from script memory 59 and 60 in enterScene. They are acquired there and
     * released in exitScene, together with mapId, the battlefield background.
     */
    public int damageImage;
    public int healImage;
    public int mapId;
    public int levelId;
    /**
     * Scratch rectangle reused by layout and drawing. It holds whichever action box was fetched
     * last or copied into it through copyActionBox, and its width sizes the damage and heal
     * popups.
     */
    public Rect anchor = null;
    public Rect unitBox = null;
    /**
     * Widest player name in the small font, from enterScene. It fixes the name column in the
     * status panel and with it the width left for the two bars.
     */
    public int nameWidth;
    public int barWidth;
    public final int EDGE_MARGIN;
    /**
     * Vertical offset that centres the 5-pixel bar rows on a text line; with a font 12 pixels high
     * it is (12 - 5) >> 1 = 3.
     */
    public int barOffsetY;
    public int nameTextWidth;
    public boolean targetAll; // the current action targets the whole side
    /**
     * Current battle state; update and paintAt switch on it. Codes used here include 6 for picking
     * the next turn, 8 for the command menu, 9, 28 and 29 for choosing targets, 4, 5 and 24 for
     * moves and hits, 14 and 31 for victory messages, 25 while a script runs, 18 to leave and 2
     * for game over.
     */
    public int state;
    /**
     * Set to 28 or 29 while a spell is cast, which makes paintAt run magicScript each frame to
     * draw it. drawPlayers puts it back to 6 when the cast animation ends.
     */
    public int prevState;
    public boolean menuLocked;
    public int menuSelect; // selected enemy
    public int unitSelect; // selected player unit
    /**
     * Target cursor. It switches to code 3 when enemies are targeted and to code 4 for party
     * units, and is then drawn beside the chosen unit.
     */
    Animation cursorSprite;
    /**
     * Shared animation played first at a mover's start point and then at its destination
     * (moveStage 0, then 2). Its slot key is memory[56], which is why enterScene and exitScene
     * leave its data alone.
     */
    Animation arrowSprite;
    public int[] vertRow;
    public int[] horizRow;
    /**
     * fireScript answers the numbered requests set in memory[61]; magicScript only draws spell
     * effects while prevState is 28 or 29.
     */
    ScriptRef fireScript;
    ScriptRef magicScript;
    /**
     * Script VM taken from MainCanvas.instance.scriptRunner, despite the field name. Its memory
     * array is the channel for requests and answers, and its register 30 decides whether the
     * battle swaps the music.
     */
    ScriptVm gameState;
    /**
     * Game core taken from MainCanvas.instance.gameState; it supplies the slot table, list menu,
     * item store, entity manager and music player.
     */
    GameCore context;
    /**
     * Entry looked up from the current list menu id when a skill is chosen. Its attribute 4 is the
     * cost taken from stat 4, and its attribute 23 picks the kind of target.
     */
    GoodsItem selectedItem;
    /**
     * While state is 25, tells what the running script is waiting on: 0 run it, 1 message window,
     * 2 frame wait, 3 scene scroll, 4 and 5 option menus, 6 a repeated animation.
     */
    public int subState;
    /**
     * Set to 1 when confirm is pressed before a message is fully shown. It is handed to the widget
     * drawer on the next frame and reset right after.
     */
    public int dialogClosing;
    /**
     * Reward messages from collectRewards. States 14 and 31 show them from last to first;
     * messageIndex points at the next one to show and goes below 0 when all have been shown.
     */
    public Vector lootMessages;
    public int messageIndex;
    /**
     * Per-slot queues of damage and heal popups. Each popup is drawn every frame after its unit
     * and removed once its frames count drops below 0. Only slots holding a unit at enterScene get
     * a queue.
     */
    public Vector[] enemyEffects;
    public Vector[] playerEffects;
    public BounceArrow currentEffect;
    /**
     * Scratch values for a stat and its limit, reused by many methods; nothing relies on them
     * between calls.
     */
    public int tmpValue;
    public int tmpLimit;
    /**
     * Position and filled width of the enemy HP bar shown while a target is being chosen.
     */
    public int hpBarX;
    public int hpBarY;
    public int hpWidth;
    /**
     * Set when the script answers 16 in state 37 or 38, so that the next executeScript continues
     * the running script instead of entering it again from the start.
     */
    public boolean resumeScript;
    /**
     * scanIndex is the cursor of nextEnemyId and must be set to 0 before a scan; scanTarget is the
     * slot of the enemy just returned, scanIndex - 1.
     */
    public int scanIndex;
    public int scanTarget;
    /**
     * Scratch loop and position fields shared by the drawing methods. sceneDrawn keeps the flag
     * from drawEnemies or drawPlayers that tells whether the other side has already been drawn.
     */
    int loopIndex;
    int loopIndex2;
    int rowType;
    int drawX;
    int drawY;
    boolean sceneDrawn;
    /**
     * Slots returned by findReadyPlayer and findReadyEnemy in state 6; a negative value means no
     * unit was ready.
     */
    int pickedPlayer;
    int pickedEnemy;
    /**
     * Stage of a move between start and destination: 0 while arrowSprite plays at the start, 2
     * while it plays at the destination.
     */
    int moveStage;
    public final int KIND_EMPTY;
    public final int KIND_ONE;
    public final int KIND_TWO;
    public final int KIND_THREE;
    /**
     * Colors of the command menu buttons: the fill, the fill of the selected button, the inner
     * border, the label outline, the label text and the label text of the selected button.
     */
    public final int COLOR_PANEL;
    public final int COLOR_HIGHLIGHT;
    public final int COLOR_BORDER;
    public final int COLOR_SHADOW;
    public final int COLOR_TEXT;
    public final int COLOR_FOCUS_TEXT;
    public final int ICON_GAP;
    /**
     * Side of each square command button in pixels; neighbouring buttons sit 2 pixels apart.
     */
    public final int ICON_SIZE;
    /**
     * One glyph per command button, indexed by menuIndex: 0 centre, 1 up, 2 right, 3 down, 4 left,
     * matching drawMenuButton.
     */
    public final char[] menuIcons;
    /**
     * Top-left corner of the centre button, set in the constructor; menuIndex is the selected
     * button.
     */
    public int menuX;
    public int menuY;
    public int menuIndex;

    /**
     * Stores the slot counts and allocates empty unit and sprite arrays. enterScene reads
     * playerUnits, enemyUnits and both sprite arrays, so they must be filled before it runs. The
     * starting state 6 is the turn-picking state.
     */
    public BattleScreen(int mapId, int levelId, int playerCount, int enemyCount) {
        EDGE_MARGIN = 5;
        state = 6;
        prevState = 6;
        menuLocked = false;
        menuSelect = 0;
        unitSelect = 0;
        subState = 0;
        dialogClosing = 0;
        currentEffect = null;
        resumeScript = false;
        loopIndex = 0;
        loopIndex2 = 0;
        rowType = 0;
        sceneDrawn = false;
        pickedPlayer = 0;
        pickedEnemy = 0;
        KIND_EMPTY = 0;
        KIND_ONE = 1;
        KIND_TWO = 2;
        KIND_THREE = 3;
        COLOR_PANEL = 0x9E5E3A;
        COLOR_HIGHLIGHT = 0x34001C;
        COLOR_BORDER = 0xF2E5B4;
        COLOR_SHADOW = 0x46140C;
        COLOR_TEXT = 0xFFB624;
        COLOR_FOCUS_TEXT = 0xFDF9A7;
        ICON_GAP = 2;
        ICON_SIZE = 30;
        menuIcons = new char[]{'攻', '破', '商', '物', '术'};

        playerUnits = new Role[playerCount];
        enemyUnits = new Role[enemyCount];

        playerSprites = new Animation[playerCount];
        enemySprites = new Animation[enemyCount];

        this.playerCount = playerCount;
        this.enemyCount = enemyCount;

        this.mapId = mapId;
        this.levelId = levelId;

        // Three text lines plus 16 pixels. With a 12-pixel font on a 208-pixel screen, panelHeight
        // is 52 and fieldHeight 156.
        panelHeight = 16 + PhoneConfig.fontHeight * 3;
        fieldHeight = PhoneConfig.height - panelHeight;
        // The centre button is 30 pixels wide, so halfWidth - 15 centres it. With fieldHeight 156,
        // menuY is (156 - 30) >> 1 = 63, the middle of the field.
        menuX = PhoneConfig.halfWidth - 15;
        menuY = (fieldHeight - 30) >> 1;
    }

    /**
     * Prepares the battle; call it once after the unit and sprite arrays are filled. It frees
     * other animations' sprite data, acquires the battle images, lays out both sides and loads the
     * two scripts. It may start an opening script in state 25 instead of the turn-picking state.
     */
    public void enterScene() {
        gameState = MainCanvas.instance.scriptRunner;
        context = MainCanvas.instance.gameState;

        // With register 30 nonzero, the current music is closed now. At the end of this method the
        // current track is kept in savedTrack and the battle tune is started.
        if (gameState.registers[30] != 0) {
            context.midiPlayer.closePlayer();
        }

        context.slotTable.cache.rehash();

        // release the scripts of every loaded animation that does not take part in the battle
        Enumeration eff = context.slotTable.cache.elements();
        while (eff.hasMoreElements()) {
            boolean flag = true;
            Animation sprite = (Animation) eff.nextElement();
            // the arrow animation stays loaded
            if (sprite.slotKey == MainCanvas.instance.scriptRunner.memory[56]) {
                flag = false;
            }
            if (flag) {
                // skip enemy sprites
                for (int i = 0; i < enemyCount; i++) {
                    if (sprite == enemySprites[i]) {
                        flag = false;
                        break;
                    }
                }
            }
            if (flag) {
                // skip player sprites
                for (int i = 0; i < playerCount; i++) {
                    if (sprite == playerSprites[i]) {
                        flag = false;
                        break;
                    }
                }
            }
            // Only animations outside the battle reach here. The sprite data of each of their
            // action zones is released, and exitScene acquires the same set again.
            if (flag) {
                int actionCount = sprite.zones.length;
                for (int i = 0; i < actionCount; i++) {
                    sprite.zones[i].sprites.releaseAll();
                }
            }
        }
        // Collects garbage after the releases, before the battle images are acquired.
        System.gc();

        ImageManager.acquire(mapId);

        damageImage = gameState.memory[59];
        healImage = gameState.memory[60];

        ImageManager.acquire(damageImage);
        ImageManager.acquire(healImage);

        // Splits the field, less 40 pixels of margin, into three row gaps; fieldHeight 156 gives
        // 38. The static field is overwritten on every battle.
        rowGap = (fieldHeight - 40) / 3;

        // off steps by 6 while i steps by 1, so the loop ends after enemyCount slots. An empty
        // slot only gets row state 0, which nextEnemy skips; its other five ints stay 0.
        int len = 6 * enemyCount;
        enemyStates = new int[len];
        for (int off = 0, i = 0; off < len; i++) {
            if (enemyUnits[i] != null) {
                // Stat 11 is the unit's starting turn delay, which findReadyEnemy counts down.
                int timer = enemyUnits[i].getStat((byte) 11);
                layoutRow(enemyStates, i, off, true, 0, timer);
            } else {
                enemyStates[off] = 0;
            }
            off += 6;

            if (enemySprites[i] != null) {
                // Enemies rest in animation code 4 and players in code 3; the attack and apply
                // methods set these codes again when a unit goes back to standing.
                enemySprites[i].setStateByCode((byte) 4);
            }
        }

        len = 6 * playerCount;
        playerStates = new int[len];
        for (int off = 0, i = 0; off < len; i++) {
            // Stays -1 when the slot has no unit; findReadyPlayer skips such a slot anyway.
            int timer = -1;
            Role r = playerUnits[i];

            if (r != null) {
                nameTextWidth = PhoneConfig.smallFont.stringWidth(r.stats.getName((byte) 0, false));
                timer = r.getStat((byte) 11);
            }

            // nameWidth keeps the maximum over all slots. For a slot without a unit, nameTextWidth
            // still holds the previous value, which cannot raise the maximum.
            if (nameTextWidth > nameWidth) {
                nameWidth = nameTextWidth;
            }

            if (playerSprites[i] != null) {
                playerSprites[i].setStateByCode((byte) 3);
                // Players are placed by their action box width, so the box's right edge lands 5
                // pixels from the screen edge, or 30 pixels for the middle row.
                anchor = playerSprites[i].getActionBox(0);
                layoutRow(playerStates, i, off, false, anchor.width, timer);
            } else {
                playerStates[off] = 0;
            }
            off += 6;
        }

        // A panel row holds a 10-pixel margin, the name, 10 pixels, the HP bar, 10 pixels, the MP
        // bar and 10 pixels; what remains is split between the bars. Width 176 with nameWidth 40
        // gives (176 - 40 - 40) >> 1 = 48.
        barWidth = ((PhoneConfig.width - 40) - nameWidth) >> 1;

        barOffsetY = (PhoneConfig.fontHeight - 5) >> 1;

        // The cursor and arrow animations come from the slot table under the keys in memory 58 and
        // 56.
        cursorSprite = MainCanvas.instance.gameState.slotTable.get(MainCanvas.instance.scriptRunner.memory[58]);
        arrowSprite = MainCanvas.instance.gameState.slotTable.get(MainCanvas.instance.scriptRunner.memory[56]);
        arrowSprite.setIndex(0);

        vertRow = new int[25 * enemyCount];
        horizRow = new int[25 * playerCount];

        // The list menu gets the same two values that drawPanel uses for the status panel.
        MainCanvas.instance.gameState.listMenu.setBounds(fieldHeight, panelHeight);

        fireScript = MainCanvas.instance.scriptRunner.loadScript("fire.scr");
        magicScript = MainCanvas.instance.scriptRunner.loadScript("magic.scr");

        // A nonzero memory[61] on entry asks for an opening script. The request becomes code 4 and
        // the battle starts in state 25, where paintAt runs fireScript until it answers -1 or 13.
        if (gameState.memory[61] != 0) {
            gameState.memory[61] = 4;
            state = 25;
            subState = 0;
            rewindScript(fireScript);
            gameState.enterScript(fireScript);
        } else {
            state = 6;
        }

        // Effect queues are made only for slots holding a unit, so the drawing code relies on a
        // sprite in a slot also meaning a unit is there.
        lootMessages = new Vector();

        enemyEffects = new Vector[enemyCount];
        playerEffects = new Vector[playerCount];

        // count initially alive units and prepare per-unit effect queues
        enemyAlive = 0;
        // Every unit present counts as alive here, whatever its HP.
        for (int i = 0; i < enemyCount; i++) {
            if (enemyUnits[i] != null) {
                enemyAlive++;
                enemyEffects[i] = new Vector();
            }
        }
        playerAlive = 0;
        for (int i = 0; i < playerCount; i++) {
            if (playerUnits[i] != null) {
                playerAlive++;
                playerEffects[i] = new Vector();
            }
        }

        if (gameState.registers[30] != 0) {
            context.midiPlayer.savedTrack = context.midiPlayer.currentTrack;
            context.midiPlayer.playByName("/fire.mid", -1, context.midiPlayer.volume);
        }
    }

    /**
     * Moves the script's read position back to 0. executeScript calls this after enterScript, so
     * every new run starts from the top.
     */
    public void rewindScript(ScriptRef ref) {
        ref.script.position = 0;
    }

    /**
     * Runs the fire or magic script and returns its result code. Normally the script is entered
     * anew with its counter at 0. When resumeScript is set, the running script is resumed instead,
     * once, and the flag is cleared.
     */
    public int executeScript(ScriptRef ref) {
        // Resuming skips both enterScript and the rewind, so the script goes on from where it
        // stopped.
        if (resumeScript) {
            resumeScript = false;
        } else {
            gameState.enterScript(ref);
            rewindScript(ref);
        }
        // runIfLoaded's answer is the result code. paintAt treats 13 as the end of a request and
        // 16 as a request to resume on the next call.
        return gameState.runIfLoaded(ref.script.scriptName);
    }

    // restarts the turn delay of every unit
    public void refreshBattle() {
        // Runs when state 6 finds no ready unit and none still counting, for example after every
        // unit has acted and holds -2. Only the delay field changes, so dead units get a delay
        // too, but their row state 2 keeps them skipped.
        int len = 6 * enemyCount;
        for (int i = 0, j = 0; i < len; j++) {
            if (enemyUnits[j] != null) {
                int timer = enemyUnits[j].getStat((byte) 11);
                setRowField(enemyStates, j, 5, timer);
            }
            i += 6;
        }
        len = 6 * playerCount;
        for (int i = 0, j = 0; i < len; j++) {
            if (playerUnits[j] != null) {
                int timer = playerUnits[j].getStat((byte) 11);
                setRowField(playerStates, j, 5, timer);
            }
            i += 6;
        }
    }

    /**
     * Fills the six state ints of one unit: row state, position, action position and turn delay.
     * Enemies stand on the left, players on the right; the middle row is shifted by 25 pixels.
     */
    public void layoutRow(int[] arr, int rowIndex, int off, boolean enemyRow, int actionBoxWidth, int timerBase) {
        int i = off;
        // Every laid-out unit starts standing in row state 6, the state units go back to after
        // acting.
        arr[i++] = 6;
        if (enemyRow) {
            // Slot 1 is the middle row and sits 25 pixels nearer the centre: an enemy is at x 30
            // instead of 5, and a player is 25 pixels further left.
            if (rowIndex == 1) {
                arr[i++] = 30;
            } else {
                arr[i++] = 5;
            }
        } else {
            if (rowIndex == 1) {
                arr[i++] = (PhoneConfig.width - 5 - 25 - actionBoxWidth);
            } else {
                arr[i++] = (PhoneConfig.width - 5 - actionBoxWidth);
            }
        }
        // Rows go down the field by rowGap. With fieldHeight 156 and rowGap 38, slots 0, 1 and 2
        // get y 70, 108 and 146; slot 2 is always 10 pixels above the panel.
        arr[i++] = fieldHeight - 10 - rowGap * (3 - rowIndex - 1);
        // The action position starts at the unit's own place; moves and casts overwrite it.
        arr[i++] = arr[off + 1];
        arr[i++] = arr[off + 2];
        arr[i] = timerBase;
    }

    /**
     * Field off (0 to 5) of slot rowIndex lives at rowIndex * 6 + off, so slot 2's delay is at 17.
     */
    public void setRowField(int[] arr, int rowIndex, int off, int val) {
        arr[(rowIndex * 6) + off] = val;
    }

    public int getRowField(int[] arr, int rowIndex, int off) {
        return arr[(rowIndex * 6) + off];
    }

    /**
     * Ends the battle. It stops the battle music, changes the sound state and repaints at once,
     * then releases the battle images, gives other animations their sprite data back and frees the
     * battle sprites. Called from state 18 in paintAt and on game over in update.
     */
    public void exitScene() {
        if (gameState.registers[30] != 0) {
            context.midiPlayer.closePlayer();
        }

        SoundManager.setState((byte) 4);
        // serviceRepaints waits for the repaint to finish, so a frame is drawn before the images
        // below are released.
        MainCanvas.instance.repaint();
        MainCanvas.instance.serviceRepaints();

        ImageManager.release(mapId);
        ImageManager.release(damageImage);
        ImageManager.release(healImage);
        System.gc();

        context.slotTable.cache.rehash();

        // retain again the scripts released in enterScene
        Enumeration eff = context.slotTable.cache.elements();
        while (eff.hasMoreElements()) {
            boolean flag = true;
            Animation sprite = (Animation) eff.nextElement();
            // the arrow animation stays loaded
            if (sprite.slotKey == MainCanvas.instance.scriptRunner.memory[56]) {
                flag = false;
            }
            if (flag) {
                // skip enemy sprites
                for (int i = 0; i < enemyCount; i++) {
                    if (sprite == enemySprites[i]) {
                        flag = false;
                        break;
                    }
                }
            }
            if (flag) {
                // skip player sprites
                for (int i = 0; i < playerCount; i++) {
                    if (sprite == playerSprites[i]) {
                        flag = false;
                        break;
                    }
                }
            }
            // The same animations that enterScene released, found by the same three tests, get
            // their sprite data acquired again.
            if (flag) {
                int actionCount = sprite.zones.length;
                for (int i = 0; i < actionCount; i++) {
                    sprite.zones[i].sprites.acquireAll();
                }
            }
        }

        // release battle sprites that are not loaded elsewhere and drop hidden units
        for (int i = 0; i < enemyUnits.length; i++) {
            // A present sprite is taken to mean a present unit, since enemyUnits[i] is read
            // without a check.
            if (enemySprites[i] != null) {
                // A sprite still held by the slot table under its slot key is not released
                // here.
                if (MainCanvas.instance.gameState.slotTable.get(enemySprites[i].slotKey) == null) {
                    enemySprites[i].release();
                }
                // Units marked hidden are removed from the entity manager by group id when the
                // battle ends.
                if (enemyUnits[i].hidden) {
                    context.entityManager.remove(enemyUnits[i].groupId);
                }
            }
        }
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerSprites[i] != null) {
                if (MainCanvas.instance.gameState.slotTable.get(playerSprites[i].slotKey) == null) {
                    playerSprites[i].release();
                }
                if (playerUnits[i].hidden) {
                    context.entityManager.remove(playerUnits[i].groupId);
                }
            }
        }

        System.gc();

        SoundManager.advance();
    }

    /**
     * Sets the row state of player units to action and their delay to -2, and recounts
     * playerAlive. With all set, every slot with a sprite is changed, dead ones included; this is
     * how a revive with (6, true) brings the whole party back. Otherwise dead units are left as
     * they are.
     */
    public void applyPlayerAction(byte action, boolean all) {
        int off = 0;

        playerAlive = 0;
        for (int i = 0; i < playerCount; i++) {
            if (playerSprites[i] == null) {
                off += 6;
            } else {
                int kind = playerStates[off + 0];
                if (all) {
                    // apply the action to every unit, dead ones included
                    playerStates[off + 0] = action;
                    playerSprites[i].setStateByCode((byte) 3);
                    playerAlive++;
                    // findReadyPlayer skips a delay of -2, so no unit gets a turn until
                    // refreshBattle resets the delays.
                    playerStates[off + 5] = -2;
                } else {
                    switch (kind) {
                        case 2:
                            // dead units keep their state; on victory they get 1 HP back
                            if (action == 14) {
                                playerUnits[i].stats.setValue((byte) 2, 1);
                            }
                        // The row stays 2, so a unit raised to 1 HP here is still not drawn in the
                        // victory pose and not counted in playerAlive.
                        break;
                        default: {
                            playerStates[off + 0] = action;
                            playerSprites[i].setStateByCode((byte) 3);
                            playerAlive++;
                            playerStates[off + 5] = -2;
                        }
                    }
                }
                off += 6;
            }
        }
    }

    /**
     * Mirror of applyPlayerAction for enemies, resting them in animation code 4. The revive path
     * calls it with all false, so only living enemies are reset and given delay -2, and enemyAlive
     * is recounted from them.
     */
    public void applyEnemyAction(byte action, boolean all) {
        int off = 0;

        enemyAlive = 0;
        for (int i = 0; i < enemyCount; i++) {
            if (enemySprites[i] == null) {
                off += 6;
            } else {
                int kind = enemyStates[off + 0];
                if (all) {
                    // apply the action to every unit, dead ones included
                    enemyStates[off + 0] = action;
                    enemySprites[i].setStateByCode((byte) 4);
                    enemyAlive++;
                    enemyStates[off + 5] = -2;
                } else {
                    switch (kind) {
                        case 2:
                            // dead units keep their state
                        break;
                        default: {
                            enemyStates[off + 0] = action;
                            enemySprites[i].setStateByCode((byte) 4);
                            enemyAlive++;
                            enemyStates[off + 5] = -2;
                        }
                    }
                }
                off += 6;
            }
        }
    }

    /**
     * Hands out the rewards of the defeated enemies: item drops, stat 12 to the party leader
     * and stat 14 to every living player unit. Returns true when anything was gained.
     */
    public boolean collectRewards() {
        // gained stays false only when no drop, stat 12 or stat 14 was added; state 14 then goes
        // straight to state 18.
        boolean gained = false;
        int moneyGained = 0;
        int expGained = 0;

        for (int e = 0; e < enemyCount; e++) {
            if (enemyUnits[e] != null) {
                // Drop table, one entry per k: groups is group + 1 (0 for none), items is item + 1,
                // chances the chance in percent, and minAmounts and maxAmounts the amount range.
                FrameData drops = enemyUnits[e].drops;
                // Stats 12 and 14 of every enemy present are summed, whatever its row state.
                moneyGained += enemyUnits[e].stats.getValue((byte) 12);
                expGained += enemyUnits[e].stats.getValue((byte) 14);
                if (drops.count > 0) {
                    for (int k = 0; k < drops.count; k++) {
                        // A stored group of 0 becomes -1 and marks an unconditional drop, which
                        // the else branch handles.
                        int group = drops.groups[k] - 1;
                        if (group >= 0) {
                            // Grouped drops count only while their group is active in the task
                            // graph, and only up to the limit the graph gives for the item; a
                            // limit of 0 or less blocks the drop.
                            if (context.taskGraph.isActive(group)) {
                                int item = drops.items[k] - 1;
                                int limit = context.taskGraph.lookupValue(group, item);
                                // The drop happens when randomRange(0, 100) is at or below
                                // chances[k].
                                if (limit > 0 && MathUtil.randomRange(0, 100) <= drops.chances[k]) {
                                    int amount = MathUtil.randomRange(drops.minAmounts[k], drops.maxAmounts[k]);
                                    if (amount > 0) {
                                        // Adding 0 is used to read how many of the item are owned
                                        // before the real add.
                                        int owned = context.listMenu.addValue(item, 0);
                                        // never exceed the limit
                                        if (amount > limit - owned) {
                                            // For example, with limit 5, 3 owned and a roll of 4,
                                            // amount becomes 2, so 5 are owned afterwards.
                                            amount = limit - owned;
                                        }
                                        context.listMenu.addValue(item, amount);
                                        // A message is merged or added only when the capped amount
                                        // is still positive.
                                        if (amount > 0) {
                                            gained = true;
                                            addEvent((byte) 0, item, amount);
                                        }
                                    }
                                }
                            }
                        } else if (MathUtil.randomRange(0, 100) <= drops.chances[k]) {
                            int amount = MathUtil.randomRange(drops.minAmounts[k], drops.maxAmounts[k]);
                            if (amount > 0) {
                                int item = drops.items[k] - 1;
                                // Unconditional drops have no limit; the rolled amount is added as
                                // it is.
                                context.listMenu.addValue(item, amount);
                                if (amount > 0) {
                                    gained = true;
                                    addEvent((byte) 0, item, amount);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (moneyGained > 0) {
            gained = true;

            // One message of kind 1 carries the whole sum of stat 12.
            lootMessages.addElement(new LootMessage(this, (byte) 1, 0, moneyGained));

            // The sum goes to stat 12 of the unit whose id is memory[0]. MainCanvas.targetUnit is
            // borrowed for the lookup and cleared again.
            MainCanvas.targetUnit = context.entityManager.get(gameState.memory[0]);

            tmpValue = MainCanvas.targetUnit.getStat((byte) 12);

            if (tmpValue + moneyGained > 0) {
                MainCanvas.targetUnit.stats.setValue((byte) 12, tmpValue + moneyGained);
            }
            MainCanvas.targetUnit = null;
        }

        if (expGained > 0) {
            // memory[45] multiplies the summed stat 14: 30 from the enemies with a factor of 2
            // gives 60 to each living unit.
            int total = expGained * gameState.memory[45];

            if (total > 0) {
                gained = true;

                lootMessages.addElement(new LootMessage(this, (byte) 2, 0, total));
                for (int i = 0; i < playerCount; i++) {
                    if (playerUnits[i] != null) {
                        // Dead units (row state 2) get nothing.
                        rowType = getRowField(playerStates, i, 0);
                        switch (rowType) {
                            case 2:
                                // skip corpses
                            break;
                            default: {
                                tmpValue = playerUnits[i].getStat((byte) 14);
                                tmpLimit = playerUnits[i].getStat((byte) 15);
                                // When the new value reaches stat 15, the stat is not written
                                // here. Request 10 passes the unit, the new total and the limit to
                                // fireScript, and a kind 3 message for that slot is queued. Below
                                // the limit the total is stored directly.
                                if (tmpValue + total >= tmpLimit) {
                                    // the script handles reaching the threshold
                                    gameState.memory[61] = 10;
                                    gameState.memory[62] = playerUnits[i].groupId;
                                    gameState.memory[63] = tmpValue + total;
                                    gameState.memory[64] = tmpLimit;
                                    executeScript(fireScript);
                                    lootMessages.addElement(new LootMessage(this, (byte) 3, i, total));
                                } else {
                                    playerUnits[i].stats.setValue((byte) 14, tmpValue + total);
                                }
                            }
                        }
                    }
                }
            }
        }
        return gained;
    }

    // merges the amount into an existing message of the same kind and value
    public void addEvent(byte kind, int val, int amount) {
        int count;
        LootMessage event = null;

        count = lootMessages.size();

        // Linear search by kind and value: two enemies dropping 1 and 2 of the same item end up in
        // one message with amount 3. A new message is always created with kind 0, the only kind
        // callers pass.
        for (int i = 0; i < count; i++) {
            event = (LootMessage) lootMessages.elementAt(i);
            if (event.kind == kind && val == event.value) {
                event.amount += amount;
                return;
            }
        }

        lootMessages.addElement(new LootMessage(this, (byte) 0, val, amount));
    }

    /**
     * Handles keys for one frame in the states that wait for input; paintAt moves the animating
     * states on instead. Key group 8 confirms, key 64 goes back to the command menu, and groups 0,
     * 1, 2 and 4 move the selection.
     */
    public void update() {
        int i;

        switch (state) {
            case 2: // game over, back to the main script
                // Any key leaves: the battle is torn down, the script VM is reset and main.scr is
                // entered.
                if (PhoneConfig.hasPressedKeys()) {
                    PhoneConfig.clearKeys();
                    exitScene();
                    gameState.resetAll();
                    gameState.enterScript(gameState.loadScript("main.scr"));
                    MainCanvas.subState = 0;
                    SoundManager.setState((byte) 32);
                }
                break;
            case 8: // command menu
                if (PhoneConfig.consumeKeyGroup(0, true)) {
                    // Groups 0 and 1 cycle through the centre, up and down buttons. Group 0 goes
                    // from the centre or a side to up (1), from up to down (3) and from down to
                    // centre (0); group 1 runs the same cycle the other way. Groups 2 and 4 do the
                    // same across right (2) and left (4).
                    if ((menuIndex != 1) && (menuIndex != 3)) {
                        menuIndex = 1;
                    } else if (menuIndex == 1) {
                        menuIndex = 3;
                    } else if (menuIndex == 3) {
                        menuIndex = 0;
                    }
                } else if (PhoneConfig.consumeKeyGroup(1, true)) {
                    if ((menuIndex != 1) && (menuIndex != 3)) {
                        menuIndex = 3;
                    } else if (menuIndex == 1) {
                        menuIndex = 0;
                    } else if (menuIndex == 3) {
                        menuIndex = 1;
                    }
                } else if (PhoneConfig.consumeKeyGroup(2, true)) {
                    if ((menuIndex != 4) && (menuIndex != 2)) {
                        menuIndex = 4;
                    } else if (menuIndex == 4) {
                        menuIndex = 2;
                    } else if (menuIndex == 2) {
                        menuIndex = 0;
                    }
                } else if (PhoneConfig.consumeKeyGroup(4, true)) {
                    if ((menuIndex != 4) && (menuIndex != 2)) {
                        menuIndex = 2;
                    } else if (menuIndex == 4) {
                        menuIndex = 0;
                    } else if (menuIndex == 2) {
                        menuIndex = 4;
                    }
                } else if (PhoneConfig.consumeKeyGroup(8, true)) {
                    switch (menuIndex) {
                        case 0: // attack
                            state = 9;
                            // The first living enemy from the last choice onwards becomes the
                            // target, and the cursor switches to its enemy code.
                            menuSelect = nextEnemy(false, menuSelect);
                            cursorSprite.setStateByCode((byte) 3);
                            break;
                        case 1:
                            // Request 11 asks the script whether this command can be used. A
                            // nonzero answer in memory[62] leads to state 38, which runs request
                            // 14; otherwise a popup is shown in state 35.
                            gameState.memory[61] = 11;
                            executeScript(fireScript);
                            if (gameState.memory[62] != 0) {
                                state = 38;
                            } else {
                                MainCanvas.optionMenu = new PopupMenu(0, 0, false, 3);
                                MainCanvas.optionMenu.setText("无法使用");
                                MainCanvas.optionMenu.measure((byte) 0);
                                state = 35;
                            }
                            break;
                        case 2:
                            // Request 6 prepares the list for state 30; the state is set first and
                            // the script runs after.
                            gameState.memory[61] = 6;
                            state = 30;
                            executeScript(fireScript);
                            break;
                        case 3:
                            // Request 0 prepares the list for state 15, where the chosen entry is
                            // then given to a unit in state 23.
                            gameState.memory[61] = 0;
                            state = 15;
                            executeScript(fireScript);
                            break;
                        case 4:
                            // Request 2 prepares the acting unit's list for state 13, where
                            // entries cost stat 4.
                            gameState.memory[61] = 2;
                            gameState.memory[62] = playerUnits[pickedPlayer].groupId;
                            state = 13;
                            executeScript(fireScript);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 9:
            case 28:
            case 29: // choosing a target
                if (PhoneConfig.consumeKeyGroup(0, true)) {
                    switch (state) {
                        case 29:
                            // Moving back passes the previous slot, and -1 wraps to the last slot
                            // in nextPlayer or nextEnemy. With three enemies and slot 0 chosen,
                            // going back tries slot 2 first.
                            unitSelect = nextPlayer(true, unitSelect - 1);
                            break;
                        default:
                            menuSelect = nextEnemy(true, menuSelect - 1);
                            break;
                    }
                } else if (PhoneConfig.consumeKeyGroup(1, true)) {
                    switch (state) {
                        case 29:
                            unitSelect = nextPlayer(false, unitSelect + 1);
                            break;
                        default:
                            menuSelect = nextEnemy(false, menuSelect + 1);
                            break;
                    }
                } else if (PhoneConfig.consumeKeyGroup(8, true)) {
                    // State 9 is a plain attack; states 28 and 29 go on below to pay for and cast
                    // the chosen entry.
                    if (state != 28 && state != 29) {
                        // plain attack: move to the enemy
                        prevState = 6;
                        // The attacker starts moving (row state 4) towards a spot just right of
                        // the target's action box, at the target's height. The target is marked 26
                        // so that drawEnemies draws the attacker over it.
                        state = 4;
                        moveStage = 0;
                        arrowSprite.setIndex(0);
                        setRowField(playerStates, pickedPlayer, 0, 4);
                        anchor = enemySprites[menuSelect].getActionBox(0);
                        setRowField(playerStates, pickedPlayer, 3, getRowField(enemyStates, menuSelect, 1) + anchor.width);
                        setRowField(playerStates, pickedPlayer, 4, getRowField(enemyStates, menuSelect, 2));
                        setRowField(enemyStates, menuSelect, 0, 26);
                        break;
                    }
                    // pay the cost of the selected entry
                    selectedItem = context.itemStore.getOrAcquire(context.listMenu.getCurrentId(), false);
                    // The cost was checked in state 13 before the target was chosen; here
                    // attribute 4 of the entry is taken from the caster's stat 4.
                    tmpValue = selectedItem.getAttribute((byte) 4);
                    tmpLimit = playerUnits[pickedPlayer].getStat((byte) 4);
                    tmpLimit -= tmpValue;
                    playerUnits[pickedPlayer].stats.setValue((byte) 4, tmpLimit);
                    prevState = state;
                    // Request 5 passes the caster, the enemy slot id and the entry id. It also
                    // passes the position of the middle enemy row, x 30 and the y that layoutRow
                    // gives slot 1, plus rowGap.
                    gameState.memory[61] = 5;
                    gameState.memory[62] = playerUnits[pickedPlayer].groupId;
                    gameState.memory[63] = enemyUnits[menuSelect].groupId;
                    gameState.memory[64] = context.listMenu.getCurrentId();
                    gameState.memory[65] = 30;
                    gameState.memory[66] = fieldHeight - 10 - rowGap;
                    gameState.memory[67] = rowGap;
                    executeScript(fireScript);
                    // The caster's row takes the current state, 28 or 29, which drawPlayers plays
                    // as a cast. The prevState set above makes paintAt draw the spell through
                    // magicScript meanwhile.
                    setRowField(playerStates, pickedPlayer, 0, state);
                    playerSprites[pickedPlayer].setStateByCode((byte) 25);
                    // drawPlayers later tests for 33 to choose damage to enemies; any other state,
                    // here 34, makes the cast heal the chosen party unit.
                    switch (state) {
                        case 28:
                            state = 33;
                            break;
                        default:
                            state = 34;
                            break;
                    }
                    // The cast is played in place, because the action position is the caster's own
                    // spot.
                    setRowField(playerStates, pickedPlayer, 3, getRowField(playerStates, pickedPlayer, 1));
                    setRowField(playerStates, pickedPlayer, 4, getRowField(playerStates, pickedPlayer, 2));
                } else if (PhoneConfig.consumeKey(64, true)) {
                    state = 8;
                    targetAll = false;
                }
                break;
            case 13:
            case 15:
            case 30: // list menus
                // Going back also clears targetAll, so an all-target choice does not carry over.
                if (PhoneConfig.consumeKey(64, true)) {
                    state = 8;
                    targetAll = false;
                    break;
                }
                if (PhoneConfig.consumeKeyGroup(8, true)) {
                    switch (state) {
                        case 13:
                            // Confirming on an empty list does nothing.
                            if (context.listMenu.visibleCount > 0) {
                                selectedItem = context.itemStore.getOrAcquire(context.listMenu.getCurrentId(), false);
                                tmpValue = selectedItem.getAttribute((byte) 4);
                                tmpLimit = playerUnits[pickedPlayer].getStat((byte) 4);

                                // With too little stat 4, a popup names the stat, and the battle
                                // waits in state 34 for a key before returning to the menu.
                                if (tmpLimit < tmpValue) {
                                    MainCanvas.optionMenu = new PopupMenu(0, 0, false, 3);
                                    MainCanvas.optionMenu.setText(RoleNameTable.nameOf((byte) 4) + "不够");
                                    MainCanvas.optionMenu.measure((byte) 0);
                                    state = 34;
                                } else {
                                    // Attribute 23 of the entry selects the target kind; other
                                    // values leave the state unchanged.
                                    switch (selectedItem.getAttribute((byte) 23)) {
                                        case 0: // a single enemy
                                            state = 28;
                                            menuSelect = nextEnemy(false, menuSelect);
                                            cursorSprite.setStateByCode((byte) 3);
                                            break;
                                        case 1: // a single unit of our party
                                            state = 29;
                                            unitSelect = nextPlayer(false, unitSelect);
                                            cursorSprite.setStateByCode((byte) 4);
                                            break;
                                        case 2: // all enemies
                                            state = 28;
                                            // targetAll makes every enemy show the bar and
                                            // cursor, and the cast hit all living enemies.
                                            targetAll = true;
                                            menuSelect = nextEnemy(false, menuSelect);
                                            cursorSprite.setStateByCode((byte) 3);
                                            break;
                                        case 3: // all units of our party
                                            state = 29;
                                            targetAll = true;
                                            unitSelect = nextPlayer(false, unitSelect);
                                            cursorSprite.setStateByCode((byte) 4);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            break;
                        case 15:
                            if (context.listMenu.visibleCount > 0) {
                                state = 23;
                                unitSelect = nextPlayer(false, unitSelect);
                                cursorSprite.setStateByCode((byte) 4);
                            }
                            break;
                        case 30:
                            if (context.listMenu.visibleCount > 0) {
                                gameState.memory[61] = 7;
                                gameState.memory[62] = context.listMenu.getCurrentId();
                                // Subtraction binds before the shift, so this is half the panel
                                // height: 52 gives 26. paintAt then runs the script in state 32
                                // with request 8 until it answers 13.
                                gameState.memory[63] = PhoneConfig.height - fieldHeight >> 1;
                                state = 32;
                                executeScript(fireScript);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                MainCanvas.instance.gameState.listMenu.handleInput();
                break;
            case 14: // victory message
                if (PhoneConfig.hasPressedKeys()) {
                    MainCanvas.instance.releaseHeldKey();
                    PhoneConfig.clearKeys();
                    // Rewards are given once, on the first key press. The messages are then shown
                    // one per key, from the last queued to the first; without rewards the battle
                    // ends through state 18.
                    if (collectRewards()) {
                        messageIndex = lootMessages.size() - 1;
                        state = 31;
                        if (MainCanvas.optionMenu != null) {
                            MainCanvas.optionMenu.reset();
                        }
                        MainCanvas.optionMenu = new PopupMenu(0, 0, false, 3);
                        MainCanvas.optionMenu.setText(((LootMessage) lootMessages.elementAt(messageIndex)).describe());
                        MainCanvas.optionMenu.measure((byte) 0);
                        messageIndex--;
                        break;
                    }
                    state = 18;
                    gameState.memory[57] = 0;
                }
                break;
            case 23: // choosing the unit for an item
                if (PhoneConfig.consumeKeyGroup(0, true)) {
                    unitSelect = nextPlayer(true, unitSelect - 1);
                } else if (PhoneConfig.consumeKeyGroup(1, true)) {
                    unitSelect = nextPlayer(false, unitSelect + 1);
                } else if (PhoneConfig.consumeKeyGroup(8, true)) {
                    // Request 1 uses the chosen entry on the chosen unit. An answer of 0 in
                    // memory[62] moves to state 6, where the next ready unit is found; otherwise
                    // the command menu opens again for the same unit.
                    gameState.memory[61] = 1;
                    gameState.memory[62] = context.listMenu.getCurrentId();
                    gameState.memory[63] = playerUnits[unitSelect].groupId;
                    executeScript(fireScript);
                    if (gameState.memory[62] == 0) {
                        state = 6;
                    } else {
                        state = 8;
                    }
                } else if (PhoneConfig.consumeKey(64, true)) {
                    state = 8;
                    targetAll = false;
                }
                break;
            case 25: // a script is running
                switch (subState) {
                    case 1:
                        if (PhoneConfig.consumeKeyGroup(8, true)) {
                            // close the message window
                            if ((gameState.widget.atEnd) && (gameState.widget.pageEnd)) {
                                gameState.widget.release();
                                gameState.widget = null;
                                subState = 0;
                            } else {
                                dialogClosing = 1;
                            }
                        }
                        break;
                    case 4:
                    case 5:
                        if (PhoneConfig.consumeKeyGroup(0, true)
                                || PhoneConfig.consumeKeyGroup(2, true)) {
                            MainCanvas.optionMenu.selectPrevious();
                        } else if (PhoneConfig.consumeKeyGroup(1, true)
                                || PhoneConfig.consumeKeyGroup(4, true)) {
                            MainCanvas.optionMenu.selectNext();
                        } else if (PhoneConfig.consumeKeyGroup(8, true)) {
                            // Option menu 4 returns the chosen index to the script, and menu 5
                            // returns the chosen value; value 4 also switches the sound state to
                            // 2. Either way gameState.advance is called and subState returns to 0,
                            // so paintAt runs the script again.
                            switch (subState) {
                                case 4:
                                    gameState.writeValue(0, MainCanvas.optionMenu.getSelectedIndex());
                                    break;
                                case 5:
                                    switch (MainCanvas.optionMenu.getSelectedValue()) {
                                        case 4:
                                            SoundManager.setState((byte) 2);
                                            break;
                                        default:
                                            break;
                                    }
                                    gameState.writeValue(0, MainCanvas.optionMenu.getSelectedValue());
                                    break;
                                default:
                                    break;
                            }
                            gameState.advance();
                            subState = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 31: // reward messages
                if (PhoneConfig.hasPressedKeys()) {
                    MainCanvas.instance.releaseHeldKey();
                    PhoneConfig.clearKeys();
                    // Once messageIndex has gone below 0, every message has been shown; the list
                    // is emptied and the battle ends through state 18.
                    if (messageIndex < 0) {
                        lootMessages.removeAllElements();
                        state = 18;
                        gameState.memory[57] = 0;
                    } else {
                        if (MainCanvas.optionMenu != null) {
                            MainCanvas.optionMenu.reset();
                        }
                        MainCanvas.optionMenu = new PopupMenu(0, 0, false, 3);
                        MainCanvas.optionMenu.setText(((LootMessage) lootMessages.elementAt(messageIndex)).describe());
                        MainCanvas.optionMenu.measure((byte) 0);
                        messageIndex--;
                    }
                }
                break;
            case 34:
            case 35: // popup message
                // Popups in states 34 and 35 close on any key and return to the command menu.
                if (PhoneConfig.hasPressedKeys()) {
                    MainCanvas.instance.releaseHeldKey();
                    PhoneConfig.clearKeys();
                    state = 8;
                }
                break;
            case 36: // revive prompt
                if (PhoneConfig.consumeKeyGroup(0, true) || PhoneConfig.consumeKeyGroup(2, true)) {
                    MainCanvas.optionMenu.selectPrevious();
                } else if (PhoneConfig.consumeKeyGroup(1, true) || PhoneConfig.consumeKeyGroup(4, true)) {
                    MainCanvas.optionMenu.selectNext();
                } else if (PhoneConfig.consumeKeyGroup(8, true)) {
                    // Choice 0 goes to state 37, where request 13 tries a revive; any other choice
                    // ends in game over.
                    i = MainCanvas.optionMenu.getSelectedIndex();
                    switch (i) {
                        case 0:
                            state = 37;
                            break;
                        default:
                            state = 2;
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    // returns the first player unit whose delay has run out, -2 while delays are still counting, else -1
    public int findReadyPlayer() {
        // Each call counts every positive delay down by one, even after a ready unit has been
        // found, so it must run once per frame and only in state 6. Delays 2, 0 and -2 give slot 1
        // and leave 1, 0 and -2.
        int off = 0;
        int firstReady = -1;
        boolean counting = false;

        for (int e = 0; e < playerCount; e++) {
            if (playerUnits[e] != null) {
                int delayOff = off + 5;
                rowType = getRowField(playerStates, e, 0);

                switch (rowType) {
                    case 2:
                        // skip corpses
                    break;
                    default: {
                        // negative delays are skipped
                        if (playerStates[delayOff] >= 0) {
                            if (playerStates[delayOff] == 0) {
                                if (firstReady == -1) {
                                    firstReady = e;
                                }
                            } else {
                                playerStates[delayOff]--;
                                counting = true;
                            }
                        }
                    }
                }
            }
            off += 6;
        }
        // -2 means someone is still counting; -1 with nobody counting lets state 6 restart all
        // delays.
        if (counting && firstReady == -1) {
            return -2;
        }
        return firstReady;
    }

    // returns the first enemy whose delay has run out, -2 while delays are still counting, else -1
    public int findReadyEnemy() {
        // Same counting as findReadyPlayer, over the enemy slots. Both run in the same frame of
        // state 6, so delays on both sides go down together.
        int off = 0;
        int firstReady = -1;
        boolean counting = false;

        for (int e = 0; e < enemyCount; e++) {
            if (enemyUnits[e] != null) {
                int delayOff = off + 5;
                rowType = getRowField(enemyStates, e, 0);

                switch (rowType) {
                    case 2:
                        // skip corpses
                    break;
                    default: {
                        // negative delays are skipped
                        if (enemyStates[delayOff] >= 0) {
                            if (enemyStates[delayOff] == 0) {
                                if (firstReady == -1) {
                                    firstReady = e;
                                }
                            } else {
                                enemyStates[delayOff]--;
                                counting = true;
                            }
                        }
                    }
                }
            }
            off += 6;
        }
        if (counting && firstReady == -1) {
            return -2;
        }
        return firstReady;
    }

    /**
     * Returns the first enemy slot that is neither empty (row 0) nor dead (row 2), starting at n
     * and walking forward or backward with wrap-around. n is wrapped first: below 0 it becomes the
     * last slot, and enemyCount or more becomes 0. With rows 6, 2 and 6, n 1 forward gives 2 and
     * backward gives 0. If enemyCount steps find nothing, the wrapped n is returned.
     */
    public int nextEnemy(boolean backward, int n) {
        if (n < 0) {
            n = enemyCount - 1;
        }
        if (n >= enemyCount) {
            n = 0;
        }
        int off = n * 6, loop = 0;

        while (loop < enemyCount) {
            if (enemyStates[off] == 0 || enemyStates[off] == 2) { // skip empty and dead slots
                if (backward) {
                    off -= 6;
                } else {
                    off += 6;
                }
                // The offset wraps at both ends of the array, so the search goes round once.
                if (off >= enemyStates.length) {
                    off = 0;
                } else if (off < 0) {
                    off = enemyStates.length - 6;
                }
            } else {
                return off / 6;
            }
            loop++;
        }
        return n;
    }

    /**
     * Same search over the player slots, used for the cursor and for picking an enemy's random
     * target.
     */
    public int nextPlayer(boolean backward, int n) {
        if (n < 0) {
            n = playerCount - 1;
        }
        if (n >= playerCount) {
            n = 0;
        }
        int off = n * 6, loop = 0;

        while (loop < playerCount) {
            if (playerStates[off] == 0 || playerStates[off] == 2) { // skip empty and dead slots
                if (backward) {
                    off -= 6;
                } else {
                    off += 6;
                }
                if (off >= playerStates.length) {
                    off = 0;
                } else if (off < 0) {
                    off = playerStates.length - 6;
                }
            } else {
                return off / 6;
            }
            loop++;
        }
        return n;
    }

    // returns the group id of the next living enemy from scanIndex on, or -1
    public int nextEnemyId() {
        // Callers set scanIndex to 0 and call this repeatedly; after each returned id, scanIndex -
        // 1 is that enemy's slot. With enemies alive, dead and alive, the calls give the ids of
        // slots 0 and 2, then -1.
        while (scanIndex < enemyCount) {
            if (enemyUnits[scanIndex] != null) {
                rowType = getRowField(enemyStates, scanIndex, 0);
                switch (rowType) {
                    case 2:
                        // skip corpses
                            scanIndex++; break;
                    default: {
                        int value = enemyUnits[scanIndex].groupId;
                        scanIndex++;
                        return value;
                    }
                }
            } else {
                scanIndex++;
            }
        }
        return -1;
    }

    /**
     * Draws the status panel from y top with the given height: a filled box, three nested borders
     * and four corner frames of image memory[54]. Callers pass fieldHeight as top and panelHeight as
     * height.
     */
    public static void drawPanel(Graphics g, int top, int height) {
        // The fill and the outer border use the same colors as COLOR_PANEL and COLOR_BORDER; a
        // static method cannot read those instance fields.
        ImageManager.drawBox(g, 0, top, PhoneConfig.width, height, 0x9E5E3A, true);
        ImageManager.drawBox(g, 0, top, PhoneConfig.width, height, 0xF2E5B4, false);

        // Two more borders, inset by 1 and 2 pixels.
        ImageManager.drawBox(g, 1, top + 1, PhoneConfig.width - 2, height - 2, 0xD6A860, false);
        ImageManager.drawBox(g, 2, top + 2, PhoneConfig.width - 4, height - 4, 0x46140C, false);

        // Frames 0 to 3 of image memory[54] are drawn at the top-left, top-right, bottom-left and
        // bottom-right corners, each anchored to its corner.
        ImageManager.drawFrame(g, ScriptVm.instance.memory[54], 0, 1, top + 1, 0);
        ImageManager.drawFrame(g, ScriptVm.instance.memory[54], 1, PhoneConfig.width - 1, top + 1, Graphics.TOP | Graphics.RIGHT);
        ImageManager.drawFrame(g, ScriptVm.instance.memory[54], 2, 1, top + height - 1, Graphics.BOTTOM | Graphics.LEFT);
        ImageManager.drawFrame(g, ScriptVm.instance.memory[54], 3, PhoneConfig.width - 1, top + height - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws each enemy by its row state and also moves the battle on: it finishes an enemy's
     * approach, applies its hit and checks for the party's defeat. It returns true when an enemy
     * in row state 20 or 26 drew the players right after itself, so the caller skips drawing them
     * again. drawPlayers does the same the other way; the mutual calls end only when the other
     * side then has no unit in 20 or 26.
     */
    public boolean drawEnemies(Graphics g) {
        boolean flag = false;
        int off = 0;

        for (int i = 0; i < enemyCount; i++) {
            if (enemySprites[i] == null) {
                off += 6;
            } else {
                switch (enemyStates[off + 0]) {
                    case 2: // skip dead units
                        break;
                    case 4: // moving towards the target
                        // An enemy reaches here only after state 6 has picked it to attack the
                        // unit in unitSelect.
                        switch (moveStage) {
                            case 0:
                                arrowSprite.draw(g, enemyStates[off + 1], enemyStates[off + 2]);
                                // When the start animation ends, the destination is set just left
                                // of the target, offset by the enemy's own action box width, at
                                // the target's height.
                                if (arrowSprite.finished) {
                                    arrowSprite.setIndex(0);
                                    moveStage = 2;
                                    anchor = enemySprites[i].getActionBox(0);
                                    setRowField(enemyStates, i, 3, getRowField(playerStates, unitSelect, 1) - anchor.width);
                                    setRowField(enemyStates, i, 4, getRowField(playerStates, unitSelect, 2));
                                }
                                break;
                            case 2:
                                arrowSprite.draw(g, enemyStates[off + 3], enemyStates[off + 4]);
                                // At the destination the enemy switches to row state 5 and its
                                // attack animation (code 21), and the battle enters state 24,
                                // which draws the players first.
                                if (arrowSprite.finished) {
                                    setRowField(enemyStates, i, 0, 5);
                                    state = 24;
                                    enemySprites[i].setStateByCode((byte) 21);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5: // attacking
                        enemySprites[i].draw(g, enemyStates[off + 3], enemyStates[off + 4]);
                        // On an active frame of the attack, request 9 is sent with 0 in memory[62]
                        // for an enemy attacker. The script leaves the damage in memory[64], over
                        // the target id written there; that amount is shown in a popup and taken
                        // from the target's stat 2.
                        if (enemySprites[i].isCurrentBoxActive()) {
                            setRowField(playerStates, unitSelect, 0, 20);
                            gameState.memory[61] = 9;
                            gameState.memory[62] = 0;
                            gameState.memory[63] = enemyUnits[pickedEnemy].groupId;
                            gameState.memory[64] = playerUnits[unitSelect].groupId;
                            gameState.memory[65] = -1;
                            gameState.memory[66] = -1;
                            gameState.memory[67] = -1;
                            executeScript(fireScript);

                            playerSprites[unitSelect].copyActionBox(0, anchor);
                            playerEffects[unitSelect].addElement(new BounceArrow(this, getRowField(playerStates, unitSelect, 1),
                                    getRowField(playerStates, unitSelect, 2), gameState.memory[64], (byte) 0, true, anchor.width));

                            tmpValue = playerUnits[unitSelect].stats.getValue((byte) 2);
                            playerUnits[unitSelect].stats.setValue((byte) 2, tmpValue - gameState.memory[64]);
                            pendingDamage = true;
                        }
                        // When the attack ends, the attacker and a living target stand again (row
                        // 6), and the pending hit decides whether the target died.
                        if (enemySprites[i].finished) {
                            enemySprites[i].setStateByCode((byte) 4);
                            state = 6;
                            setRowField(enemyStates, i, 0, 6);
                            // A target already marked dead keeps row 2.
                            if (getRowField(playerStates, unitSelect, 0) != 2) {
                                setRowField(playerStates, unitSelect, 0, 6);
                            }
                            prevState = 6;
                            targetAll = false;
                            if (pendingDamage) {
                                tmpValue = playerUnits[unitSelect].getStat((byte) 2);
                                if (tmpValue <= 0) {
                                    setRowField(playerStates, unitSelect, 0, 2);
                                    playerAlive--;
                                }
                                pendingDamage = false;
                            }
                            // Request 12 asks whether a revive is possible: 0 means game over,
                            // otherwise a yes or no prompt opens in state 36.
                            if (playerAlive <= 0) {
                                // the whole party is down
                                gameState.memory[61] = 12;
                                executeScript(fireScript);
                                if (gameState.memory[62] == 0) {
                                    state = 2;
                                } else {
                                    if (MainCanvas.optionMenu != null) {
                                        MainCanvas.optionMenu.reset();
                                    }
                                    MainCanvas.optionMenu = new PopupMenu(2, 0, true, 3);
                                    MainCanvas.optionMenu.setText("是否复活");
                                    MainCanvas.optionMenu.addItem("是", (byte) 19);
                                    MainCanvas.optionMenu.addItem("否", (byte) 23);
                                    MainCanvas.optionMenu.measure((byte) 0);
                                    state = 36;
                                }
                                // Returning here skips the remaining enemies and their popups for
                                // this frame.
                                return flag;
                            }
                        }
                        break;
                    case 20: // being hit
                        // A hit enemy is drawn 5 pixels further left, away from the party.
                        enemySprites[i].draw(g, enemyStates[off + 1] - 5, enemyStates[off + 2]);
                        // Drawing the other side right after this unit puts the attacker over its
                        // target; with targetAll the caller draws both sides.
                        if (!targetAll) {
                            drawPlayers(g);
                            flag = true;
                        }
                        break;
                    case 26: // targeted
                        enemySprites[i].draw(g, enemyStates[off + 1], enemyStates[off + 2]);
                        if (!targetAll) {
                            drawPlayers(g);
                            flag = true;
                        }
                        break;
                    default:
                        enemySprites[i].draw(g, enemyStates[off + 1], enemyStates[off + 2]);
                        switch (state) {
                            // While the player chooses an enemy (states 9 or 28), the chosen
                            // enemy, or every enemy with targetAll, gets an HP bar and the cursor.
                            case 9:
                            case 28:
                                if (menuSelect != i && !targetAll) {
                                    break;
                                }
                                // HP bar above the selected enemy
                                hpBarX = getRowField(enemyStates, i, 1);
                                // The 30 by 10 bar sits 10 pixels above the top of the enemy's
                                // action box. Red shows behind the green part, whose width
                                // MathUtil.mulDiv derives from stat 2, stat 3 and the bar width.
                                enemySprites[i].copyActionBox(0, anchor);
                                hpBarY = getRowField(enemyStates, i, 2) - anchor.height - 10;
                                tmpValue = enemyUnits[i].getStat((byte) 2);
                                tmpLimit = enemyUnits[i].getStat((byte) 3);
                                hpWidth = MathUtil.mulDiv(tmpValue, tmpLimit, 30, 100);
                                ImageManager.drawBox(g, hpBarX, hpBarY, 30, 10, 0xFF0000, true);
                                ImageManager.drawBox(g, hpBarX, hpBarY, hpWidth, 10, 0x00FF00, true);
                                ImageManager.drawBox(g, hpBarX, hpBarY, 30, 10, 0x000000, false);

                                // selection cursor
                                anchor = cursorSprite.getActionBox(0);
                                // The cursor sits right of the enemy's box, raised by half of the
                                // two boxes' combined heights.
                                unitBox = enemySprites[i].getActionBox(0);
                                cursorSprite.draw(g, enemyStates[off + 1] + unitBox.width, enemyStates[off + 2] - ((unitBox.height + anchor.height) >> 1));
                                break;
                            default:
                                break;
                        }
                        break;
                }
                // Popups are walked from the end, so removing one does not skip the next.
                for (int k = enemyEffects[i].size() - 1; k >= 0; k--) {
                    currentEffect = (BounceArrow) enemyEffects[i].elementAt(k);
                    currentEffect.draw(g);
                    if (currentEffect.frames < 0) {
                        enemyEffects[i].removeElementAt(k);
                    }
                }
                off += 6;
            }
        }
        return flag;
    }

    /**
     * Draws each player unit by its row state and moves the player's turn on through approach,
     * hit, cast and victory. The return value and the mutual call with drawEnemies work as in
     * drawEnemies, for targeted and hit player units.
     */
    public boolean drawPlayers(Graphics g) {
        boolean flag = false;
        int off = 0;
        int k;

        for (int i = 0; i < playerCount; i++) {
            if (this.playerSprites[i] == null) {
                off += 6;
            } else {
                switch (playerStates[off + 0]) {
                    case 2: // skip dead units
                        break;
                    case 4: // moving towards the target
                        // update already set the destination when the attack was confirmed.
                        switch (moveStage) {
                            case 0:
                                arrowSprite.draw(g, playerStates[off + 1], playerStates[off + 2]);
                                if (arrowSprite.finished) {
                                    arrowSprite.setIndex(0);
                                    moveStage = 2;
                                }
                                break;
                            case 2:
                                arrowSprite.draw(g, playerStates[off + 3], playerStates[off + 4]);
                                // At the destination the unit switches to row state 5 and its
                                // attack animation, and the battle enters state 5, which draws the
                                // enemies first.
                                if (arrowSprite.finished) {
                                    setRowField(playerStates, i, 0, 5);
                                    state = 5;
                                    this.playerSprites[i].setStateByCode((byte) 21);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5: // attacking
                        this.playerSprites[i].draw(g, playerStates[off + 3], playerStates[off + 4]);
                        // Request 9 is sent with 1 in memory[62] for a player attacker; the damage
                        // answered in memory[64] goes to the enemy in menuSelect.
                        if (this.playerSprites[i].isCurrentBoxActive()) {
                            setRowField(enemyStates, menuSelect, 0, 20);
                            gameState.memory[61] = 9;
                            gameState.memory[62] = 1;
                            gameState.memory[63] = playerUnits[pickedPlayer].groupId;
                            gameState.memory[64] = enemyUnits[menuSelect].groupId;
                            gameState.memory[65] = -1;
                            gameState.memory[66] = -1;
                            gameState.memory[67] = -1;
                            executeScript(fireScript);

                            enemySprites[menuSelect].copyActionBox(0, anchor);
                            enemyEffects[menuSelect].addElement(new BounceArrow(this, getRowField(enemyStates, menuSelect, 1),
                                    getRowField(enemyStates, menuSelect, 2), gameState.memory[64], (byte) 0, false, anchor.width));

                            tmpValue = enemyUnits[menuSelect].stats.getValue((byte) 2);
                            enemyUnits[menuSelect].stats.setValue((byte) 2, tmpValue - gameState.memory[64]);
                            pendingDamage = true;
                        }
                        if (this.playerSprites[i].finished) {
                            this.playerSprites[i].setStateByCode((byte) 3);
                            state = 6;
                            setRowField(playerStates, i, 0, 6);
                            if (getRowField(enemyStates, menuSelect, 0) != 2) {
                                setRowField(enemyStates, menuSelect, 0, 6);
                            }
                            prevState = 6;
                            targetAll = false;
                            if (pendingDamage) {
                                tmpValue = enemyUnits[menuSelect].getStat((byte) 2);
                                if (tmpValue <= 0) {
                                    setRowField(enemyStates, menuSelect, 0, 2);
                                    enemyAlive--;
                                }
                                pendingDamage = false;
                            }
                            // With no enemy left, the victory popup opens in state 14 and the
                            // living units switch to the victory pose through applyPlayerAction.
                            if (enemyAlive <= 0) {
                                // victory
                                MainCanvas.optionMenu = new PopupMenu(0, 0, false, 3);
                                MainCanvas.optionMenu.setText("战斗胜利");
                                MainCanvas.optionMenu.measure((byte) 0);
                                state = 14;
                                applyPlayerAction((byte) 14, false);
                                return flag;
                            }
                        }
                        break;
                    case 14: // victory pose
                        this.playerSprites[i].draw(g, playerStates[off + 1], playerStates[off + 2]);
                        break;
                    case 20: // being hit
                        // A hit player unit is drawn 5 pixels further right, away from the
                        // enemies.
                        this.playerSprites[i].draw(g, playerStates[off + 1] + 5, playerStates[off + 2]);
                        if (!targetAll) {
                            drawEnemies(g);
                            flag = true;
                        }
                        break;
                    case 26: // targeted
                        this.playerSprites[i].draw(g, playerStates[off + 1], playerStates[off + 2]);
                        if (!targetAll) {
                            drawEnemies(g);
                            flag = true;
                        }
                        break;
                    case 28:
                    case 29: // casting on enemies or on our party
                        // The cast plays at the action position, which update set to the caster's
                        // own spot; the spell resolves once, when the animation has ended.
                        this.playerSprites[i].draw(g, playerStates[off + 3], playerStates[off + 4]);
                        if (this.playerSprites[i].finished) {
                            this.playerSprites[i].setStateByCode((byte) 3);
                            setRowField(playerStates, i, 0, 6);
                            setRowField(enemyStates, menuSelect, 0, 20);
                            gameState.memory[61] = 9;
                            gameState.memory[62] = 1;
                            gameState.memory[63] = playerUnits[pickedPlayer].groupId;
                            // For an all-enemy spell, up to three living enemy ids go into memory
                            // 64 to 66, with -1 once none are left; a single target fills only
                            // memory[64]. memory[67] carries the list entry.
                            if (targetAll) {
                                scanIndex = 0;
                                gameState.memory[64] = nextEnemyId();
                                gameState.memory[65] = nextEnemyId();
                                gameState.memory[66] = nextEnemyId();
                            } else {
                                gameState.memory[64] = enemyUnits[menuSelect].groupId;
                                gameState.memory[65] = -1;
                                gameState.memory[66] = -1;
                            }
                            gameState.memory[67] = context.listMenu.getCurrentId();
                            executeScript(fireScript);
                            // State 33 means an enemy target. With targetAll, the k-th living
                            // enemy loses the amount the script left in memory[64 + k]: with
                            // enemies 0 and 2 alive, enemy 0 takes memory[64] and enemy 2 takes
                            // memory[65].
                            if (state == 33) {
                                if (targetAll) {
                                    scanIndex = 0;
                                    for (k = 0; k < enemyCount && nextEnemyId() != -1; k++) {
                                        scanTarget = scanIndex - 1;
                                        enemySprites[scanTarget].copyActionBox(0, anchor);
                                        enemyEffects[scanTarget].addElement(new BounceArrow(this, getRowField(enemyStates, scanTarget, 1),
                                                getRowField(enemyStates, scanTarget, 2), gameState.memory[64], (byte) 0, false, anchor.width));
                                        tmpValue = enemyUnits[scanTarget].stats.getValue((byte) 2);
                                        enemyUnits[scanTarget].stats.setValue((byte) 2, tmpValue - gameState.memory[64 + k]);
                                    }
                                } else {
                                    enemySprites[menuSelect].copyActionBox(0, anchor);
                                    enemyEffects[menuSelect].addElement(new BounceArrow(this, getRowField(enemyStates, menuSelect, 1),
                                            getRowField(enemyStates, menuSelect, 2), gameState.memory[64], (byte) 0, false, anchor.width));
                                    tmpValue = enemyUnits[menuSelect].stats.getValue((byte) 2);
                                    enemyUnits[menuSelect].stats.setValue((byte) 2, tmpValue - gameState.memory[64]);
                                }
                                pendingDamage = true;
                            } else {
                                // healing, capped at the maximum
                                playerEffects[unitSelect].addElement(new BounceArrow(this, getRowField(playerStates, unitSelect, 1),
                                        getRowField(playerStates, unitSelect, 2), gameState.memory[64], (byte) 1, true, anchor.width));

                                // Any other state heals the unit in unitSelect by memory[64],
                                // capped at its stat 3: 40 of 50 plus 20 becomes 50.
                                tmpValue = playerUnits[unitSelect].stats.getValue((byte) 2);
                                tmpLimit = playerUnits[unitSelect].stats.getValue((byte) 3);
                                if (tmpValue + gameState.memory[64] > tmpLimit) {
                                    playerUnits[unitSelect].stats.setValue((byte) 2, tmpLimit);
                                } else {
                                    playerUnits[unitSelect].stats.setValue((byte) 2, tmpValue + gameState.memory[64]);
                                }
                            }
                            if (getRowField(enemyStates, menuSelect, 0) != 2) {
                                setRowField(enemyStates, menuSelect, 0, 6);
                            }
                            // Deaths are checked after the damage, by a fresh scan of the living
                            // enemies. Each enemy at or below 0 HP is marked 2 and leaves the
                            // alive count.
                            if (pendingDamage) {
                                if (targetAll) {
                                    scanIndex = 0;
                                    for (k = 0; k < enemyCount && nextEnemyId() != -1; k++) {
                                        scanTarget = scanIndex - 1;
                                        tmpValue = enemyUnits[scanTarget].getStat((byte) 2);
                                        if (tmpValue <= 0) {
                                            setRowField(enemyStates, scanTarget, 0, 2);
                                            enemyAlive--;
                                        }
                                    }
                                } else {
                                    tmpValue = enemyUnits[menuSelect].getStat((byte) 2);
                                    if (tmpValue <= 0) {
                                        setRowField(enemyStates, menuSelect, 0, 2);
                                        enemyAlive--;
                                    }
                                }
                                pendingDamage = false;
                            }
                            // The cast ends: turn picking resumes, and prevState 6 stops the
                            // magicScript drawing.
                            state = 6;
                            prevState = 6;
                            targetAll = false;
                            if (enemyAlive <= 0) {
                                // victory
                                MainCanvas.optionMenu = new PopupMenu(0, 0, false, 3);
                                MainCanvas.optionMenu.setText("战斗胜利");
                                MainCanvas.optionMenu.measure((byte) 0);
                                state = 14;
                                applyPlayerAction((byte) 14, false);
                                return flag;
                            }
                        }
                        break;
                    default:
                        this.playerSprites[i].draw(g, playerStates[off + 1], playerStates[off + 2]);
                        switch (state) {
                            case 23:
                            case 29:
                                // The cursor marks the chosen unit, or every unit with targetAll,
                                // while an item (state 23) or a spell (state 29) is aimed at the
                                // party.
                                if (unitSelect != i && !targetAll) {
                                    break;
                                }
                                // selection cursor
                                anchor = cursorSprite.getActionBox(0);
                                unitBox = this.playerSprites[i].getActionBox(0);
                                // Unlike the enemy cursor, this one sits at the unit's own x.
                                cursorSprite.draw(g, playerStates[off + 1], playerStates[off + 2] - ((unitBox.height + anchor.height) >> 1));
                                break;
                            default:
                                break;
                        }
                        break;
                }
                for (k = playerEffects[i].size() - 1; k >= 0; k--) {
                    currentEffect = (BounceArrow) playerEffects[i].elementAt(k);
                    currentEffect.draw(g);
                    if (currentEffect.frames < 0) {
                        playerEffects[i].removeElementAt(k);
                    }
                }
                off += 6;
            }
        }
        return flag;
    }

    /**
     * Draws one frame and, in several states, drives the battle itself. flag chooses the bottom
     * part of the screen. When it is true, the status panel with each unit's name and HP and MP
     * bars is drawn, followed by any popup. When it is false, a full overlay such as a list menu
     * or a running script is drawn instead.
     */
    public void paintAt(Graphics g, int x, int y) {
        boolean flag = true;
        Role r;

        // battlefield background
        ImageManager.drawFrame(g, mapId, 0, 0, 0, 0);

        // Draw order matters: the side drawn later appears on top, and the draw methods can draw
        // the other side themselves.
        switch (state) {
            // Game over hides the field and the panel, and update waits for a key.
            case 2:
                ImageManager.drawBox(g, 0, 0, PhoneConfig.width, PhoneConfig.height, 0x000000, true);
                g.setColor(0xFFFFFF);
                g.drawString("游戏结束!", PhoneConfig.halfWidth, PhoneConfig.halfHeight - PhoneConfig.fontHeight, Graphics.TOP | Graphics.HCENTER);
                flag = false;
                break;
            case 6:
                drawEnemies(g);
                drawPlayers(g);
                // Both finders run every frame in state 6, so the delays on both sides count down
                // together until one reaches 0.
                pickedPlayer = findReadyPlayer();
                pickedEnemy = findReadyEnemy();
                // a ready player unit goes first
                if (pickedPlayer >= 0) {
                    state = 8;
                    // The delay is set to -2 at once, so the same unit is not picked again while
                    // its turn runs.
                    setRowField(playerStates, pickedPlayer, 5, -2);
                    break;
                }
                // otherwise a ready enemy attacks a random unit of our party
                if (pickedEnemy >= 0) {
                    // nextPlayer wraps any start outside 0 to playerCount - 1 and skips empty and
                    // dead slots, so whatever randomRange returns gives a living target.
                    unitSelect = nextPlayer(false, MathUtil.randomRange(0, playerCount));
                    setRowField(enemyStates, pickedEnemy, 0, 4);
                    setRowField(playerStates, unitSelect, 0, 26);
                    state = 4;
                    moveStage = 0;
                    // The attacker moves (row 4) and the target is marked 26; state 4 draws the
                    // enemies first, so the attacker ends up over the target.
                    setRowField(enemyStates, pickedEnemy, 5, -2);
                    break;
                }
                // All delays are restarted only when neither side has a ready unit nor one still
                // counting; -2 from a finder means waiting, not restarting.
                if ((pickedPlayer == -1) && (pickedEnemy == -1)) {
                    // nobody is waiting for a turn
                    refreshBattle();
                }
                break;
            case 8:
                drawEnemies(g);
                drawPlayers(g);
                drawMenu(g);
                break;
            case 9:
                drawEnemies(g);
                drawPlayers(g);
                break;
            case 13:
            case 15:
            case 30:
                drawEnemies(g);
                drawPlayers(g);
                flag = false;
                break;
            // Only the party is drawn behind the victory messages.
            case 14:
            case 31:
                drawPlayers(g);
                break;
            // The battle is leaving, so this screen draws nothing more.
            case 18:
                exitScene();
                SoundManager.advance();
                return;
            case 23:
                drawEnemies(g);
                drawPlayers(g);
                break;
            // During an enemy attack the party is drawn first; if a targeted unit already drew the
            // enemies, they are not drawn again.
            case 24:
                sceneDrawn = drawPlayers(g);
                if (!sceneDrawn) {
                    drawEnemies(g);
                }
                break;
            case 25:
                drawPlayers(g);
                drawEnemies(g);
                flag = false;
                break;
            case 32:
                drawEnemies(g);
                drawPlayers(g);
                break;
            // Only enemies show behind the revive prompt; the defeated party is not drawn.
            case 36:
                drawEnemies(g);
                break;
            // These states draw only the script overlay below, on top of the background.
            case 37:
            case 38:
                flag = false;
                break;
            default:
                sceneDrawn = drawEnemies(g);
                if (!sceneDrawn) {
                    drawPlayers(g);
                }
                break;
        }
        // While a spell is being cast, request 3 makes magicScript draw it into this frame's
        // Graphics, with the caster, the target and the list entry. It runs every frame until
        // drawPlayers sets prevState back to 6.
        switch (prevState) {
            case 28:
            case 29:
                // spell effect
                context.imageCache.bufferGraphics = g;
                gameState.memory[61] = 3;
                gameState.memory[62] = playerUnits[pickedPlayer].groupId;
                if (prevState == 29) {
                    gameState.memory[63] = playerUnits[unitSelect].groupId;
                } else {
                    gameState.memory[63] = enemyUnits[menuSelect].groupId;
                }
                gameState.memory[64] = context.listMenu.getCurrentId();
                executeScript(magicScript);
                break;
            default:
                break;
        }
        if (flag) {
            drawPanel(g, fieldHeight, panelHeight);
            g.setFont(PhoneConfig.smallFont);

            // names with HP and MP bars
            drawY = fieldHeight + 8;
            // One panel line per present unit. drawY advances only for units, so empty slots leave
            // no gap.
            for (loopIndex2 = 0; loopIndex2 < playerCount; loopIndex2++) {
                r = playerUnits[loopIndex2];
                if (r != null) {
                    drawX = 10 + (nameWidth >> 1);
                    g.setClip(0, 0, PhoneConfig.width, PhoneConfig.height);
                    // The unit choosing a command is shown with a dark rounded highlight and a
                    // white name.
                    if ((state == 8) && (pickedPlayer == loopIndex2)) {
                        g.setColor(0x34001C);
                        g.fillRoundRect(10, drawY, nameWidth, PhoneConfig.fontHeight, 5, 5);
                    }
                    if ((state == 8) && (pickedPlayer == loopIndex2)) {
                        g.setColor(0xFFFFFF);
                    } else {
                        g.setColor(0x34001C);
                    }
                    g.drawString(r.stats.getName((byte) 0, false), drawX, drawY, Graphics.TOP | Graphics.HCENTER);

                    // HP bar
                    drawX = 10 + nameWidth + 10;
                    // Each bar is a dark frame, a light frame one pixel narrower, a black trough
                    // and the fill on top. HP uses stat 2 of stat 3, and MP uses stat 4 of stat 5.
                    g.setColor(0x5E2E12);
                    g.fillRect(drawX - 2, drawY + barOffsetY - 2, barWidth + 5, 10);
                    g.setColor(0xECC688);
                    g.fillRect(drawX - 2, drawY + barOffsetY - 2, barWidth + 4, 9);
                    g.setColor(0);
                    g.fillRect(drawX - 1, drawY + barOffsetY - 1, barWidth + 2, 7);
                    g.setColor(0x00FF00);
                    tmpValue = r.getStat((byte) 2);
                    tmpLimit = r.getStat((byte) 3);
                    tmpValue = MathUtil.mulDiv(tmpValue, tmpLimit, barWidth, 100);
                    g.fillRect(drawX, drawY + barOffsetY, tmpValue, 5);

                    // MP bar
                    drawX += barWidth + 10;
                    // The MP bar starts 10 pixels after the HP bar.
                    g.setColor(0x5E2E12);
                    g.fillRect(drawX - 2, drawY + barOffsetY - 2, barWidth + 5, 10);
                    g.setColor(0xECC688);
                    g.fillRect(drawX - 2, drawY + barOffsetY - 2, barWidth + 4, 9);
                    g.setColor(0);
                    g.fillRect(drawX - 1, drawY + barOffsetY - 1, barWidth + 2, 7);
                    g.setColor(0xA6FF);
                    tmpValue = r.getStat((byte) 4);
                    tmpLimit = r.getStat((byte) 5);
                    tmpValue = MathUtil.mulDiv(tmpValue, tmpLimit, barWidth, 100);
                    g.fillRect(drawX, drawY + barOffsetY, tmpValue, 5);
                    g.fillRect(drawX, drawY + barOffsetY, tmpValue, 5);

                    drawY += PhoneConfig.fontHeight;
                }
            }

            // Popups are drawn over the panel. In state 32, request 8 runs every frame until the
            // script answers 13, which returns to the command menu.
            switch (state) {
                case 14:
                case 31:
                case 34:
                case 35:
                case 36:
                    MainCanvas.optionMenu.paint(g);
                    break;
                case 32:
                    context.imageCache.bufferGraphics = g;
                    gameState.memory[61] = 8;
                    gameState.memory[62] = context.listMenu.getCurrentId();
                    switch (executeScript(fireScript)) {
                        case 13:
                            state = 8;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Without the panel: list menus take the state code as their display mode, state 25
            // runs and serves the script, and states 37 and 38 run their requests.
            switch (state) {
                case 13:
                case 15:
                case 30:
                    MainCanvas.instance.gameState.listMenu.displayMode = state;
                    MainCanvas.instance.gameState.listMenu.paint(g);
                    break;
                case 25:
                    switch (subState) {
                        // subState 0 runs the script until it stops with a code. 7 opens a message
                        // window, 8 waits for frames, 10 waits for the scene to stop scrolling,
                        // and 11 and 12 show option menus that update handles. 14 plays an
                        // animation, 15 changes the sound state, and -1 or 13 end the script and
                        // return to turn picking.
                        case 0:
                            switch (gameState.runIfLoaded(fireScript.script.scriptName)) {
                                case -1:
                                    switch (state) {
                                        case 32:
                                            break;
                                        default:
                                            state = 6;
                                            break;
                                    }
                                    break;
                                case 7:
                                    subState = 1;
                                    gameState.advance();
                                    break;
                                case 8:
                                    subState = 2;
                                    gameState.advance();
                                    break;
                                case 10:
                                    subState = 3;
                                    gameState.advance();
                                    break;
                                case 11:
                                    subState = 4;
                                    break;
                                case 12:
                                    subState = 5;
                                    break;
                                case 13:
                                    subState = 0;
                                    switch (state) {
                                        case 32:
                                            state = 8;
                                            break;
                                        default:
                                            state = 6;
                                            break;
                                    }
                                    break;
                                case 14:
                                    // Animation request: the slot, the animation state and the
                                    // play count come from readValue 0, 1 and 2. One play starts
                                    // here, so a count of 3 leaves effectRepeats at 2.
                                    subState = 6;
                                    MainCanvas.effectPlayer = context.slotTable.get(gameState.readValue(0));
                                    MainCanvas.effectRepeats = gameState.readValue(2) - 1;
                                    MainCanvas.effectPlayer.setState(gameState.readValue(1), false);
                                    break;
                                case 15:
                                    gameState.advance();
                                    SoundManager.setState((byte) 29);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1: // message window
                            MainCanvas.instance.drawPanel(g);
                            // dialogClosing goes to the widget for this one draw and is cleared
                            // afterwards.
                            context.widgetRegistry.draw(g, gameState.widget, dialogClosing);
                            MainCanvas.instance.drawUnitName(g, gameState.speaker);
                            dialogClosing = 0;
                            break;
                        case 2: // wait
                            // The counter is tested before it drops, so a value of 2 keeps waiting
                            // for three frames and ends on the fourth.
                            if (gameState.waitFrames-- < 0) {
                                subState = 0;
                            }
                            break;
                        case 3:
                            if (!SceneManager.currentScene.isScrolling()) {
                                subState = 0;
                            }
                            break;
                        case 4:
                        case 5:
                            MainCanvas.optionMenu.paint(g);
                            break;
                        case 6: // play an animation a number of times
                            // Each finished play restarts the animation while repeats remain;
                            // after the last, the script is advanced and run again.
                            if (MainCanvas.effectPlayer.isFinished()) {
                                if (MainCanvas.effectRepeats > 0) {
                                    MainCanvas.effectPlayer.setState(gameState.readValue(1), false);
                                    MainCanvas.effectRepeats--;
                                } else {
                                    gameState.advance();
                                    subState = 0;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 37: // revive
                    // Revive: request 13 runs each frame. Answer 13 with a negative readValue(0)
                    // ends in game over. Otherwise every party unit stands again and the living
                    // enemies are reset, all with delay -2, so state 6 restarts every delay at
                    // once. Answer 16 resumes the script on the next frame.
                    context.imageCache.bufferGraphics = g;
                    gameState.memory[61] = 13;
                    switch (executeScript(fireScript)) {
                        case 13:
                            if (gameState.readValue(0) < 0) {
                                state = 2;
                                break;
                            }
                            applyPlayerAction((byte) 6, true);
                            applyEnemyAction((byte) 6, false);
                            state = 6;
                            break;
                        case 16:
                            resumeScript = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case 38:
                    // Request 14 runs for the command checked in state 38. A negative answer
                    // returns to the menu; otherwise the battle is won at once and the victory
                    // popup opens.
                    context.imageCache.bufferGraphics = g;
                    gameState.memory[61] = 14;
                    switch (executeScript(fireScript)) {
                        case 13:
                            if (gameState.readValue(0) < 0) {
                                state = 8;
                                break;
                            }
                            MainCanvas.optionMenu = new PopupMenu(0, 0, false, 3);
                            MainCanvas.optionMenu.setText("战斗胜利");
                            MainCanvas.optionMenu.measure((byte) 0);
                            state = 14;
                            break;
                        case 16:
                            resumeScript = true;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws one command button in its place around the centre. With menuX 73 and menuY 63, the up
     * button is at (73, 31) and the right one at (105, 63), each 30 pixels plus a 2-pixel gap
     * away.
     */
    public void drawMenuButton(Graphics g, int index) {
        switch (index) {
            case 1:// up
                drawX = menuX;
                drawY = menuY - ICON_SIZE - 2;
                break;
            case 2:// right
                drawX = menuX + ICON_SIZE + 2;
                drawY = menuY;
                break;
            case 3:// down
                drawX = menuX;
                drawY = menuY + ICON_SIZE + 2;
                break;
            case 4:// left
                drawX = menuX - ICON_SIZE - 2;
                drawY = menuY;
                break;
            default:
                drawX = menuX;
                drawY = menuY;
                break;
        }

        if (menuIndex == index) {
            g.setColor(COLOR_HIGHLIGHT);
        } else {
            g.setColor(COLOR_PANEL);
        }
        // Fill and border are inset by one pixel inside a 30-pixel rounded black outline.
        g.fillRect(drawX + 1, drawY + 1, ICON_SIZE - 2, ICON_SIZE - 2);

        g.setColor(COLOR_BORDER);
        g.drawRect(drawX + 1, drawY + 1, ICON_SIZE - 2, ICON_SIZE - 2);

        g.setColor(0x000000);
        g.drawRoundRect(drawX, drawY, ICON_SIZE, ICON_SIZE, 5, 5);

        // button label
        int cx = drawX + (ICON_SIZE >> 1);

        // The label is centred horizontally and placed so a text line sits in the middle of the
        // button; with a 12-pixel font it starts 9 pixels down.
        int cy = drawY + ((ICON_SIZE - PhoneConfig.fontHeight) >> 1);

        int textAnchor = Graphics.TOP | Graphics.HCENTER;

        // The selected button uses the focus text color and the others the plain text color, both
        // outlined in COLOR_SHADOW.
        if (menuIndex == index) {
            // selected button
            ResourceLoader.drawOutlinedChar(g, menuIcons[index], cx, cy, COLOR_SHADOW, COLOR_FOCUS_TEXT, textAnchor);
        } else {
            ResourceLoader.drawOutlinedChar(g, menuIcons[index], cx, cy, COLOR_SHADOW, COLOR_TEXT, textAnchor);
        }
    }

    /**
     * Draws all five buttons. The clip is reset first, so no clip left from earlier drawing cuts
     * the buttons off.
     */
    public void drawMenu(Graphics g) {
        drawX = menuX;
        drawY = menuY;

        g.setClip(0, 0, PhoneConfig.width, PhoneConfig.height);
        g.setFont(PhoneConfig.smallFont);
        for (loopIndex = 0; loopIndex < menuIcons.length; loopIndex++) {
            drawMenuButton(g, loopIndex);
        }
    }
}
