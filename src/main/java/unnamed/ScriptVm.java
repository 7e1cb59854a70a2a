/*
 * Executes compiled game scripts one instruction at a time. Each instruction names an opcode and a
 * base offset into the script's operand words, and executeOp performs it and returns a code
 * telling the driving loop whether to advance, keep the position the op set, switch to a newly
 * entered script, quit, or hand control back for a frame, dialog, menu or battle. runScript,
 * callScript and runMain are three such loops: runScript resumes callers as scripts end,
 * callScript runs a script to completion by counting the frames it pushed, and runMain stops when
 * the current script ends. Scripts are shared through a name-keyed cache of reference-counted
 * handles, and each call pushes the caller's name and position so returnToCaller and unwindFrames
 * can switch back. saveState and loadState write and read memory and each subsystem of the game
 * context in one fixed order.
 */
package unnamed;

import LorveDor.Ast2Game.GameLet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Interpreter for game scripts. Each script's instructions array is a stream of two-word
 * instructions, each an opcode plus the base of its operands in operands; symbols is indexed
 * alongside operands. Values live in registers, memory and a small operand stack. callStack holds
 * the name and resume position of each caller.
 */
public class ScriptVm {
    /**
     * Used to end the application when an op returns 0 and to make platform requests for op 103.
     */
    public GameLet game;
    public MainCanvas canvas;
    /**
     * Holds the subsystems the opcodes drive (scenes, entities, slots, widgets, music, items,
     * tasks); loadState resets it before reading a save.
     */
    public GameCore context;
    /**
     * Maps a script name to its shared ScriptRef; returnToCaller releases a finished script only
     * when its name is absent here.
     */
    public Hashtable scriptCache = null;
    /**
     * Every operand read goes through currentCode, so enterScript must have set these before any
     * loop runs.
     */
    public ScriptRef currentHandle = null;
    public Script currentCode = null;
    /**
     * LabeledValue frames (script name, position) pushed by enterScript and popped by
     * returnToCaller and unwindFrames.
     */
    public Stack callStack = null;
    /**
     * Script memory: operands with mode 1 or higher index it, and op 1 or loadState replace the
     * whole array.
     */
    public int[] memory;
    /**
     * Registers addressed by operands with mode -1; op 81 can replace the array, which discards
     * its contents.
     */
    public int[] registers = new int[64];
    /**
     * Prefix of save record names: slot 2 is stored under the prefix followed by 2, so with this
     * default the name is ast2game2. Op 85 replaces it.
     */
    public String storePrefix = "ast2game";
    /**
     * Last address or value produced by an indirect memory operand.
     */
    public int scratch = 0;
    /**
     * Results of arithmetic and comparison ops; operand mode -2 reads slot 0, -3 slot 1, and so
     * on. At most 32 values fit before stackTop is reset by op 4, 9, 29 or 34, or by loadState.
     */
    public int[] operandStack = new int[32];
    /**
     * Count of pushed values; op 4 tests the slot just below it.
     */
    public int stackTop = 0;
    /**
     * Set to the last constructed VM; callScript and runMain check this instance's busy flag, not
     * the receiver's.
     */
    public static ScriptVm instance = null;
    public boolean running = false;
    public int pendingIndex = -1;
    /**
     * True while loadState rebuilds state; callScript and runMain then return -1 without running
     * anything.
     */
    public boolean busy = false;
    /**
     * Set while op 6 runs a touch script, so a painting op reached inside that script does not
     * walk the event list again.
     */
    public boolean inNestedRun = false;
    public boolean dirty = false;
    public boolean paused = false;
    public boolean yielded = false;
    /**
     * Dialog widget and speaking entity prepared by op 104 before it returns 7.
     */
    public TextView widget = null;
    public Role speaker = null;
    /**
     * Frame count set by op 105 before it returns 8.
     */
    public int waitFrames = 0;
    public Animation animation = null;
    /**
     * Scratch values shared by every op; a nested script run inside an op can overwrite them, so
     * each case uses them only within its own steps.
     */
    public int temp = 0;
    public int temp2 = 0;
    /**
     * Requested sizes for ops 72 and 102; -1 asks the registry to size the widget, and the
     * measured size is then written back to that operand.
     */
    public int viewHeight = 0;
    public int viewWidth = 0;
    public Rect actionBox = null;
    public TextView lastWidget = null;

    /**
     * Registers 0, 1 and 31 start with the screen width, height and font height; op 81 can replace
     * the array and lose them.
     */
    public ScriptVm(GameLet gameLet, MainCanvas mainCanvas, GameCore gameCore) {
        this.registers[31] = PhoneConfig.fontHeight;
        this.registers[ 0] = PhoneConfig.width;
        this.registers[ 1] = PhoneConfig.height;
        this.game = gameLet;
        this.canvas = mainCanvas;
        this.context = gameCore;
        this.callStack = new Stack();
        this.scriptCache = new Hashtable();
        this.memory = new int[1000];
        // The last constructed VM becomes the one whose busy flag the run loops read.
        instance = this;
    }

    // 切换执行上下文到指定 script：记录调用栈、读取 script code
    public boolean enterScript(ScriptRef handle) {
        // Returns false and changes nothing when the handle, script or instructions is null. A caller
        // is pushed only when some script is current.
        if (handle == null || handle.script == null || handle.script.instructions == null) {
            return false;
        }
        // With no current script, as on a first call, nothing is pushed, so the matching return
        // finds an empty stack.
        if (this.currentCode != null) {
            // The saved position is the caller's position at this moment; ops 45 and 113 advance
            // first, so it already points past the call.
            LabeledValue caller = new LabeledValue(this, this.currentCode.scriptName, this.currentCode.position);
            this.callStack.push(caller);
        }
        this.currentHandle = handle;
        this.currentCode = handle.script;
        // The position lives on the shared Script object, so entering a script resets it to 0 even
        // if the same script is suspended further down the stack.
        this.currentCode.position = 0;
        return true;
    }

