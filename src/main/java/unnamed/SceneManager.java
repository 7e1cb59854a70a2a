/*
 * Keeps one TileMap as the current scene in a static field and swaps it when a map id is loaded:
 * the old map is disposed first, then the new one spawns its event objects and runs its trigger
 * script through ScriptVm.instance. saveState and loadState share one field order: scene id, or a
 * lone -1 when there is no scene, then map id, tile column and row, view and target positions,
 * placed object group ids, trigger entries and the collision flag. loadState rebuilds the map
 * through loadScene before it applies the saved positions, objects and triggers.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public class SceneManager {
    public int[] slots;
    /**
     * Static, so every SceneManager shares one current scene.
     */
    public static TileMap currentScene;
    /**
     * Valid map ids run from 0 to size-1; loadScene and unloadScene ignore ids outside that range.
     */
    public int size;
    public int sceneId;
    public boolean roleCollision = true;
    public static int sceneCount = 0;
    public static int reloadCount = 0;

    public SceneManager(int size) {
        this.size = size;
        this.slots = new int[size];
    }

    /**
     * Returns null and keeps the current scene when mapId is out of range; otherwise returns the
     * new map, which is also stored in currentScene.
     */
    public TileMap loadScene(int mapId) {
        if (mapId < 0 || mapId >= this.size) {
            return null;
        }
        // 先释放当前场景
        if (currentScene != null) {
            currentScene.dispose();
            // The reference is dropped before System.gc() so the old map's memory can be reclaimed
            // before the new TileMap allocates.
            currentScene = null;
            System.gc();
            Thread.yield();
        }
        ScriptVm.instance.pendingIndex = -1;
        currentScene = new TileMap(mapId);
        this.sceneId = mapId;
        // Event objects are spawned before the map's trigger script runs, and the script is
        // unloaded right after that single call.
        currentScene.spawnFromEvents(ScriptVm.instance);
        ScriptVm.instance.callScript(currentScene.triggerTable.fileName);
        ScriptVm.instance.unloadScript(currentScene.triggerTable.fileName);
        return currentScene;
    }

    /**
     * mapId is used only for the range check; whichever scene is current is disposed.
     */
    public void unloadScene(int mapId) {
        if (mapId < 0 || mapId >= this.size) {
            return;
        }
        if (currentScene != null) {
            currentScene.dispose();
            currentScene = null;
            System.gc();
        }
    }

    /**
     * Unlike unloadScene, this only drops the buffer references and the static reference, with no
     * dispose call and no collection request.
     */
    public void clearScene() {
        if (currentScene != null) {
            currentScene.buffer = null;
            currentScene.bufferGraphics = null;
            currentScene = null;
        }
    }

    public void saveState(DataOutputStream dos) throws IOException {
        // loadState stops right after reading this -1.
        if (currentScene == null) {
            dos.writeInt(-1);
            return;
        }
        dos.writeInt(this.sceneId);
        dos.writeInt(currentScene.mapId);
        dos.writeInt(currentScene.tileCol);
        dos.writeInt(currentScene.tileRow);
        dos.writeInt(currentScene.viewX);
        dos.writeInt(currentScene.viewY);
        dos.writeInt(currentScene.targetX);
        dos.writeInt(currentScene.targetY);
        // Each count is written before its items so loadState knows how many records to read back.
        dos.writeInt(currentScene.placedObjects.size());
        Enumeration objects = currentScene.placedObjects.elements();
        while (objects.hasMoreElements()) {
            dos.writeInt(((Role) objects.nextElement()).groupId);
        }
        // Each trigger takes six ints: id, box x, y, width, height and script id.
        dos.writeInt(currentScene.triggerTable.entries.size());
        Enumeration triggers = currentScene.triggerTable.entries.elements();
        while (triggers.hasMoreElements()) {
            Trigger t = (Trigger) triggers.nextElement();
            dos.writeInt(t.id);
            dos.writeInt(t.box.x);
            dos.writeInt(t.box.y);
            dos.writeInt(t.box.width);
            dos.writeInt(t.box.height);
            dos.writeInt(t.scriptId);
        }
        dos.writeBoolean(this.roleCollision);
    }

    /**
     * Must read fields in exactly the order saveState wrote them, or every later value is misread.
     */
    public void loadState(DataInputStream dis) throws IOException {
        this.sceneId = dis.readInt();
        if (this.sceneId == -1) {
            return;
        }
        int mapId = dis.readInt();
        int tileCol = dis.readInt();
        int tileRow = dis.readInt();
        // loadScene disposes any current map and reruns the spawn events and trigger script before
        // the saved objects and triggers below are added.
        loadScene(mapId);
        currentScene.renderAt(tileRow, tileCol);
        currentScene.targetTileX = tileCol;
        currentScene.targetTileY = tileRow;
        currentScene.defaultStep = 8;
        currentScene.stepSize = 8;
        // The saved view position is read to keep the stream aligned and then replaced by the tile
        // position; for example tileCol 10 with tileWidth 16 gives viewX 160.
        currentScene.viewX = dis.readInt();
        currentScene.viewY = dis.readInt();
        currentScene.targetX = dis.readInt();
        currentScene.targetY = dis.readInt();
        currentScene.viewX = tileCol * currentScene.tileWidth;
        currentScene.viewY = tileRow * currentScene.tileHeight;
        // 靠近地图边缘时使用存档中的位置
        if (currentScene.targetX >= currentScene.pixelWidth - PhoneConfig.width) {
            currentScene.viewX = currentScene.targetX;
        }
        if (currentScene.targetY >= currentScene.pixelHeight - PhoneConfig.height) {
            currentScene.viewY = currentScene.targetY;
        }
        int objectCount = dis.readInt();
        for (int i = 0; i < objectCount; i++) {
            int gid = dis.readInt();
            // Each saved group id is looked up in the game state's entity manager and added again
            // under the same id.
            currentScene.addObject(gid, MainCanvas.instance.gameState.entityManager.get(gid));
        }
        int triggerCount = dis.readInt();
        for (int i2 = 0; i2 < triggerCount; i2++) {
            // Java evaluates arguments left to right, so the reads fill id, x, y, width and height
            // in order, and the sixth int, the script id, becomes a decimal string: 12 becomes
            // "12".
            currentScene.triggerTable.putEntry(dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), new StringBuffer().append("").append(dis.readInt()).toString());
        }
        this.roleCollision = dis.readBoolean();
    }
}
