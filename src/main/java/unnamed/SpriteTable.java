/*
 * Keeps a table of Trigger objects keyed by Integer index, filled from a stream that holds a
 * script file name, a count, and then per entry a string, four shorts forming the trigger's
 * rectangle, and another string. Entries can be added, updated in place or removed. dispose clears
 * each trigger and drops the table, after which the other methods cannot be used.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class SpriteTable
{
    public String fileName;
    public Hashtable entries;

    public SpriteTable(DataInputStream in_)
    {
        entries = null;
        load(in_);
    }

    public Trigger getEntry(int i)
    {
        // Returns null for an index that has no entry.
        return (Trigger)entries.get(new Integer(i));
    }

    /**
     * An existing entry is updated in place, with its script ID parsed from s after any .scr
     * suffix is removed; for example, "12.scr" gives 12. Otherwise a new Trigger is added with a
     * null second argument. For updates, s must be decimal digits.
     */
    public void putEntry(int i, int j, int k, int l, int i1, String s)
    {
        Integer i2 = new Integer(i);
        String str = null;
        if(entries.containsKey(i2))
        {
            Trigger trigger1 = (Trigger)entries.get(i2);
            trigger1.box.x = j;
            trigger1.box.y = k;
            trigger1.box.width = l;
            trigger1.box.height = i1;
            if(s.endsWith(".scr"))
                trigger1.scriptId = Integer.parseInt(s.substring(0, s.length() - 4));
            else
                trigger1.scriptId = Integer.parseInt(s);
        } else
        {
            entries.put(i2, new Trigger(i, str, new Rect(j, k, l, i1), s));
        }
    }

    public void removeEntry(int i)
    {
        Trigger trigger1 = getEntry(i);
        if(trigger1 != null)
        {
            trigger1.clear();
            trigger1 = null;
        }
        // Removes the key even when no trigger was stored under it.
        entries.remove(new Integer(i));
    }

    public void dispose()
    {
        Enumeration enumeration = entries.elements();
        Trigger trigger1;
        for(; enumeration.hasMoreElements(); trigger1 = null)
            ((Trigger)enumeration.nextElement()).clear();

        entries.clear();
        entries = null;
    }

    public void load(DataInputStream in_)
    {
        // Any read error silently ends loading and keeps the entries stored so far; a failure
        // before the count is read leaves entries null.
        try
        {
            // An empty name after trimming becomes null; otherwise ".scr" is appended, so "town"
            // becomes "town.scr".
            fileName = ResourceLoader.readUtf16String(in_).trim();
            if(fileName != null && !fileName.equals(""))
                fileName = new StringBuffer().append(fileName).append(".scr").toString();
            else
                fileName = null;
            short word0 = in_.readShort();
            entries = new Hashtable(word0);
            // While the script VM is busy, every record is still read so the stream stays aligned,
            // but nothing is stored and the table stays empty.
            boolean flag = !ScriptVm.instance.busy;
            String s = null;
            for(int i = 0; i < word0; i++)
            {
                Integer integer = new Integer(i);
                s = ResourceLoader.readUtf16String(in_);
                short word1 = in_.readShort();
                short word2 = in_.readShort();
                short word3 = in_.readShort();
                short word4 = in_.readShort();
                String s2 = ResourceLoader.readUtf16String(in_);
                if(flag)
                    entries.put(integer, new Trigger(i, s, new Rect(word1, word2, word3, word4), s2));
            }

        }
        catch(Exception exception) { }
    }
}