    /**
     * Pops frames until it reaches a caller with instructions left or the stack is empty, and
     * returns how many it popped; 0 means there was no caller. A cached caller resumes at the
     * position stored on its Script, not the one saved in the frame.
     */
    public int returnToCaller() {
        int unwound = 0;
        while (this.callStack.size() > 0) {
            LabeledValue caller = (LabeledValue) this.callStack.pop();
            // Only a finished script whose name is not cached, such as one owned by the scene, is
            // released here; cached scripts stay until unloadScript.
            if (this.currentCode != null && !this.scriptCache.containsKey(this.currentCode.scriptName)) {
                this.currentCode.release();
                this.currentHandle.release();
            }
            this.currentHandle = findScript(caller.scriptName);
            if (this.currentHandle == null) {
                // A caller missing from the cache is searched by name among the first five scripts
                // of the current scene; when found, its position comes from the saved frame and
                // the walk ends at once, even if that position is at the end.
                if (SceneManager.currentScene != null) {
                    for (int i = 0; i < 5; i++) {
                        if (SceneManager.currentScene.scripts[i] != null
                                && caller.scriptName.equals(SceneManager.currentScene.scripts[i].script.scriptName)) {
                            this.currentHandle = SceneManager.currentScene.scripts[i];
                            this.currentCode = SceneManager.currentScene.scripts[i].script;
                            this.currentCode.position = caller.position;
                            unwound++;
                            return unwound;
                        }
                    }
                }
                // Not found in either place: the frame is counted and the next one is popped.
                unwound++;
            } else {
                this.currentCode = this.currentHandle.script;
                unwound++;
                // A cached caller already at its end is skipped, so a chain of finished callers
                // unwinds in one call.
                if (this.currentCode.position < this.currentCode.instructions.length) {
                    break;
                }
            }
        }
        return unwound;
    }

    /**
     * Pops at most depth frames, stopping earlier once a caller still has instructions, and
     * returns the count. Unlike returnToCaller it releases nothing and looks only in the cache.
     * With depth 1 it pops one frame, or none on an empty stack, which callScript's depth counter
     * relies on.
     */
    public int unwindFrames(int depth) {
        int unwound = 0;
        while (this.callStack.size() > 0) {
            LabeledValue caller = (LabeledValue) this.callStack.pop();
            this.currentHandle = findScript(caller.scriptName);
            this.currentCode = this.currentHandle.script;
            unwound++;
            if (unwound >= depth || this.currentCode.position < this.currentCode.instructions.length) {
                break;
            }
        }
        return unwound;
    }

    /**
     * Each call counts as one reference: a cached handle is retained, while a new Script and
     * handle are built and cached with no retain call here. Op 43 preloads through it, so each
     * preload of a cached name adds a retain.
     */
    public ScriptRef loadScript(String name) {
        ScriptRef handle = null;
        if (this.scriptCache.containsKey(name)) {
            handle = (ScriptRef) this.scriptCache.get(name);
            handle.retain();
        } else {
            Script script = new Script(name);
            handle = new ScriptRef(script);
            this.scriptCache.put(name, handle);
        }
        return handle;
    }

    /**
     * Looks up without touching the reference count; returns null for an unknown name.
     */
    public ScriptRef findScript(String name) {
        if (this.scriptCache.containsKey(name)) {
            return (ScriptRef) this.scriptCache.get(name);
        }
        return null;
    }

    // 卸载 scriptRef：从缓存移除并调用 release 释放
    public void unloadScript(String name) {
        // A null or unknown name does nothing.
        if (name == null) {
            return;
        }
        ScriptRef handle = null;
        if (this.scriptCache.containsKey(name)) {
            handle = (ScriptRef) this.scriptCache.get(name);
            // Released once however many retains loadScript made, then removed, so a later
            // loadScript builds a fresh Script.
            handle.release();
            handle = null;
            this.scriptCache.remove(name);
        }
    }

    /**
     * Drops the current script, every cached handle and every frame without calling release;
     * loadState runs it before reading a save.
     */
    public void resetAll() {
        this.currentHandle = null;
        this.currentCode = null;
        this.scriptCache.clear();
        this.callStack.removeAllElements();
    }

    /**
     * Runs from the current position until an op hands control back, returning that code, or -1
     * when the current script ends with no caller left; -2 means no script is loaded. Codes 0, 2,
     * 16 and 7 to 15 are returned without this loop advancing.
     */
    public int runScript() {
        if (currentCode == null || currentCode.instructions == null) {
            return -2;
        }
        int result = -1;
        while (true) {
            if (currentCode.position >= currentCode.instructions.length)
                break;

            int opType = executeOp(currentOp());
            switch (opType) {
                case 0:
                case 2:
                case 16:
                    return opType;
                // Codes 1 and 5 mean the op set the position itself, by a jump or by advancing;
                // only a position at the end makes a caller resume.
                case 1:
                case 5:
                    if (currentCode.position >= currentCode.instructions.length) {
                        returnToCaller();
                    }
                    break;
                // Code 6: a new script was entered at position 0, which must not be skipped.
                case 6:
                    // continue without advancing
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    return opType;
                // Code 3 and any other code: step to the next instruction and resume the caller
                // when this was the last one.
                default:
                    advance();
                    if (currentCode.position >= currentCode.instructions.length) {
                        returnToCaller();
                    }
                    break;
            }
        }
        return result;
    }

    // 同步执行 script 直到栈平衡：调用子 script 时递增 depth，执行完毕回退时递减 depth
    public int callScript(String scriptName) {
        // Reads the busy flag of the static instance, which loadState sets.
        if (instance.busy) {
            return -1;
        }
        if (scriptName == null) {
            return -1;
        }
        // The frame pushed here for the current script is what finally brings depth to 0. Example:
        // from script s, callScript(a) starts at depth 1; a calls b (code 6, depth 2); b ends and
        // unwindFrames pops a, depth 1; a ends and pops s, depth 0, so the call returns with s
        // current at its stored position.
        ScriptRef handle = loadScript(scriptName);
        this.enterScript(handle);
        int depth = 1;
        int opType = 0;
        // Nothing in this method changes result, so a run that completes returns -1.
        int result = -1;
        while (true) {
            if (currentCode.position >= currentCode.instructions.length) {
                break;
            }

            opType = executeOp(currentOp());
            switch (opType) {
                case 0:
                    // Code 0 comes from op 13, which saved the registers first.
                    game.destroyApp(true);
                    game.notifyDestroyed();
                    return opType;
                case 1:
                case 5:
                    if (currentCode.position >= currentCode.instructions.length) {
                        depth -= unwindFrames(1);
                        if (depth == 0) {
                            return result;
                        }
                    }
                    break;
                // Code 2 from op 16 waits one throttled frame and keeps going, so scripts run here
                // complete inside this one call.
                case 2:
                    this.canvas.throttleFrame();
                    break;
                case 6:
                    depth++;
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    // A dialog, wait, view, menu or battle code aborts the run: each frame this
                    // call pushed is popped, leaving the script that called it current, and the
                    // code is returned.
                    while (depth > 0) {
                        depth -= unwindFrames(1);
                    }
                    return opType;
                // Code 3, and code 16 from op 74, advance here; when that ends the script one
                // frame is popped and depth drops.
                default:
                    advance();
                    if (currentCode.position >= currentCode.instructions.length) {
                        depth -= unwindFrames(1);
                        if (depth == 0) {
                            return result;
                        }
                    }
                    break;
            }
        }
        return result;
    }

