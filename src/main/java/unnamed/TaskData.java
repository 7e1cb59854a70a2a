package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One task, read from "/Task/" + id: title, summary, hint and description strings, then as
 * shorts the giver's group, the level to be offered, the turn-in group, the level to complete,
 * the money change, the next task and the time limit, then counted (goods id, count) and
 * (monster id, count) pairs. save and load keep only the monster progress.
 */
public class TaskData {
    public String title;
    public String summary;
    public String hint;
    public String description;
    public int giverGroup;
    public int offerLevel;
    public int turnInGroup;
    public int completeLevel;
    public int moneyChange;
    public int nextTaskId;
    public int timeLimit;
    public int[] itemIds;
    public int[] itemCounts;
    public int[] monsterIds;
    public int[] monsterCounts;
    public int[] progress;
    public int[] spawnPoints;
    public int[] exitPoints;

    public TaskData(int id) {
        DataInputStream in = ResourceLoader.openResource("/Task/" + id);
        try {
            this.title = ResourceLoader.readUtf16String(in);
            this.summary = ResourceLoader.readUtf16String(in);
            this.hint = ResourceLoader.readUtf16String(in);
            this.description = ResourceLoader.readUtf16String(in);
            this.giverGroup = in.readShort();
            this.offerLevel = in.readShort();
            this.turnInGroup = in.readShort();
            this.completeLevel = in.readShort();
            this.moneyChange = in.readShort();
            this.nextTaskId = in.readShort();
            this.timeLimit = in.readShort();
            int n = in.readShort();
            this.itemIds = new int[n];
            this.itemCounts = new int[n];
            for (int i = 0; i < n; i++) {
                this.itemIds[i] = in.readShort();
                this.itemCounts[i] = in.readShort();
            }
            n = in.readShort();
            this.monsterIds = new int[n];
            this.monsterCounts = new int[n];
            this.progress = new int[n];
            for (int i = 0; i < n; i++) {
                this.monsterIds[i] = in.readShort();
                this.monsterCounts[i] = in.readShort();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        ResourceLoader.closeQuietly(in);
    }

    public void save(DataOutputStream out) throws IOException {
        out.writeShort(this.progress.length);
        for (int i = 0; i < this.progress.length; i++) {
            out.writeInt(this.progress[i]);
        }
    }

    public void load(DataInputStream in) throws IOException {
        this.progress = new int[in.readShort()];
        for (int i = 0; i < this.progress.length; i++) {
            this.progress[i] = in.readInt();
        }
    }

    public void release() {
        this.itemIds = null;
        this.itemCounts = null;
        this.monsterIds = null;
        this.monsterCounts = null;
        this.progress = null;
    }
}
