/*
 * Shows a paged list of item IDs, each owning a count from 0 to 99, with a cursor and a text panel
 * describing the highlighted item. filterItems chooses which IDs appear, and setBounds computes
 * the layout from the screen and panel sizes and resets the cursor. handleInput and paint both
 * depend on that layout. Moving the cursor rebuilds the description panel through selectItem. The
 * layout widths are static fields shared by all instances.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ListMenu
{
    /**
     * The constructor shrinks these widths for screens 176 pixels wide or less, and the change
     * stays in effect for every later instance.
     */
    public static int menuWidth = 160;
    public static int itemNameWidth = 88;
    public static int nameTextOffset = itemNameWidth >> 1;
    public static int itemValueWidth = 50;
    public static int valueTextOffset = itemValueWidth >> 1;

    /**
     * addValue clamps each count to 0..99; load writes saved counts as they are.
     */
    public int[] values;
    public int count;
    /**
     * IDs shown in the list, with a -1 terminator at index visibleCount; the extra slot holds the
     * terminator when every ID is visible.
     */
    public int[] visibleIds;
    public int visibleCount;
    /**
     * Grows each time addValue adds a non-zero amount to an entry that is at zero or below.
     */
    public int activeCount;
    public int menuX;
    public int menuY;
    public int menuHeight;
    public int rowsPerPage;
    public int rowHeight;
    public int rowInnerHeight;
    /**
     * The highlighted ID is visibleIds[pageOffset + cursorRow]; cursorRow stays within
     * 0..rowsPerPage-1.
     */
    public int cursorRow;
    public int pageOffset;
    public int panelTop;
    public int panelHeight;
    public GoodsItem selectedItem;
    public TextView detailPanel;
    /**
     * Chooses the value column: 15 shows the owned count, 13 shows item attribute 4, and any other
     * value shows attribute 12.
     */
    public int displayMode = 0;

    public ListMenu(int i)
    {
        if(PhoneConfig.width <= 176)
        {
            menuWidth = 128;
            itemNameWidth = 76;
            nameTextOffset = itemNameWidth >> 1;
            itemValueWidth = 32;
            valueTextOffset = itemValueWidth >> 1;
        }
        count = i;
        values = new int[i];
        visibleIds = new int[i + 1];
        activeCount = 0;
        // Seeds IDs 63, 64 and 65 with 1, 2 and 3, so the size passed in must be at least 66.
        addValue(63, 1);
        addValue(64, 2);
        addValue(65, 3);
    }

    public void setBounds(int top, int height)
    {
        panelTop = top;
        panelHeight = height;
        // Shift binds looser than minus, so this is (width - menuWidth) / 2, which centres the
        // menu horizontally.
        menuX = PhoneConfig.width - menuWidth >> 1;
        rowHeight = PhoneConfig.fontHeight + 8;
        rowInnerHeight = rowHeight - 2;
        menuHeight = PhoneConfig.height - height - 20;
        // 20 pixels are kept for padding and there is at least one row, then the height snaps to
        // whole rows. For a screen height of 320, panel height of 100 and font height 16: rows
        // are 24 high, 7 fit, the menu is 188 high and menuY is 16.
        rowsPerPage = (menuHeight - 20) / rowHeight;
        if(rowsPerPage <= 0)
            rowsPerPage = 1;
        menuHeight = rowsPerPage * rowHeight + 20;
        // With the same precedence, this centres the menu vertically in the space left above the
        // panel.
        menuY = PhoneConfig.height - height - menuHeight >> 1;
        cursorRow = 0;
        pageOffset = 0;
        // The cursor returns to the top and the first visible item's details are shown, or none if
        // the list is empty.
        if(visibleCount > 0)
            selectItem(visibleIds[0]);
        else
            detailPanel = null;
    }

    public void save(DataOutputStream out_)
        throws IOException
    {
        // Writes the size and then every count; load reads that saved size back, so it must not
        // exceed the current list size.
        int i = count;
        out_.writeInt(i);
        for(int j = 0; j < i; j++)
            out_.writeInt(values[j]);

    }

    public void load(DataInputStream in_)
        throws IOException
    {
        int i = in_.readInt();
        for(int j = 0; j < i; j++)
            values[j] = in_.readInt();

    }

    public int getCurrentId()
    {
        // On an empty filtered list this returns the -1 terminator.
        return visibleIds[cursorRow + pageOffset];
    }

    public void selectItem(int id)
    {
        // Builds a detached text view of the item's description that sits 10 pixels inside the
        // panel; an ID with no item clears the panel.
        selectedItem = MainCanvas.instance.gameState.itemStore.getOrAcquire(id, false);
        if(selectedItem == null)
        {
            detailPanel = null;
            return;
        } else
        {
            detailPanel = MainCanvas.instance.gameState.widgetRegistry.createDetached(selectedItem.description, 10, panelTop + 10, PhoneConfig.width - 20, -1, -1, -1, -1, 0, 0, panelTop + 10, PhoneConfig.width, panelHeight - 20);
            return;
        }
    }

    public int addValue(int index, int amount)
    {
        // Results are clamped to 0..99: adding 5 to 97 stores 99, and adding -5 to 3 stores 0.
        if(amount != 0 && values[index] <= 0)
            activeCount++;
        values[index] += amount;
        if(values[index] > 99)
            values[index] = 99;
        if(values[index] < 0)
            values[index] = 0;
        return values[index];
    }

    /**
     * Appends IDs i through j inclusive, skipping zero counts when flag is set. flag1 starts a
     * fresh list and resets the cursor, while false appends to the current list. Negative bounds
     * add nothing but still rewrite the terminator.
     */
    public void filterItems(boolean flag, int i, int j, boolean flag1)
    {
        if(flag1)
            visibleCount = 0;
        if(i >= 0 && j >= 0)
            for(int k = i; k <= j; k++)
                if(!flag || values[k] > 0)
                    visibleIds[visibleCount++] = k;

        visibleIds[visibleCount] = -1;
        if(flag1)
        {
            cursorRow = 0;
            pageOffset = 0;
            if(visibleCount > 0)
                selectItem(visibleIds[0]);
            else
                detailPanel = null;
        }
    }

    /**
     * True only if each listed ID has at least its paired minimum, with the arrays matched by
     * position. minValues must be at least as long as indices, and an empty indices array gives
     * true.
     */
    public boolean meetsRequirements(int indices[], int minValues[])
    {
        int length = indices.length;
        boolean result = true;
        for(int j = 0; j < length; j++)
            if(values[indices[j]] < minValues[j])
            {
                result = false;
                break;
            }

        return result;
    }

    /**
     * Key group 0 moves the cursor up and group 1 moves it down; each move reselects the item
     * under the cursor.
     */
    public void handleInput()
    {
        if(visibleCount == 0)
            return;
        if(PhoneConfig.consumeKeyGroup(0, true))
        {
            // At the very top nothing happens. Moving above the first row scrolls back one entry
            // and keeps the cursor on row 0.
            if(cursorRow == 0 && pageOffset == 0)
                return;
            cursorRow--;
            if(cursorRow < 0 && pageOffset > 0)
            {
                pageOffset--;
                cursorRow = 0;
            }
            selectItem(visibleIds[cursorRow + pageOffset]);
        } else
        if(PhoneConfig.consumeKeyGroup(1, true))
        {
            // On the last visible item nothing happens. Moving past the bottom row scrolls forward
            // one entry and keeps the cursor on the last row.
            if(cursorRow + pageOffset + 1 == visibleCount)
                return;
            cursorRow++;
            if(cursorRow >= rowsPerPage)
            {
                pageOffset++;
                cursorRow = rowsPerPage - 1;
            }
            selectItem(visibleIds[cursorRow + pageOffset]);
        }
    }

    public void paint(Graphics g)
    {
        g.setFont(PhoneConfig.smallFont);
        // list back
        ImageManager.drawBox(g, menuX, menuY, menuWidth, menuHeight, 14666361, true);
        ImageManager.drawBox(g, menuX, menuY, menuWidth, menuHeight, 15918516, false);
        ImageManager.drawBox(g, menuX + 1, menuY + 1, menuWidth - 2, menuHeight - 2, 14067808, false);
        ImageManager.drawBox(g, menuX + 2, menuY + 2, menuWidth - 4, menuHeight - 4, 4592652, false);
        // Draws frames 0 to 3 of the image whose index is in script memory slot 54, anchored to
        // the four inner corners.
        ImageManager.drawFrame(g, ScriptVm.instance.memory[54], 0, menuX + 1, menuY + 1, 0);
        ImageManager.drawFrame(g, ScriptVm.instance.memory[54], 1, menuX + menuWidth - 1, menuY + 1, Graphics.TOP | Graphics.RIGHT);
        ImageManager.drawFrame(g, ScriptVm.instance.memory[54], 2, menuX + 1, menuY + menuHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        ImageManager.drawFrame(g, ScriptVm.instance.memory[54], 3, menuX + menuWidth - 1, menuY + menuHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        g.setClip(menuX, menuY, menuWidth, menuHeight);
        int i = menuX + 10;
        int j = menuY + 10;
        // Every page row draws its two rounded cells even when it is empty; rows past the list, or
        // at the -1 terminator, get no text.
        for(int i1 = 0; i1 < rowsPerPage; i1++)
        {
            int j1 = pageOffset + i1;
            if(i1 == cursorRow)
                g.setColor(3407900);
            else
                g.setColor(10378810);
            g.fillRoundRect(i, j, itemNameWidth, rowInnerHeight, 5, 5);
            g.fillRoundRect(i + itemNameWidth + 2, j, itemValueWidth, rowInnerHeight, 5, 5);
            if(pageOffset + i1 >= visibleCount || visibleIds[j1] == -1)
            {
                j += rowHeight;
                continue;
            }
            g.setColor(16644519);
            // Looks up each row's item to get its name and the value shown in the second cell.
            selectedItem = MainCanvas.instance.gameState.itemStore.getOrAcquire(visibleIds[j1], false);
            g.drawString(selectedItem.name, i + nameTextOffset, j + 2, Graphics.TOP | Graphics.HCENTER);
            switch(displayMode)
            {
            case 15:
                g.drawString(new StringBuffer().append("").append(values[visibleIds[j1]]).toString(), i + itemNameWidth + 2 + valueTextOffset, j + 2, Graphics.TOP | Graphics.HCENTER);
                break;

            case 13:
                g.drawString(new StringBuffer().append("").append(selectedItem.getAttribute((byte)4)).toString(), i + itemNameWidth + 2 + valueTextOffset, j + 2, Graphics.TOP | Graphics.HCENTER);
                break;

            default:
                g.drawString(new StringBuffer().append("").append(selectedItem.getAttribute((byte)12)).toString(), i + itemNameWidth + 2 + valueTextOffset, j + 2, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            j += rowHeight;
        }

        // The panel background and the description are painted after the list.
        BattleScreen.drawPanel(g, panelTop, panelHeight);
        if(detailPanel != null)
            detailPanel.paint(g, 0);
    }

}