    // 执行单条指令，返回值告诉调用方下一步如何处理
    public int executeOp(int op) {
        // Returns 3 when the driving loop should advance, 1 or 5 when the op set the position, 6
        // after entering a script, 0 to quit, 2 to wait a frame, and 7 to 16 to hand control to
        // the caller.
        switch (op) {
            // The size is a raw operand word; the new array is zeroed, so earlier memory is lost,
            // and a size of 0 or less leaves no memory array.
            case 1:
                temp = readCode(0);
                if (temp > 0) {
                    memory = new int[temp];
                    break;
                }
                memory = null;
                break;
            // Scene switch: asking for the current scene id unloads it first so it reloads. The
            // position advances before loadScene, and code 1 keeps the loop from advancing again.
            case 2:
                {
                    SoundManager.setState((byte) 4);
                    MainCanvas.instance.repaint();
                    MainCanvas.instance.serviceRepaints();
                    temp = readValue(0);
                    if (context.sceneManager.sceneId == temp) {
                        context.sceneManager.unloadScene(temp);
                    }
                    context.sceneManager.sceneId = temp;
                    advance();
                    context.sceneManager.loadScene(temp);
                    SoundManager.advance();
                    return 1;
                }
            // Sets the frame duration used by the game context.
            case 3:
                context.frameMillis = readValue(0);
                break;
            // Conditional jump on the last pushed value (index stackTop - 1), so at least one
            // value must be on the stack. The stack is emptied whether or not the jump is taken.
            // The target is a position in instructions.
            case 4:
                temp = this.stackTop;
                this.stackTop = 0;
                if (operandStack[temp - 1] == 0) {
                    currentCode.position = readCode(0);
                    return 1;
                }
                break;
            // Paints the scene, then, outside a touch script, advances and visits each event with
            // a non-negative role id whose group is placed in the scene. An event with no touch
            // script gets its animation updated; otherwise its script runs to completion through
            // callScript with inNestedRun set.
            case 6:
                {
                    TileMap scene = SceneManager.currentScene;
                    scene.paint(context.imageCache.getBufferGraphics(), 0, 0);
                    // Inside a touch script the op only paints and returns 3, so events are not
                    // processed recursively.
                    if (inNestedRun) {
                        break;
                    }
                    advance();
                    int count = scene.events.count;
                    for (int i = 0; i < count; i++) {
                        if (scene.events.roleIds[i] >= 0 && scene.placedObjects.containsKey(scene.events.groupIds[i])) {
                            if (scene.events.touchScripts[i] == null) {
                                scene.events.updateAnimation(scene, context.entityManager.get(scene.events.groupIds[i]), i);
                            } else {
                                inNestedRun = true;
                                callScript(scene.events.touchScripts[i]);
                                inNestedRun = false;
                            }
                        }
                    }
                    return 1;
                }
            // Only sets the flag; the op returns 3 and the loop advances.
            case 7:
                yielded = true;
                break;
            // Layout: raw key mask at offset 0, destination mode and value at offsets 1 and 2;
            // writes 1 when the mask is set, else 0.
            case 8:
                temp = readCode(0);
                writeValue(1, PhoneConfig.isKeyMaskSet(temp) ? 1 : 0);
                break;
            // Same test as op 4, but a taken jump returns 5.
            case 9:
            case 29:
                temp = this.stackTop;
                this.stackTop = 0;
                if (operandStack[temp - 1] == 0) {
                    this.stackTop = 0;
                    currentCode.position = readCode(0);
                    return 5;
                }
                break;
            // Unconditional jump to the raw target position.
            case 10:
            case 11:
            case 14:
            case 15:
                currentCode.position = readCode(0);
                return 5;
            // Unloads the scene by id and drops every registered widget.
            case 12:
                context.sceneManager.unloadScene(readValue(0));
                context.widgetRegistry.clear();
                break;
            // Quit: registers are saved, the position moves to the end, and code 0 makes
            // callScript and runMain end the application.
            case 13:
                saveRegisters();
                SoundManager.setState((byte) 2);
                currentCode.position = currentCode.instructions.length;
                return 0;
            // Advances itself and returns 2, so callScript and runMain wait a frame while
            // runScript hands the wait to its caller.
            case 16:
                advance();
                return 2;
            case 17:
                SceneManager.currentScene.scrollToTile(readValue(0), readValue(1));
                break;
            // Binary ops push their result onto the operand stack rather than writing a
            // destination; op 34 or a conditional jump then consumes it.
            case 18:
                temp = readValue(0);
                temp2 = readValue(1);
                operandStack[this.stackTop++] = temp + temp2;
                break;
            case 19:
                temp = readValue(0);
                temp2 = readValue(1);
                operandStack[this.stackTop++] = temp - temp2;
                break;
            case 20:
                temp = readValue(0);
                temp2 = readValue(1);
                operandStack[this.stackTop++] = temp * temp2;
                break;
            // Integer division truncates toward zero: 7 / 2 pushes 3 and -7 / 2 pushes -3; a zero
            // divisor throws ArithmeticException.
            case 21:
                temp = readValue(0);
                temp2 = readValue(1);
                operandStack[this.stackTop++] = temp / temp2;
                break;
            // The remainder takes the dividend's sign: -7 % 2 pushes -1.
            case 22:
                temp = readValue(0);
                temp2 = readValue(1);
                operandStack[this.stackTop++] = temp % temp2;
                break;
            case 23:
                temp = readValue(0);
                temp2 = readValue(1);
                operandStack[this.stackTop++] = temp > temp2 ? 1 : 0;
                break;
            case 24:
                temp = readValue(0);
                temp2 = readValue(1);
                operandStack[this.stackTop++] = temp >= temp2 ? 1 : 0;
                break;
            case 25:
                temp = readValue(0);
                temp2 = readValue(1);
                operandStack[this.stackTop++] = temp < temp2 ? 1 : 0;
                break;
            case 26:
                temp = readValue(0);
                temp2 = readValue(1);
                operandStack[this.stackTop++] = temp <= temp2 ? 1 : 0;
                break;
            case 27:
                temp = readValue(0);
                temp2 = readValue(1);
                operandStack[this.stackTop++] = temp == temp2 ? 1 : 0;
                break;
            case 28:
                temp = readValue(0);
                temp2 = readValue(1);
                operandStack[this.stackTop++] = temp != temp2 ? 1 : 0;
                break;
            // Returns 10 without advancing, leaving this instruction current while the view moves.
            case 31:
                temp = readValue(0);
                temp2 = readValue(1);
                SceneManager.currentScene.setViewTarget(temp, temp2, readValue(2));
                return 10;
            // Pushes 1 for a positive value, 0 for zero or a negative one.
            case 33:
                temp = readValue(0);
                operandStack[this.stackTop++] = temp > 0 ? 1 : 0;
                break;
            // Assignment. stackTop is reset before reading, but the slot keeps its value, so a
            // source with mode -2 still reads a result just pushed, as in a = b + c compiled as op
            // 18 then op 34.
            case 34:
                this.stackTop = 0;
                writeValue(0, readValue(1));
                break;
            case 35:
                {
                    context.colorTable.setRgb(readValue(0), readValue(1), readValue(2), readValue(3));
                    break;
                }
            // Argument 4 is a colour-table index, looked up before drawing.
            case 36:
                ImageManager.drawShape(context.imageCache.getBufferGraphics(), readValue(0), readValue(1), readValue(2), readValue(3),
                        context.colorTable.getValue(readValue(4)), readValue(5) != 0, readValue(6), readValue(7),
                        readValue(8), readValue(9));
                break;
            case 37:
                writeValue(0, MathUtil.randomRange(readValue(1), readValue(2)));
                break;
            case 38:
                writeValue(0, PhoneConfig.width);
                break;
            case 39:
                writeValue(0, PhoneConfig.height);
                break;
            case 40:
                {
                    ImageManager.acquire(readValue(0));
                    break;
                }
            case 41:
                ImageManager.drawFrame(context.imageCache.bufferGraphics, readValue(0), readValue(1), readValue(2), readValue(3), readValue(4));
                break;
            case 42:
                {
                    ImageManager.release(readValue(0));
                    break;
                }
            case 43:
                {
                    loadScript(readString(0));
                    break;
                }
            case 44:
                unloadScript(readString(0));
                break;
            // Advancing before enterScript saves a caller position past this call; code 6 keeps
            // the loop from skipping the callee's first instruction.
            case 45:
                {
                    String name = readString(0);
                    advance();
                    enterScript(loadScript(name));
                    return 6;
                }
            case 46:
                {
                    context.slotTable.getOrCreate(readValue(0), readValue(1));
                    break;
                }
            case 47:
                context.slotTable.remove(readValue(0));
                break;
            // Arg 0 receives -1 when the frame's hit box turns active, -2 when the animation is
            // done, and -3 when both hold. Otherwise it receives the frame index read before
            // drawing. The draw result goes to offset 10, which is argument 5.
            case 48:
                {
                    Animation anim = context.slotTable.get(readValue(1));
                    temp2 = anim.currentIndex;
                    temp = context.slotTable.draw(context.imageCache.getBufferGraphics(), readValue(1), readValue(2), readValue(3),
                            readValue(4), readValue(5));
                    writeValue(10, temp);
                    temp = 0;
                    if (context.slotTable.hitFrame) {
                        temp = -1;
                    }
                    if (anim.isFinished()) {
                        if (temp == -1) {
                            temp = -3;
                        } else {
                            temp = -2;
                        }
                    }
                    if (temp == 0) {
                        temp = temp2;
                    }
                    writeValue(0, temp);
                    break;
                }
            case 49:
                context.slotTable.updateSlot(readValue(0), readValue(1), readValue(2));
                break;
            // Argument 4 is cast to byte, keeping its low 8 bits: 300 becomes 44 and 200 becomes
            // -56.
            case 50:
                {
                    context.entityManager.register(readValue(0), readValue(1), readValue(2), readValue(3), (byte) readValue(4),
                            readValue(5));
                    break;
                }
            case 51:
                context.entityManager.assignSprite(readValue(0), readValue(1));
                break;
            case 52:
                temp = readValue(0);
                SceneManager.currentScene.addObject(temp, context.entityManager.get(temp));
                break;
            case 53:
                temp = context.entityManager.applyAction(readValue(1), readValue(2));
                writeValue(0, temp);
                break;
            case 54:
                SceneManager.currentScene.removeObject(readValue(0));
                break;
            // Argument 1 gets the same low-8-bit cast as the property key.
            case 55:
                context.entityManager.setProperty(readValue(0), (byte) readValue(1), readValue(2));
                break;
            case 56:
                writeValue(0, context.entityManager.getProperty(readValue(1), (byte) readValue(2)));
                break;
            case 57:
                context.entityManager.get(readValue(0)).setEffect(readValue(1), readValue(2), readValue(3));
                break;
            case 58:
                context.entityManager.remove(readValue(0));
                break;
            // Arg 1's value is a memory address, not a destination: visibleCount + 1 ids are
            // copied there, so a count of 3 fills four words from that address, and arg 0 receives
            // the count.
            case 60:
                temp = readValue(1);
                System.arraycopy(context.listMenu.visibleIds, 0, memory, temp, context.listMenu.visibleCount + 1);
                writeValue(0, context.listMenu.visibleCount);
                break;
            case 61:
                temp = context.listMenu.addValue(readValue(1), readValue(2));
                writeValue(0, temp);
                break;
            case 62:
                context.listMenu.filterItems(readValue(0) != 0, readValue(1), readValue(2), readValue(3) != 0);
                break;
            // A missing item yields 0 rather than an attribute.
            case 63:
                {
                    GoodsItem item = context.itemStore.getOrAcquire(readValue(1), false);
                    if (item != null) {
                        temp = item.getAttribute((byte) readValue(2));
                    } else {
                        temp = 0;
                    }
                    writeValue(0, temp);
                    break;
                }
            case 64:
                temp = context.taskGraph.getState(readValue(1));
                writeValue(0, temp);
                break;
            // The task is activated for the entity with id 0.
            case 65:
                context.taskGraph.activate(context.entityManager.get(0), readValue(0));
                break;
            case 69:
                context.taskGraph.deactivate(readValue(0));
                break;
            // Text widget. Offsets 0 and 1 take the result, offset 2 is a raw symbol index for the
            // widget name, and the other arguments are mode and value pairs from offset 3, read
            // with readOperand. Sizes are read first so -1 can be replaced by the measured size;
            // operand 17 goes to update and is then cleared, and a result of -1 removes the
            // widget.
            case 72:
                temp2 = readOperand(17);
                viewHeight = readOperand(9);
                viewWidth = readOperand(7);
                lastWidget = context.widgetRegistry.getOrCreate(readStringAt(2), readOperand(3), readOperand(5), viewWidth, viewHeight,
                        readOperand(11), readOperand(13), readOperand(15), temp2, readOperand(19), readOperand(21),
                        readOperand(23), readOperand(25));
                if (viewHeight == -1) {
                    writeValue(9, lastWidget.height);
                }
                if (viewWidth == -1) {
                    writeValue(7, lastWidget.width);
                }
                temp = context.widgetRegistry.update(readStringAt(2), temp2);
                writeValue(0, temp);
                writeValue(17, 0);
                if (temp == -1) {
                    context.widgetRegistry.remove(readStringAt(2));
                }
                break;
            case 73:
                context.widgetRegistry.removeAll();
                break;
            // When arg 0 is -1 it is set to 1 and the op completes; otherwise it returns 16
            // without advancing, so the same instruction is current when control returns.
            case 74:
                temp = readOperand(0);
                if (temp == -1) {
                    writeValue(0, 1);
                    break;
                }
                SoundManager.setState((byte) 51);
                return 16;
            case 75:
                PhoneConfig.clearKeys();
                break;
            case 76:
                temp = readValue(0);
                temp2 = readValue(1);
                operandStack[this.stackTop++] = temp == 0 && temp2 == 0 ? 0 : 1;
                break;
            // Logical or: 6 and 0 push 1, 0 and 0 push 0. Op 77 is the logical and.
            case 77:
                temp = readValue(0);
                temp2 = readValue(1);
                operandStack[this.stackTop++] = temp != 0 && temp2 != 0 ? 1 : 0;
                break;
            // Bitwise: 6 | 3 pushes 7, while op 79 with 6 & 3 pushes 2.
            case 78:
                temp = readValue(0);
                temp2 = readValue(1);
                operandStack[this.stackTop++] = temp | temp2;
                break;
            case 79:
                temp = readValue(0);
                temp2 = readValue(1);
                operandStack[this.stackTop++] = temp & temp2;
                break;
            // Replaces the registers with a zeroed array of the raw size only when it is at least
            // 32 and differs from the current length: 16 is ignored, 64 leaves the default array
            // alone, 128 gives a new one and loses registers 0, 1 and 31.
            case 81:
                temp = readCode(0);
                if (temp < 32 || temp <= 0 || this.registers.length == temp) {
                    break;
                }
                this.registers = new int[temp];
                break;
            // Writes year, month (1 to 12, since Calendar months start at 0), day, hour, minute,
            // second and day of week (1 for Sunday) to seven consecutive destinations through
            // writeIndexed.
            case 82:
                {
                    Calendar now = Calendar.getInstance();
                    writeIndexed(0, now.get(Calendar.YEAR), 0);
                    writeIndexed(0, now.get(Calendar.MONTH) + 1, 1);
                    writeIndexed(0, now.get(Calendar.DAY_OF_MONTH), 2);
                    writeIndexed(0, now.get(Calendar.HOUR_OF_DAY), 3);
                    writeIndexed(0, now.get(Calendar.MINUTE), 4);
                    writeIndexed(0, now.get(Calendar.SECOND), 5);
                    writeIndexed(0, now.get(Calendar.DAY_OF_WEEK), 6);
                    break;
                }
            // Advances before saving and returns 1, so the loop does not advance again.
            case 83:
                PhoneConfig.clearKeys();
                temp = readValue(0);
                advance();
                saveState(temp);
                return 1;
            // Loads without advancing; when the record exists loadState clears the call stack and
            // script cache.
            case 84:
                PhoneConfig.clearKeys();
                loadState(readValue(0));
                return 1;
            case 85:
                storePrefix = readString(0);
                break;
            // Writes the slot number when its record exists, else -1.
            case 86:
                temp = readValue(1);
                writeValue(0, RecordStoreUtil.hasRecords(new StringBuffer().append(storePrefix).append(temp).toString()) ? temp : -1);
                break;
            case 87:
                writeValue(0, SceneManager.currentScene.stateByte);
                break;
            case 88:
                ImageManager.drawNumber(context.imageCache.bufferGraphics, readValue(0), readValue(1), readValue(2), readValue(3),
                        readValue(4) != 0, readValue(5), readValue(6) != 0, readValue(7) != 0, readValue(8));
                break;
            // Argument 5 indexes the whole symbols array, not an offset from the instruction's
            // base.
            case 89:
                temp = readValue(5);
                SceneManager.currentScene.triggerTable.putEntry(readValue(0), readValue(1), readValue(2), readValue(3), readValue(4),
                        currentCode.symbols[temp]);
                break;
            case 90:
                SceneManager.currentScene.triggerTable.removeEntry(readValue(0));
                break;
            case 92:
                ImageManager.screenBuffer = null;
                break;
            // Draws the saved screen buffer at args 0 and 1 with arg 2 as anchor, clipped to a box
            // sized by ImageManager.bufferX and bufferY; nothing is drawn when no buffer is held.
            case 93:
                if (ImageManager.screenBuffer != null) {
                    temp = readValue(0);
                    temp2 = readValue(1);
                    context.imageCache.bufferGraphics.setClip(temp, temp2, ImageManager.bufferX, ImageManager.bufferY);
                    context.imageCache.bufferGraphics.drawImage(ImageManager.screenBuffer, temp, temp2, readValue(2));
                }
                break;
            case 94:
                context.imageCache.init((byte) readValue(0), readValue(1), readValue(2));
                break;
            // An empty name stops playback; otherwise args 2 and 1 are passed in that order.
            case 95:
                {
                    String text = readStringArg(0);
                    if (text.equals("")) {
                        context.midiPlayer.stopPlayer();
                        break;
                    }
                    context.midiPlayer.playByName(text, readValue(2), readValue(1));
                    break;
                }
            case 96:
                context.midiPlayer.closePlayer();
                break;
            case 97:
                context.midiPlayer.setVolume(readValue(0));
                break;
            case 98:
                temp = context.itemStore.findMatching(readValue(1), readValue(2), readValue(3), readValue(4), memory);
                writeValue(0, temp);
                break;
            case 99:
                SceneManager.currentScene.viewFrozen = readValue(0) != 0;
                break;
            case 100:
                writeValue(0, SceneManager.currentScene.isScrolling() ? 1 : 0);
                break;
            // Only setting 1 is handled. A value of 0 or less turns role collision off.
            case 101:
                temp = readValue(1);
                switch (readValue(0)) {
                    case 1:
                        context.sceneManager.roleCollision = temp > 0;
                        break;
                    default:
                        break;
                }
                break;
            // Aligned widget with the same rules as op 72: name at offset 2, height at operand 15,
            // and operand 27 passed to update and then cleared.
            case 102:
                temp2 = readOperand(27);
                viewHeight = readOperand(15);
                temp = context.widgetRegistry.getOrCreateAligned(readStringAt(2), readOperand(9), readOperand(11), readOperand(13),
                        viewHeight, readOperand(17), readOperand(19), readOperand(21), temp2, readOperand(3), readOperand(5),
                        readOperand(7), readOperand(23) != 0, readOperand(29), readOperand(31)).height;
                if (viewHeight == -1) {
                    writeValue(15, temp);
                }
                temp = context.widgetRegistry.update(readStringAt(2), temp2);
                writeValue(0, temp);
                writeValue(27, 0);
                if (temp == -1) {
                    context.widgetRegistry.remove(readStringAt(2));
                }
                break;
            // Any exception from the platform request is ignored and the script continues.
            case 103:
                try {
                    this.game.platformRequest(readStringArg(0));
                } catch (Exception exc) {}
                break;
            // Creates a dialog widget inset 5 pixels from the panel's left and top and 10 pixels
            // narrower, records the speaker, and returns 7 without advancing.
            case 104:
                widget = context.widgetRegistry.createDetached(readStringAt(2), MainCanvas.panelX + 5, MainCanvas.panelY + 5,
                        MainCanvas.panelWidth - 10, MainCanvas.panelHeight, -1, -1, -1, 0, 0, 0, 0, 0);
                speaker = context.entityManager.get(readValue(0));
                return 7;
            case 105:
                waitFrames = readValue(0);
                return 8;
            case 106:
                return 9;
            case 107:
                {
                    context.taskGraph.enable(readValue(0));
                    break;
                }
            // Menu with plain items: arg 1 is an operand count giving count minus 4 items; the
            // title is the raw symbol at offset 4 and item names are raw symbol indexes from
            // offset 11, one word each. Example: arg 1 of 7 gives 3 items from offsets 11, 12 and
            // 13. Any previous menu is reset first.
            case 109:
                temp = readValue(1);
                if (MainCanvas.optionMenu != null) {
                    MainCanvas.optionMenu.reset();
                }
                MainCanvas.optionMenu = new PopupMenu(temp - 4, readOperand(5), readOperand(7) > 0, readOperand(9));
                MainCanvas.optionMenu.setText(readStringAt(4));
                temp2 = 11;
                for (int i = 4; i < temp; i++) {
                    MainCanvas.optionMenu.addItem(readStringAt(temp2++), (byte) -1);
                }
                MainCanvas.optionMenu.measure((byte) 0);
                return 11;
            // Menu with paired items: (arg 1 - 4) >> 1 items, each a raw symbol index followed by
            // a mode and value pair for its id, so entries lie 3 words apart. Example: arg 1 of 8
            // gives 2 items, names at offsets 11 and 14 and ids from offsets 12 and 15.
            case 110:
                temp = readValue(1);
                if (MainCanvas.optionMenu != null) {
                    MainCanvas.optionMenu.reset();
                }
                MainCanvas.optionMenu = new PopupMenu(temp - 4 >> 1, readOperand(5), readOperand(7) > 0, readOperand(9));
                MainCanvas.optionMenu.setText(readStringAt(4));
                temp2 = 11;
                for (int i = 4; i < temp; i += 2) {
                    MainCanvas.optionMenu.addItem(readStringAt(temp2), (byte) readOperand(temp2 + 1));
                    temp2 += 3;
                }
                MainCanvas.optionMenu.measure((byte) 1);
                return 12;
            case 111:
                return 13;
            case 112:
                return 14;
            // With arg 1 equal to -1, arg 2 goes to memory[61] and arg 3 values from arg 4 on go
            // to memory[62] onward; fire.scr is then entered and run at once through runMain, and
            // code 1 lets the driving loop see where it stopped.
            case 113:
                if (readValue(1) == -1) {
                    temp = readValue(2);
                    temp2 = readValue(3);
                    memory[61] = temp;
                    for (int i = 0; i < temp2; i++) {
                        memory[62 + i] = readValue(4 + i);
                    }
                    advance();
                    enterScript(loadScript("fire.scr"));
                    runIfLoaded("fire.scr");
                    return 1;
                }
                // Otherwise a battle starts: scene images and buffers are released and the
                // collector is asked to run before the battle screen is built.
                SoundManager.setState((byte) 4);
                MainCanvas.instance.repaint();
                MainCanvas.instance.serviceRepaints();
                if (SceneManager.currentScene != null) {
                    SceneManager.currentScene.releaseTileImages();
                    SceneManager.currentScene.backLayer.releaseAll();
                    SceneManager.currentScene.midLayer.releaseAll();
                    SceneManager.currentScene.frontLayer.releaseAll();
                    SceneManager.currentScene.buffer = null;
                    SceneManager.currentScene.bufferGraphics = null;
                }
                System.gc();
                // Arg 3 is the player count n. Player i takes args 4+4i and 5+4i for its unit and
                // 6+4i and 7+4i for its sprite; arg 4+4n goes to the constructor, and enemies use
                // the same four-argument layout from arg 5+4n, one per entry of enemyUnits.
                // Example: n = 2 puts players in args 4 to 11, the constructor value in arg 12 and
                // the first enemy in args 13 to 16.
                temp = readValue(3);
                temp2 = 4 + temp * 4;
                MainCanvas.battleScreen = new BattleScreen(readValue(1), readValue(2), temp, readValue(temp2));
                for (int i = 0; i < temp; i++) {
                    MainCanvas.battleScreen.playerSprites[i] = context.slotTable.lookupOrCreate(readValue(6 + i * 4), readValue(7 + i * 4));
                    MainCanvas.battleScreen.playerUnits[i] = context.entityManager.findOrCreate(readValue(4 + i * 4), readValue(5 + i * 4));
                }
                temp = temp2 + 1;
                for (int i = 0; i < MainCanvas.battleScreen.enemyUnits.length; i++) {
                    MainCanvas.battleScreen.enemySprites[i] = context.slotTable.lookupOrCreate(readValue(temp + 2 + i * 4),
                            readValue(temp + 3 + i * 4));
                    MainCanvas.battleScreen.enemyUnits[i] = context.entityManager.findOrCreate(readValue(temp + i * 4),
                            readValue(temp + 1 + i * 4));
                }
                // Advanced before enterScene; code 15 hands control to the battle.
                advance();
                MainCanvas.battleScreen.enterScene();
                SoundManager.advance();
                return 15;
            // Writes the action box's x and y to two consecutive destinations.
            case 114:
                actionBox = context.slotTable.get(readValue(1)).getActionBox(readValue(2));
                writeIndexed(0, actionBox.x, 0);
                writeIndexed(0, actionBox.y, 1);
                break;
            // Unknown opcodes do nothing and are advanced past.
            default:
                break;
        }
        return 3;
    }

