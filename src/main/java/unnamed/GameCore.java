/*
 * Builds and owns the game's subsystems, sizing several of them from seven ints read from the
 * /GM.gmp resource while the object is constructed. The header must be read first, because the
 * slot table, entity manager, scene manager, item cache and list menu all take their sizes from
 * it. reset() throws the per-game subsystems away and builds fresh ones with the same sizes.
 * getSelectedEntry() returns the entity whose index is stored in the header.
 */
package unnamed;

import LorveDor.Ast2Game.GameLet;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

public class GameCore
{
    public GameLet game;
    public Canvas canvas;
    public PhoneConfig phoneConfig;
    public RoleNameTable roleNameTable;
    public int frameMillis;
    /**
     * Holds seven ints from the header. Index 1 sizes the scene manager, 2 the slot table, 3 the
     * entity manager, and 5 both the item cache and the list menu. Index 6 picks the entity that
     * getSelectedEntry returns.
     */
    public int[] headerValues;
    public ImageManager imageCache;
    public ItemCache itemStore;
    public EntityManager entityManager;
    public TaskGraph taskGraph;
    public SceneManager sceneManager;
    public SlotTable slotTable;
    public MidiPlayer midiPlayer;
    public ScoreTable colorTable;
    public WidgetRegistry widgetRegistry;
    public ListMenu listMenu;
    public boolean paused;

    public GameCore(GameLet game1, Canvas canvas1)
    {
        frameMillis = 80;
        headerValues = new int[7];
        paused = false;
        game = game1;
        canvas = canvas1;
        // This must run before the constructors below, because they read their sizes from
        // headerValues.
        loadHeader();
        phoneConfig = new PhoneConfig();
        roleNameTable = new RoleNameTable();
        imageCache = new ImageManager();
        slotTable = new SlotTable(headerValues[2]);
        entityManager = new EntityManager(headerValues[3]);
        sceneManager = new SceneManager(headerValues[1]);
        itemStore = new ItemCache(headerValues[5]);
        taskGraph = new TaskGraph();
        colorTable = new ScoreTable();
        widgetRegistry = new WidgetRegistry(this);
        midiPlayer = new MidiPlayer();
        listMenu = new ListMenu(headerValues[5]);
    }

    /**
     * Disposes the subsystems and rebuilds them with the same header sizes. phoneConfig, roleNameTable,
     * imageCache and midiPlayer are kept, and listMenu is replaced without being disposed.
     */
    public void reset()
    {
        if(taskGraph != null)
        {
            taskGraph.release();
            taskGraph = null;
        }
        if(sceneManager != null)
        {
            sceneManager.clearScene();
            sceneManager = null;
        }
        if(entityManager != null)
        {
            entityManager.dispose();
            entityManager = null;
        }
        if(slotTable != null)
        {
            slotTable.dispose();
            slotTable = null;
        }
        if(itemStore != null)
        {
            itemStore.dispose();
            itemStore = null;
        }
        if(colorTable != null)
        {
            colorTable.dispose();
            colorTable = null;
        }
        if(widgetRegistry != null)
        {
            widgetRegistry.clear();
            widgetRegistry = null;
        }
        // Drops every cached image and its cell grid and then requests a garbage collection,
        // before the replacement subsystems are allocated.
        ImageManager.releaseAll();
        slotTable = new SlotTable(headerValues[2]);
        entityManager = new EntityManager(headerValues[3]);
        sceneManager = new SceneManager(headerValues[1]);
        itemStore = new ItemCache(headerValues[5]);
        taskGraph = new TaskGraph();
        colorTable = new ScoreTable();
        widgetRegistry = new WidgetRegistry(this);
        listMenu = new ListMenu(headerValues[5]);
    }

    public Role getSelectedEntry()
    {
        // Null only while there is no entity manager; otherwise this is the entity at header index
        // 6.
        if(entityManager == null)
            return null;
        else
            return entityManager.get(headerValues[6]);
    }

    private void loadHeader()
    {
        String s = "/GM.gmp";
        // The path is absolute, so looking it up on String's class finds the root resource no
        // matter which package that class is in.
        DataInputStream datainputstream = new DataInputStream(s.getClass().getResourceAsStream(s));
        try
        {
            // Reads exactly seven big-endian ints in order; any data after them is left unread.
            for(int i = 0; i < 7; i++)
                headerValues[i] = datainputstream.readInt();

            datainputstream.close();
            datainputstream = null;
            s = null;
        }
        catch(Exception exception)
        {
            // Any read failure throws away the whole array, not just the values that were missing.
            headerValues = null;
        }
    }
}
