/*
 * Builds and paints a framed popup: an optional wrapped text heading above a list of labels, each
 * paired with a byte value, shown either as one row of cells or as stacked rows. The expected
 * order is addItem for each label, then setText, then measure (which sizes the box and places it
 * through layout), then paint. selectNext and selectPrevious move the selection with wraparound
 * and keep it inside the visible window. count comes from the constructor or clear and addItem
 * does not raise it, so it must match the number of added items before measure and paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class PopupMenu {

    /**
     * Screen file names indexed by a numeric id, with null where an id has none.
     */
    public static final String[] screenFiles = new String[]{"n.scr", null, null, null, null, "setup.scr", null, "tool.scr", null, null, "info.scr", "item.scr", null, "task.scr", null, null, null, null, null, null, "equ.scr", "buy.scr", "sell.scr", null};
    /**
     * Number of items that measure, paint and the selection methods work with.
     */
    public int count;
    public String[] lines;
    /**
     * Labels; itemValues holds the matching Byte at the same index.
     */
    public Vector items;
    public Vector itemValues;
    /**
     * Index of the highlighted item.
     */
    public int selected;
    /**
     * Index of the first visible item, moved so that selected stays in view.
     */
    public int scrollOffset;
    /**
     * Content height before it is clamped to the screen.
     */
    public int totalHeight;
    /**
     * Natural width, before the multi-column clamp and the 60-pixel minimum.
     */
    public int width;
    /**
     * Top-left corner of the content area; the frame is painted 6 pixels outside it.
     */
    public int x;
    public int y;
    /**
     * Placement code read by layout, which rewrites most values to 17 or 20.
     */
    public int anchor;
    public int minX;
    public int minY;
    public int lineSpacing;
    public int maxVisible;
    /**
     * Number of items visible at once: cells in the row when multiColumn, rows otherwise.
     */
    public int columns = 0;
    public boolean hasText = false;
    public boolean multiColumn = false;
    /**
     * Painted content height after clamping.
     */
    public int height;
    /**
     * Painted content width, never below 60 once measured.
     */
    public int innerWidth;
    /**
     * Width of one item cell: the widest label, or the heading width if that is larger.
     */
    public int contentWidth;
    public byte type = 0;
    /**
     * Label that paint drew last.
     */
    public String lastItem = null;


    public PopupMenu(int count, int selected, boolean multiColumn, int anchor) {
        this.items = new Vector(count);
        this.itemValues = new Vector(count);
        this.count = count;
        this.selected = selected;
        this.multiColumn = multiColumn;
        this.anchor = anchor;
        this.lineSpacing = PhoneConfig.fontHeight + 2;
        this.maxVisible = 0;
        this.minX = 0;
        this.minY = 0;
    }


    public void clear() {
        this.items.removeAllElements();
        this.itemValues.removeAllElements();
        this.count = 0;
        this.selected = 0;
        this.scrollOffset = 0;
        this.width = 0;
        this.totalHeight = 0;
    }


    /**
     * Places the box with a 3-pixel margin. 3 centres it on screen. 6 and 10 centre it vertically
     * at the left or right edge. 17, 20 and 24 put it at the top centre, left or right, and 33, 36
     * and 40 at the bottom. Any other value puts it at the top left. For example, halfWidth 120
     * and innerWidth 100 give x 70 for code 3. Every code except 17 and 20 is rewritten, so a
     * later call places the box by the new code: a box centred by 3 moves to y 3.
     */
    public void layout() {
        switch (this.anchor) {
            case 3:
                this.x = PhoneConfig.halfWidth - (this.innerWidth >> 1);
                this.y = PhoneConfig.halfHeight - (this.height >> 1);
                this.anchor = 17;
                break;
            case 6:
                this.x = 3;
                this.y = PhoneConfig.halfHeight - (this.height >> 1);
                this.anchor = 20;
                break;
            case 10:
                this.x = (PhoneConfig.width - 3) - this.innerWidth;
                this.y = PhoneConfig.halfHeight - (this.height >> 1);
                this.anchor = 20;
                break;
            case 17:
                this.x = PhoneConfig.halfWidth - (this.innerWidth >> 1);
                this.y = 3;
                break;
            case 20:
                this.x = 3;
                this.y = 3;
                break;
            case 24:
                this.x = (PhoneConfig.width - 3) - this.innerWidth;
                this.y = 3;
                this.anchor = 20;
                break;
            case 33:
                this.x = PhoneConfig.halfWidth - (this.innerWidth >> 1);
                this.y = (PhoneConfig.height - this.height) - 3;
                this.anchor = 17;
                break;
            case 36:
                this.x = 3;
                this.y = (PhoneConfig.height - this.height) - 3;
                this.anchor = 20;
                break;
            case 40:
                this.x = (PhoneConfig.width - 3) - this.innerWidth;
                this.y = (PhoneConfig.height - this.height) - 3;
                this.anchor = 20;
                break;
            default:
                y = 3;
                x = 3;
                this.anchor = 20;
                break;
        }
    }


    /**
     * Wraps the text with width -1 and keeps only the first line as the label. The value is boxed
     * as a Byte in the parallel vector.
     */
    public void addItem(String text, byte value) {
        String[] wrapped = TextView.wrapText(text, MainCanvas.instance.gameState, null, -1, 0, -1);
        String label = wrapped[0];
        this.items.addElement(label);
        this.itemValues.addElement(new Byte(value));
    }


    /**
     * Null or empty text removes the heading. Otherwise the wrap width is the text's width capped
     * at screen width minus 20, so on a 240-pixel screen a 300-pixel text wraps at 220.
     */
    public void setText(String text) {
        if (text == null || text.equals("")) {
            this.lines = null;
            this.hasText = false;
        } else {
            int width = PhoneConfig.smallFont.stringWidth(text);
            if (width > PhoneConfig.width - 20) {
                width = PhoneConfig.width - 20;
            }
            this.lines = TextView.wrapText(text, MainCanvas.instance.gameState, null, width, 0, -1);
            this.hasText = true;
        }
    }


    /**
     * Sizes the box and then places it through layout. addItem and setText must come first,
     * because the widths are read from items and lines.
     */
    public void measure(byte type) {
        this.type = type;
        this.width = 0;
        this.totalHeight = 0;
        this.contentWidth = 0;

        if (this.hasText) {
            // The heading takes one font row per line plus 3 pixels above and below. A single line
            // is its own width plus 20 wide; more lines use screen width minus 20.
            this.totalHeight = 3 + PhoneConfig.fontHeight * this.lines.length;
            this.totalHeight += 3;
            if (this.lines.length == 1) {
                this.width = PhoneConfig.smallFont.stringWidth(this.lines[0]) + 20;
            } else {
                this.width = PhoneConfig.width - 20;
            }
            this.contentWidth = this.width;
        }

        // In a row of cells, each cell is contentWidth plus a 3-pixel gap. When the row is wider
        // than screen width minus 6, columns becomes the number of cells that fit, at least 1. On
        // a 240-pixel screen with 50-pixel cells, 6 items need 318 pixels, so 234 / 53 gives 4
        // columns.
        if (this.multiColumn) {
            int n21 = 0;
            for (n21 = 0; n21 < this.count; ++n21) {
                final int stringWidth = PhoneConfig.smallFont.stringWidth((String) this.items.elementAt(n21));
                if (stringWidth > this.contentWidth) {
                    this.contentWidth = stringWidth;
                }
            }
            this.width = (this.contentWidth + 3) * this.count;
            this.totalHeight += PhoneConfig.fontHeight;

            if (this.width > PhoneConfig.width - 6) {
                this.innerWidth = PhoneConfig.width - 6;
                this.columns = this.innerWidth / (this.contentWidth + 3);
                if (this.columns == 0) {
                    this.columns = 1;
                }
            } else {
                this.columns = this.count;
                this.innerWidth = this.width;
            }
            this.height = this.totalHeight;
        } else {
            // Stacked rows are fontHeight plus 3 each, plus a final 3. If the total exceeds screen
            // height minus 6, height shrinks to whole rows. For example, fontHeight 13 on a
            // 160-pixel screen gives 154 / 16 = 9 rows, or 144 pixels.
            int n23 = 0;
            for (n23 = 0; n23 < this.count; ++n23) {
                final int stringWidth2 = PhoneConfig.smallFont.stringWidth((String) this.items.elementAt(n23));
                if (stringWidth2 > this.contentWidth) {
                    this.contentWidth = stringWidth2;
                }
            }
            if (this.width < this.contentWidth) {
                this.width = this.contentWidth;
            }
            this.innerWidth = this.width;
            this.totalHeight += (PhoneConfig.fontHeight + 3) * this.count;
            this.totalHeight += 3;
            if (this.totalHeight > PhoneConfig.height - 6) {
                this.height = PhoneConfig.height - 6;
                this.columns = this.height / (PhoneConfig.fontHeight + 3);
                if (this.columns == 0) {
                    this.columns = 1;
                }
                this.height = (PhoneConfig.fontHeight + 3) * this.columns;
            } else {
                this.columns = this.count;
                this.height = this.totalHeight;
            }
        }
        // Both widths are raised to 60 together, so a narrow popup also gets 60-pixel cells.
        if (this.innerWidth < 60) {
            this.innerWidth = 60;
            this.contentWidth = 60;
        }
        this.layout();
    }


    /**
     * Steps back, wrapping from 0 to count - 1. Once the selection passes the first window,
     * scrollOffset makes it the last visible item: with columns 4 and selected 5 the offset is 2,
     * showing items 2 to 5.
     */
    public void selectPrevious() {
        --this.selected;
        if (this.selected < 0) {
            this.selected = this.count - 1;
        }
        if (this.selected >= this.columns) {
            this.scrollOffset = this.selected - this.columns + 1;
        } else {
            this.scrollOffset = 0;
        }
    }


    /**
     * Steps forward and wraps to 0 after the last item; scrollOffset follows the same rule as in
     * selectPrevious.
     */
    public void selectNext() {
        ++this.selected;
        if (this.selected >= this.count) {
            this.selected = 0;
        }
        if (this.selected >= this.columns) {
            this.scrollOffset = this.selected - this.columns + 1;
        } else {
            this.scrollOffset = 0;
        }
    }


    /**
     * Returns the byte paired with the selection, or 0 when count is 0.
     */
    public int getSelectedValue() {
        if (this.count > 0) {
            return ((Byte) this.itemValues.elementAt(this.selected)).byteValue();
        }
        return 0;
    }


    public int getSelectedIndex() {
        return this.selected;
    }


    public void reset() {
        this.clear();
    }


    /**
     * Fills a background 6 pixels beyond the content on each side and draws three nested outlines.
     * It then draws corner frames 0 to 3 from ScriptVm memory entry 54, the centred heading lines,
     * and the visible items starting at scrollOffset.
     */
    public void paint(Graphics graphics) {
        graphics.setFont(PhoneConfig.smallFont);
        final int x = this.x;
        final int y = this.y;
        graphics.setClip(0, 0, PhoneConfig.width, PhoneConfig.height);
        graphics.setColor(14666361);
        graphics.fillRect(x - 6, y - 6, this.innerWidth + 12, this.height + 12);
        graphics.setColor(16644519);

        int n = y + 3;

        ImageManager.drawBox(graphics, this.x - 6, this.y - 6, this.innerWidth + 12, this.height + 12, 15918516, false);
        ImageManager.drawBox(graphics, this.x - 6 + 1, this.y - 6 + 1, this.innerWidth + 12 - 2, this.height + 12 - 2, 14067808, false);
        ImageManager.drawBox(graphics, this.x - 6 + 2, this.y - 6 + 2, this.innerWidth + 12 - 3, this.height + 12 - 3, 4592652, false);
        ImageManager.drawFrame(graphics, ScriptVm.instance.memory[54], 0, this.x - 6 + 1, this.y - 6 + 1, 0);
        ImageManager.drawFrame(graphics, ScriptVm.instance.memory[54], 1, this.x + this.innerWidth + 6, this.y - 6 + 1, Graphics.TOP | Graphics.RIGHT);
        ImageManager.drawFrame(graphics, ScriptVm.instance.memory[54], 2, this.x - 6 + 1, this.y + this.height + 6, Graphics.BOTTOM | Graphics.LEFT);
        ImageManager.drawFrame(graphics, ScriptVm.instance.memory[54], 3, this.x + this.innerWidth + 6, this.y + this.height + 6, Graphics.BOTTOM | Graphics.RIGHT);

        graphics.setClip(0, 0, PhoneConfig.width, PhoneConfig.height);
        if (this.hasText) {
            for (int i = 0; i < this.lines.length; ++i) {
                graphics.drawString(this.lines[i], x + (this.innerWidth >> 1), n, Graphics.TOP | Graphics.HCENTER);
                n += PhoneConfig.fontHeight;
            }
            n += 3;
        }
        if (this.multiColumn) {
            if (this.items.size() > 0) {
                // The shift applies to the whole difference, so the visible cells are centred:
                // innerWidth 234 with 4 cells of 53 starts 11 pixels in.
                int n3 = x + (this.innerWidth - this.columns * (this.contentWidth + 3) >> 1);

                for (int j = 0; j < this.columns; ++j) {
                    // Only the selected cell gets a highlight behind it.
                    if (this.selected == j + this.scrollOffset) {
                        graphics.setColor(3407900);
                        graphics.fillRoundRect(n3, n, this.contentWidth, PhoneConfig.fontHeight, 5, 5);
                        graphics.setColor(16644519);
                    }
                    this.lastItem = (String) this.items.elementAt(j + this.scrollOffset);
                    graphics.drawString(this.lastItem, n3 + (this.contentWidth >> 1), n, Graphics.TOP | Graphics.HCENTER);
                    n3 += this.contentWidth + 3;
                }
            }
        } else if (this.items.size() > 0) {
            int n2 = n;
            graphics.setColor(16644519);
            // Every visible row gets a rounded bar, in the highlight colour when selected and in
            // another colour otherwise.
            for (int k = 0; k < this.columns; ++k) {
                if (this.selected == k + this.scrollOffset) {
                    graphics.setColor(3407900);
                } else {
                    graphics.setColor(10378810);
                }
                graphics.fillRoundRect(x, n2, this.contentWidth, PhoneConfig.fontHeight, 5, 5);
                graphics.setColor(16644519);
                this.lastItem = (String) this.items.elementAt(k + this.scrollOffset);
                graphics.drawString(this.lastItem, x + (this.contentWidth >> 1), n2, Graphics.TOP | Graphics.HCENTER);
                n2 += PhoneConfig.fontHeight + 3;
            }
        }
    }
}
