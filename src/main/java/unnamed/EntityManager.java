/*
 * Keeps the Role objects of a scene in a table keyed by groupId. capacity is the exclusive upper
 * bound for the resourceId a role may be registered with. Roles enter through register,
 * findOrCreate or loadEntity, and leave through remove or dispose. applyAction stores the
 * looked-up role in the static current and then turns or moves it. On a blocked move it turns the
 * other role to face back and may set the script VM running. save writes a count and then each
 * role's own record, and load feeds each record back through loadEntity.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public class EntityManager {
    /**
     * Exclusive upper bound for resourceId. register checks it before the groupId lookup, so an
     * out-of-range id yields null even for a role that already exists.
     */
    public int capacity;
    /**
     * Role values keyed by groupId; dispose sets this to null.
     */
    public IntHashtable objects = null;
    /**
     * Static, so every manager shares it. applyAction overwrites it on each call, before any
     * check, with whatever the table holds for groupId.
     */
    public static Role current = null;


    public EntityManager(int capacity) {
        this.capacity = capacity;
        this.objects = new IntHashtable();
    }


    /**
     * resourceId must be in 0..capacity-1, otherwise null. An existing groupId is moved and
     * turned, and resourceId is ignored. Its sprite is filled from slotTable only if it had
     * none and that slot exists.
     */
    public Role register(int groupId, int resourceId, int xPos, int yPos, byte direction, int spriteId) {
        if (resourceId < 0 || resourceId >= this.capacity) return null;
        Role target = null;
        Animation sprite = null;
        if (this.objects.containsKey(groupId)) {
            target = (Role) this.objects.get(groupId);
            target.posX = xPos;
            target.posY = yPos;
            target.direction = direction;
            if (target.sprite == null) {
                // The slot is looked up in the script VM's shared slot table, and the role's level
                // is taken from that animation's resourceId.
                sprite = ScriptVm.instance.context.slotTable.get(spriteId);
                if (sprite != null) {
                    target.spriteId = spriteId;
                    target.sprite = sprite;
                    target.level = sprite.resourceId;
                }
            }
        } else {
            // A new role gets every argument, including resourceId and spriteId, through its
            // constructor and is stored under groupId.
            target = new Role(groupId, resourceId, xPos, yPos, direction, spriteId);
            this.objects.put(groupId, target);
        }
        return target;
    }


    /**
     * An unknown groupId is ignored and no placeholder is created.
     */
    public void assignSprite(int groupId, int slotId) {
        Role entity = (Role) this.objects.get(groupId);
        if (entity != null) {
            entity.spriteId = slotId;
            entity.refreshSprite();
        }
    }


    /**
     * A code below -1 carries an animation state rather than a direction: state = |code| - 2, so
     * -2 selects state 0 and -5 selects state 3. The sprite gets that state with true, and -1 is
     * returned without any move. Other codes are cast to a direction byte.
     */
    public int applyAction(int groupId, int code) {
        current = (Role) this.objects.get(groupId);
        if (code < -1) {
            int state = MathUtil.abs(code) - 2;
            current.sprite.setState(state, true);
            return -1;
        }

        int result = -1;
        if (current != null) {
            // While stat 10 is 0, the role only turns to the given direction and -1 is returned.
            if (current.stats.getValue((byte) 10) == 0) {
                current.setDirection((byte) code);
                return result;
            }

            // Results -9, -10 and -11 are the only ones that read targetRole; every other result
            // is returned as tryMove gave it.
            result = current.tryMove((byte) code);
            switch (result) {
                case -11:
                case -10:
                case -9:
                    // Turns targetRole to face back at the mover: 0 and 1 swap, as do 2 and 3. Any
                    // other direction leaves targetRole as it is.
                    switch (current.direction) {
                        case 0:
                            current.targetRole.setDirection((byte) 1);
                            break;
                        case 1:
                            current.targetRole.setDirection((byte) 0);
                            break;
                        case 2:
                            current.targetRole.setDirection((byte) 3);
                            break;
                        case 3:
                            current.targetRole.setDirection((byte) 2);
                            break;
                    }
                    // Starts the script VM when a non-kind-2 role with a hitScript meets a kind-2
                    // role, or a kind-2 role meets one with an exitScript.
                    if (current.stats.result != 2 && current.hitScript != null && current.targetRole.stats.result == 2) {
                        ScriptVm.instance.running = true;
                        return result;
                    } else if (current.stats.result == 2 && current.targetRole.exitScript != null) {
                        ScriptVm.instance.running = true;
                        return result;
                    }
                    break;
            }
        }
        return result;
    }


    /**
     * The Role reads its own record from the stream. Only a groupId of 0 or more puts it in the
     * table, but the role is returned in both cases.
     */
    public Role loadEntity(DataInputStream in) throws IOException {
        Role entity = new Role(in);
        if (entity.groupId >= 0) {
            this.objects.put(entity.groupId, entity);
        }
        return entity;
    }


    /**
     * The role is disposed before its key is removed; an unknown groupId does nothing.
     */
    public void remove(int groupId) {
        if (this.objects.containsKey(groupId)) {
            Role roleObject = (Role) this.objects.get(groupId);
            roleObject.dispose();
            roleObject = null;
            this.objects.remove(groupId);
        }
    }


    /**
     * Returns null when groupId has no entry.
     */
    public Role get(int groupId) {
        if (this.objects.containsKey(groupId))
            return (Role) this.objects.get(groupId);
        return null;
    }


    /**
     * groupId -1 stands for no role and yields null. A missing role is registered as a hidden
     * placeholder at 0,0 with direction 1 and spriteId -1.
     */
    public Role findOrCreate(int groupId, int resourceId) {
        if (groupId == -1)
            return null;

        Role roleObject = get(groupId);
        if (roleObject == null) {
            roleObject = register(groupId, resourceId, 0, 0, (byte) 1, -1);
            roleObject.hidden = true;
        }
        return roleObject;
    }


    /**
     * Disposes every role, then clears and drops the table. objects is null afterwards, so this
     * must be the last call on the manager.
     */
    public void dispose() {
        Enumeration roles = this.objects.elements();
        while (roles.hasMoreElements()) {
            Role roleObject = (Role) roles.nextElement();
            roleObject.dispose();
            roleObject = null;
        }
        this.objects.clear();
        this.objects = null;
    }


    /**
     * Writes the entry count as an int, then each role's record in the table's enumeration order;
     * load expects this same layout.
     */
    public void save(DataOutputStream out) throws IOException {
        out.writeInt(this.objects.size());
        Enumeration roles = this.objects.elements();
        while (roles.hasMoreElements()) {
            Role roleObject = (Role) roles.nextElement();
            roleObject.save(out);
        }
    }


    /**
     * Adds the roles it reads to the table already in use. A record with a negative groupId is
     * still read, so the next record starts in the right place, but it is not stored.
     */
    public void load(DataInputStream in) throws IOException {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            loadEntity(in);
        }
    }


    /**
     * Property codes: -6 is direction, -3 and -2 are world Y and X, and -5 and -4 are the same
     * minus the current scene's view origin. -1 is a constant 0, and any other code reads the
     * stats value. For example, posX 100 with viewX 40 gives 60 for -4.
     */
    public int getProperty(int groupId, byte property) {
        Role role = get(groupId);
        switch (property) {
            case -6:
                return role.direction;
            case -5:
                return role.posY - SceneManager.currentScene.viewY;
            case -4:
                return role.posX - SceneManager.currentScene.viewX;
            case -3:
                return role.posY;
            case -2:
                return role.posX;
            case -1:
                return 0;
        }
        return role.stats.getValue(property);
    }


    /**
     * Codes -5, -4 and -1 are read-only and ignored here. -6 goes through setDirection, -3 and -2
     * set world Y and X directly, and other codes go to stats.
     */
    public void setProperty(int groupId, byte property, int value) {
        Role role = get(groupId);
        switch (property) {
            case -6:
                role.setDirection((byte) value);
                break;
            case -5:
                break;
            case -4:
                break;
            case -3:
                role.posY = value;
                break;
            case -2:
                role.posX = value;
                break;
            case -1:
                break;
            default:
                role.stats.setValue(property, value);
                break;
        }
    }
}