    /**
     * The name is only checked for null; it runs whatever script is current, so callers enter the
     * script first.
     */
    public int runIfLoaded(String scriptName) {
        if (scriptName == null) {
            return -1;
        }
        return this.runMain();
    }

    /**
     * Runs only the current script: unlike runScript it never resumes a caller, returning -1 when
     * the script reaches its end, and like callScript it waits out code 2 and ends the application
     * on code 0.
     */
    public int runMain() {
        if (instance.busy) {
            return -1;
        }
        if (currentCode == null || currentCode.instructions == null) {
            return -1;
        }
        int opType = 0;
        while (true) {
            if (currentCode.position >= currentCode.instructions.length) {
                break;
            }

            opType = executeOp(currentOp());
            switch (opType) {
                case 0:
                    game.destroyApp(true);
                    game.notifyDestroyed();
                    return opType;
                case 1:
                case 5:
                    if (currentCode.position >= currentCode.instructions.length) {
                        return -1;
                    }
                    break;
                case 2:
                    this.canvas.throttleFrame();
                    break;
                // Code 6 switches to the entered script and keeps running, so from then on that
                // script's end stops this loop.
                case 6:
                    // continue without advancing
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    return opType;
                default:
                    advance();
                    if (currentCode.position >= currentCode.instructions.length) {
                        return -1;
                    }
                    break;
            }
        }
        return -1;
    }

