/*
 * Keeps named TextView widgets in a Hashtable, all built against one GameCore. getOrCreate and
 * getOrCreateAligned reuse a widget by name or build and store a new one, while createDetached
 * builds one without storing it. draw and update advance a page when asked, paint, and return 1 at
 * a page end, -1 when the text is at its end after an advance, or 0 otherwise. remove and clear
 * release widgets as they drop them; removeAll only drops them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class WidgetRegistry {
    public Hashtable widgets;
    public GameCore context;
    /**
     * Colour that update paints with; draw uses a fixed colour instead.
     */
    public int defaultColor = 0;


    public WidgetRegistry(GameCore context) {
        this.context = context;
        this.widgets = new Hashtable();
    }


    /**
     * For an existing name, only width, height, maxChars and position change, and updatePosition
     * runs only when x or y differ. charWidth, lineSpacing and the clip values are used only when
     * the widget is first built.
     */
    public TextView getOrCreate(String name, int x, int y, int width, int height, int maxChars, int charWidth, int lineSpacing, int curPos, int clipX, int clipY, int clipWidth, int clipHeight) {
        TextView view = null;
        if (this.widgets.containsKey(name)) {
            view = (TextView) this.widgets.get(name);
            view.width = width;
            view.height = height;
            view.maxChars = maxChars;
            if (view.x != x || view.y != y) {
                view.x = x;
                view.y = y;
                view.updatePosition();
            }
        } else {
            view = new TextView(this.context, name, x, y, width, height, maxChars, charWidth, lineSpacing, 0, -1, 0, -2, false, clipX, clipY, clipWidth, clipHeight);
            this.widgets.put(name, view);
        }
        return view;
    }


    /**
     * The widget is not stored, so remove and clear never release it.
     */
    public TextView createDetached(String name, int x, int y, int width, int height, int maxChars, int charWidth, int lineSpacing, int param0, int clipX, int clipY, int clipWidth, int clipHeight) {
        return new TextView(this.context, name, x, y, width, height, maxChars, charWidth, lineSpacing, 0, -1, 0, -2, false, clipX, clipY, clipWidth, clipHeight);
    }


    /**
     * An existing widget is returned unchanged. Height is linesPerPage rows plus padding on both
     * sides; rows are fontHeight tall when lineSpacing is -1, else lineSpacing. For example, 3 lines
     * of height 12 with padding 4 give 44.
     */
    public TextView getOrCreateAligned(String name, int x, int y, int width, int height, int maxChars, int charWidth, int lineSpacing, int param0, int borderIcon, int padding, int backColor, boolean useOutline, int align, int param5) {
        if (this.widgets.containsKey(name))
            return (TextView) this.widgets.get(name);

        TextView view = new TextView(this.context, name, x, y, width, height, maxChars, charWidth, lineSpacing, align, borderIcon, padding, backColor, useOutline, 0, 0, 0, 0);

        if (lineSpacing == -1) {
            view.height = view.linesPerPage * PhoneConfig.fontHeight + (padding << 1);
        } else {
            view.height = view.linesPerPage * view.lineSpacing + (padding << 1);
        }

        // Vertical bit 2 lifts the box by half the text height plus padding, and 32 or 64 lift it
        // by all of it: 3 lines of 12 with padding 4 lift it by 20 or 40. Each switch compares the
        // masked value exactly, so a mix such as 34 matches no case.
        if (align != 0) {
            switch (align & 0x72) {
                case 2:
                    view.y -= (PhoneConfig.fontHeight * view.linesPerPage + padding) >> 1;
                    break;
                case 32:
                case 64:
                    view.y -= PhoneConfig.fontHeight * view.linesPerPage + padding;
                    break;
            }
            // 1 centres the box on x by its width. 8 right-aligns the widest line so that it ends
            // padding pixels before x + width.
            switch (align & 0xD) {
                case 1:
                    view.x = x - (view.width >> 1);
                    break;
                case 8:
                    int right = 0;
                    for (int t = 0; t < view.lines.length; t++) {
                        int len = view.lineWidth(t);
                        if (len > right) {
                            right = len;
                        }
                    }
                    view.x = (x + width) - right - padding;
                    break;
            }
        }
        // textY is set after alignment, so the text starts padding pixels below the final y.
        view.textY = view.y + padding;
        this.widgets.put(name, view);
        return view;
    }


    /**
     * Pages and paints the given box in a fixed colour; a null box returns 0.
     */
    public int draw(Graphics g, TextView textBox, int advance) {
        if (textBox != null) {
            if (advance != 0) {
                textBox.advancePage();
            }
            textBox.paint(g, 16644519);
            int res = textBox.pageEnd ? 1 : 0;
            if (textBox.atEnd && advance != 0) {
                res = -1;
            }
            return res;
        }
        return 0;
    }


    /**
     * Works like draw, but on a stored widget, painted into the image cache's buffer with
     * defaultColor. Unknown names return 0.
     */
    public int update(String name, int advance) {
        TextView textBox = (TextView) this.widgets.get(name);
        if (textBox != null) {
            if (advance != 0) {
                textBox.advancePage();
            }
            textBox.paint(this.context.imageCache.bufferGraphics, this.defaultColor);
            int res = textBox.pageEnd ? 1 : 0;
            if (textBox.atEnd && advance != 0) {
                res = -1;
            }
            return res;
        }
        return 0;
    }


    /**
     * Releases the widget before removing it; an unknown name does nothing.
     */
    public void remove(String name) {
        TextView textBox = (TextView) this.widgets.get(name);
        if (textBox != null) {
            textBox.release();
            textBox = null;
            this.widgets.remove(name);
        }
    }


    public void clear() {
        Enumeration iter = this.widgets.elements();
        while (iter.hasMoreElements()) {
            TextView textBox = (TextView) iter.nextElement();
            textBox.release();
            textBox = null;
        }
        this.widgets.clear();
    }


    /**
     * Drops every entry without calling release.
     */
    public void removeAll() {
        Enumeration iter = this.widgets.keys();
        while (iter.hasMoreElements()) {
            String key = (String) iter.nextElement();
            this.widgets.remove(key);
        }
    }
}