    /**
     * Writes the register count and then every register to the record named register; any
     * exception is swallowed, leaving no sign of a failed save.
     */
    public void saveRegisters() {
        ByteArrayOutputStream byteArrayOutStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutStream);
        try {
            int regLength = this.registers.length;
            dataOutputStream.writeInt(regLength);
            for (int i = 0; i < regLength; ++i) {
                dataOutputStream.writeInt(this.registers[i]);
            }
            RecordStoreUtil.saveRecord("register", byteArrayOutStream.toByteArray());
        } catch (Exception exc) {}
    }

    /**
     * Record layout: two sound-state bytes, the memory length and words, then each subsystem's
     * data in a fixed order that loadState reads back identically. Registers are not part of it,
     * and exceptions are swallowed.
     */
    public void saveState(int slotIndex) {
        ByteArrayOutputStream byteArrayOutStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutStream);
        try {
            dataOutputStream.writeByte(SoundManager.getState(false));
            dataOutputStream.writeByte(SoundManager.getState(true));
            int memLength = this.memory.length;
            dataOutputStream.writeInt(memLength);
            for (int i = 0; i < memLength; ++i) {
                dataOutputStream.writeInt(this.memory[i]);
            }
            this.context.listMenu.save(dataOutputStream);
            this.context.slotTable.save(dataOutputStream);
            this.context.entityManager.save(dataOutputStream);
            this.context.taskGraph.save(dataOutputStream);
            this.context.sceneManager.saveState(dataOutputStream);
            this.context.imageCache.save(dataOutputStream);
            this.context.colorTable.save(dataOutputStream);
            String recordName = new StringBuffer().append(this.storePrefix).append(slotIndex).toString();
            RecordStoreUtil.saveRecord(recordName, byteArrayOutStream.toByteArray());
        } catch (Exception exc) {}
    }

    /**
     * Sets busy for the whole load so callScript and runMain refuse to run; a missing record
     * changes nothing else.
     */
    public void loadState(int slotIndex) {
        byte prevMode;
        SoundManager.setState((byte)4);
        MainCanvas.instance.repaint();
        MainCanvas.instance.serviceRepaints();
        this.busy = true;
        String recordName = new StringBuffer().append(this.storePrefix).append(slotIndex).toString();
        byte[] recordData = RecordStoreUtil.loadRecord(recordName);
        if (recordData == null) {
            this.busy = false;
            SoundManager.advance();
            return;
        }
        ByteArrayInputStream byteArrayInStream = new ByteArrayInputStream(recordData);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInStream);
        try {
            // Context and VM are cleared before reading; if reading throws partway the exception
            // is swallowed, busy is cleared, and whatever was restored so far stays.
            this.context.reset();
            this.resetAll();
            
            byte curMode = dataInputStream.readByte();
            prevMode = dataInputStream.readByte();
            int memLength = dataInputStream.readInt();
            this.memory = new int[memLength];
            for (int i = 0; i < memLength; ++i) {
                this.memory[i] = dataInputStream.readInt();
            }
            this.context.listMenu.load(dataInputStream);
            this.context.slotTable.load(dataInputStream);
            this.context.entityManager.load(dataInputStream);
            this.context.taskGraph.restore(dataInputStream);
            this.context.sceneManager.loadState(dataInputStream);
            this.context.imageCache.load(dataInputStream);
            this.context.colorTable.load(dataInputStream);
            // Operand stack and scratch are cleared; resetAll already emptied the call stack.
            this.scratch = 0;
            this.stackTop = 0;
            // When register 30 is nonzero, the music restarts from track 0.
            if (this.registers[30] != 0) {
                this.context.midiPlayer.currentTrack = 0;
                this.context.midiPlayer.playTrack(this.context.midiPlayer.currentTrack, this.context.midiPlayer.loopCount, this.context.midiPlayer.volume);
            }
            // The bytes are applied in the order written: getState(false)'s first, then
            // getState(true)'s.
            SoundManager.setState(curMode);
            SoundManager.setState(prevMode);
            MainCanvas.subState = 0;
        }
        catch (Exception exc) {}
        this.busy = false;
    }

    /**
     * Argument n occupies two words at offset 2n, a mode and a value. A mode below -1 reads
     * operand-stack slot -mode - 2, -1 reads register[value], 0 returns the value itself, and k of
     * 1 or more follows memory k times: mode 1 gives memory[value], mode 2 gives
     * memory[memory[value]].
     */
    public int readValue(int n) {
        int idx = this.argIndex(n << 1);
        if (this.currentCode.operands[idx] < -1) {
            int val = -this.currentCode.operands[idx];
            return this.operandStack[val - 2];
        }
        switch (this.currentCode.operands[idx]) {
            case -1:
                return this.registers[this.currentCode.operands[idx + 1]];
            case 0:
                return this.currentCode.operands[idx + 1];
            default:
                this.scratch = this.memory[this.currentCode.operands[idx + 1]];
                for (int depth = 1; depth < this.currentCode.operands[idx]; ++depth) {
                    this.scratch = this.memory[this.scratch];
                }
                return this.scratch;
        }
    }

    /**
     * Same decoding as readValue, but n is a raw word offset, so readOperand(3) reads the mode at
     * offset 3; ops with a raw word first shift their pairs to odd offsets this way.
     */
    public int readOperand(int n) {
        int idx = this.argIndex(n);
        if (this.currentCode.operands[idx] < -1) {
            int val = -this.currentCode.operands[idx];
            return this.operandStack[val - 2];
        }
        switch (this.currentCode.operands[idx]) {
            case -1:
                return this.registers[this.currentCode.operands[idx + 1]];
            case 0:
                return this.currentCode.operands[idx + 1];
            default:
                this.scratch = this.memory[this.currentCode.operands[idx + 1]];
                for (int depth = 1; depth < this.currentCode.operands[idx]; ++depth) {
                    this.scratch = this.memory[this.scratch];
                }
                return this.scratch;
        }
    }

    /**
     * n is a raw word offset like readOperand, so writeValue(0) matches readValue(0) and
     * writeValue(10) matches readValue(5). Writes to an immediate are dropped; mode k of 1 or more
     * follows k - 1 indirections and stores, so mode 2 with value 5 stores to memory[memory[5]].
     */
    public void writeValue(int n, int value) {
        int idx = this.argIndex(n);
        int mode = this.currentCode.operands[idx];
        if (mode < -1) {
            this.operandStack[-mode - 2] = value;
            return;
        }
        switch (mode) {
            case -1:
                this.registers[this.currentCode.operands[idx + 1]] = value;
                break;
            case 0:
                break;
            default:
                this.scratch = this.currentCode.operands[idx + 1];
                for (int depth = 1; depth < mode; ++depth) {
                    this.scratch = this.memory[this.scratch];
                }
                this.memory[this.scratch] = value;
                break;
        }
    }

    /**
     * Writes element offset of a multi-word destination. In memory mode offset is added to the
     * address before indirection, so mode 1 with value 40 and offset 3 stores to memory[43]; in
     * register mode each element's register number is its own operand word; a stack-slot
     * destination ignores offset.
     */
    public void writeIndexed(int n, int value, int offset) {
        int idx = this.argIndex(n);
        int mode = this.currentCode.operands[idx];
        if (mode < -1) {
            this.operandStack[-mode - 2] = value;
            return;
        }
        switch (mode) {
            case -1:
                this.registers[this.currentCode.operands[idx + 1 + offset]] = value;
                break;
            case 0:
                break;
            default:
                this.scratch = this.currentCode.operands[idx + 1];
                this.scratch += offset;
                for (int depth = 1; depth < mode; ++depth) {
                    this.scratch = this.memory[this.scratch];
                }
                this.memory[this.scratch] = value;
                break;
        }
    }

    /**
     * Instructions alternate opcode and operand base, so position must sit on an opcode word;
     * advance keeps that by stepping 2.
     */
    public int currentOp() {
        return this.currentCode.instructions[this.currentCode.position];
    }

    /**
     * symbols is indexed in step with operands, so the string for raw offset n sits at the same
     * index.
     */
    public String readString(int n) {
        int idx = this.argIndex(n);
        return this.currentCode.symbols[idx];
    }

    /**
     * The symbol index is a raw operand word, so it is fixed in the script.
     */
    public String readStringAt(int n) {
        int idx = this.readCode(n);
        return this.currentCode.symbols[idx];
    }

    /**
     * The symbol index is a decoded argument, so it may come from a register, memory or the stack.
     */
    public String readStringArg(int n) {
        int idx = this.readValue(n);
        return this.currentCode.symbols[idx];
    }

    /**
     * Raw operand word with no mode decoding; used for jump targets, sizes and key masks.
     */
    public int readCode(int n) {
        int idx = this.argIndex(n);
        return this.codeAt(idx);
    }

    public int codeAt(int idx) {
        return this.currentCode.operands[idx];
    }

    /**
     * Word position + 1 of the current instruction holds the start of its operands.
     */
    public int argIndex(int n) {
        // Example: at position 10 with word 11 holding 200, offset 3 refers to operands[203].
        return this.currentCode.instructions[this.currentCode.position + 1] + n;
    }

    public void advance() {
        // Moves to the next opcode; ops that jump set the position themselves and return 1 or 5
        // instead.
        this.currentCode.position += 2;
    }
}
