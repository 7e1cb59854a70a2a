/*
 * Keeps a static, reference-counted cache of images, where each image is an atlas whose cells come
 * from a companion table. Constructing an instance reads the index and allocates the static
 * arrays, so one must exist before any static method is used. acquire loads image n from /images/n
 * and its cell grid from /images/nd when the count first leaves zero, and release drops both when
 * it returns to zero. getImage and getFrameRect acquire on demand. The drawing methods look up a
 * cell, shift the position by the anchor, clip to the cell and draw the whole atlas offset so that
 * only the cell shows; drawNumber builds digit strings out of such cells. save and load persist
 * the reference counts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageManager {
  /**
   * Holds the IDs read from the index resource, one per image position.
   */
  private int[] imageIds;
  public static Image[] images;
  /**
   * acquire loads an image and its grid when its count leaves zero; release drops them when the
   * count falls to zero or below.
   */
  public static int[] refCounts;
  private static CellGrid[] cellGrids;
  private static int imageCount;
  private static int[] manipulations = {0, 16384, 8192, 180, 8462, 350, 8282};
  /**
   * Screen rectangle of the last drawFrame call; drawFrameClipped does not update it.
   */
  public static Rect lastDrawRect = new Rect();
  public static Rect clipResult = new Rect();
  public static Rect clipArea = new Rect();
  public static Rect drawArea = new Rect();
  public static Rect frameRect = new Rect();
  /**
   * Holds the last cell fetched by any of the frame lookup methods.
   */
  public static Rect cell;
  /**
   * Digits for drawNumber, least significant first, plus an optional sign slot; 33 entries are
   * enough for any int.
   */
  public static int[] digits = new int[33];
  public static Rect digitRect = new Rect();
  public static Image screenBuffer = null;
  public static Image backBuffer = null;
  public static Graphics screenGraphics = null;
  public static Graphics backGraphics = null;
  public static int bufferX = 0;
  public static int bufferY = 0;
  public Image bufferImage;
  public Graphics bufferGraphics;
  public int tick = 0;
  public int step = 0;
  public int mode = 0;
  public int spanX = 3;
  public int spanY = 3;
  public int state = 0;

  /**
   * Reading the index allocates the static arrays, so a second instance replaces all cached state.
   */
  public ImageManager() {
    loadIndex();
  }

  public static void drawFrameClipped(Graphics g1, int idx, int frame, int x, int y, int w, int h, int flag) {
    drawFrameClipped(g1, idx, frame, x, y, w, h, 0, 0, flag);
  }

  /**
   * Anchors the frame at (x + ox, y + oy) the same way drawFrame does, but draws only where it
   * overlaps the w by h box at (x, y); if they do not overlap, nothing is drawn.
   */
  public static void drawFrameClipped(Graphics g1, int idx, int frame, int x, int y, int w, int h, int ox, int oy, int flag) {
    Image img = getImage(idx);
    if (img == null) { return; }
    CellGrid tile = cellGrids[idx];
    cell = tile.getCell(frame);
    if (cell == null) {
      frameRect.x = 0;
      frameRect.y = 0;
      frameRect.width = img.getWidth();
      frameRect.height = img.getHeight();
    } else {
      frameRect.x = cell.x;
      frameRect.y = cell.y;
      frameRect.width = cell.width;
      frameRect.height = cell.height;
    }
    // anchor 0 defaults to TOP | LEFT
    if (flag == 0) {
        flag = Graphics.TOP | Graphics.LEFT;
    }
    // Checks the vertical anchor bits. VCENTER (2) lifts the frame by half its height, and BOTTOM
    // (32) or BASELINE (64) by its full height. For example, a frame 20 high anchored BOTTOM at y
    // 100 starts at y 80.
    switch (flag & 0x72) { 
      case 2:
          oy -= frameRect.height >> 1;
          break;
      case 32:
      case 64:
          oy -= frameRect.height;
          break;
    }
    // Checks the horizontal anchor bits. HCENTER (1) shifts the frame left by half its width,
    // RIGHT (8) by its full width, and LEFT leaves it unchanged.
    switch (flag & 13) { 
      case 1:
          ox -= frameRect.width >> 1;
          break;
      case 8:
          ox -= frameRect.width;
          break;
    }
    clipArea.x = x;
    clipArea.y = y;
    clipArea.width = w;
    clipArea.height = h;
    drawArea.x = x + ox;
    drawArea.y = y + oy;
    drawArea.width = frameRect.width;
    drawArea.height = frameRect.height;
    if (Rect.intersect(clipArea, drawArea, clipResult)) {
      // The atlas shift is the same as in drawFrame, but the clip is the overlap, so any part of
      // the frame outside the box stays hidden.
      int tx = x + ox - frameRect.x;
      int ty = y + oy - frameRect.y;
      g1.setClip(clipResult.x, clipResult.y, clipResult.width, clipResult.height);
      drawImage(g1, img, tx, ty, 0);
    }
  }

  /**
   * Draws cell s1 of image m1 anchored at (x1, y1) using the anchor flags z1. The clip is left set
   * to the frame, so later drawing must set its own clip.
   */
  public static void drawFrame(Graphics g1, int m1, int s1, int x1, int y1, int z1) {
    Image img = getImage(m1);
    if (img == null) {
        return;
    } else {
        CellGrid tile = cellGrids[m1];
        cell = tile.getCell(s1);
        if (cell == null) {
          frameRect.x = 0;
          frameRect.y = 0;
          frameRect.width = img.getWidth();
          frameRect.height = img.getHeight();
        } else {
          frameRect.x = cell.x;
          frameRect.y = cell.y;
          frameRect.width = cell.width;
          frameRect.height = cell.height;
        }
        // anchor 0 defaults to TOP | LEFT
        if (z1 == 0) {
            z1 = Graphics.TOP | Graphics.LEFT;
        }
        switch (z1 & 0x72) { 
          case 2:
              y1 -= frameRect.height >> 1;
              break;
          case 32:
          case 64:
              y1 -= frameRect.height;
              break;
        }
        switch (z1 & 13) { 
          case 1:
              x1 -= frameRect.width >> 1;
              break;
          case 8:
              x1 -= frameRect.width;
              break;
        }
        // Offsets the whole atlas so the cell's corner lands on the anchored point. For example, a
        // cell at (32, 0) drawn at (10, 10) puts the atlas at (-22, 10), and the clip shows only
        // the cell.
        int xx = x1 - frameRect.x;
        int yy = y1 - frameRect.y;
        g1.setClip(x1, y1, frameRect.width, frameRect.height);
        drawImage(g1, img, xx, yy, 0);
        lastDrawRect.x = x1;
        lastDrawRect.y = y1;
        lastDrawRect.width = frameRect.width;
        lastDrawRect.height = frameRect.height;
        return;
    }
  }

  public static void drawImage(Graphics g1, Image m1, int x1, int y1, int z1) {
    g1.drawImage(m1, x1, y1, z1);
  }

  /**
   * Fills rect with the cell's position inside the atlas, or with the whole image when the frame
   * has no cell. m1 must be a valid index, and loading an absent image here adds a reference.
   */
  public static void getFrameRect(int m1, int s1, Rect rect) {
    if (images[m1] == null) {
      acquire(m1);
    }
    CellGrid tile = cellGrids[m1];
    cell = tile.getCell(s1);
    if (cell == null) {
      rect.x = 0;
      rect.y = 0;
      rect.width = images[m1].getWidth();
      rect.height = images[m1].getHeight();
    } else {
      rect.x = cell.x;
      rect.y = cell.y;
      rect.width = cell.width;
      rect.height = cell.height;
    }
  }

  public static Image getImage(int m1) {
    if (isInvalid(m1)) {
      return null;
    } else {
      if (images[m1] == null) {
          acquire(m1);
      }
      return images[m1];
    }
  }

  /**
   * Loads only on the step from zero to one; every later call just adds to the count. An index out
   * of range returns false and changes nothing.
   */
  public static boolean acquire(int m1) {
    if (isInvalid(m1)) {
        return false;
    } else {
        if (refCounts[m1] == 0) {
            images[m1] = loadImage(m1);
        }
        refCounts[m1]++;
        return true;
    } 
  }

  public static boolean release(int m1) {
    if (isInvalid(m1)) {
        return false;
    } else {
        // A release with no matching acquire resets the count to zero and clears the slot, so
        // counts never stay negative.
        if (--refCounts[m1] <= 0) {
            images[m1] = null;
            refCounts[m1] = 0;
            if (cellGrids[m1] != null) {
                cellGrids[m1].clear();
            }
            cellGrids[m1] = null;
        }
        return true;
    } 
  }

  /**
   * Empties every slot whatever its count, so the next getImage reloads that image from resources.
   */
  public static void releaseAll() {
    for (int i1 = 0; i1 < imageCount; i1++) {
        if (refCounts[i1] > 0 && cellGrids[i1] != null) {
            cellGrids[i1].clear();
        }
        refCounts[i1] = 0;
        images[i1] = null;
        cellGrids[i1] = null;
    }
    System.gc();
  }

  public static boolean isInvalid(int i1) {

    if (i1 < 0 || i1 >= imageCount) {
        return true;
    } else {
        return false;
    }

  }

  private static Image loadImage(int i1) {
    Image img = null;
    // If the cell table resource cannot be opened, the image is not loaded at all and null is
    // returned.
    String fd = new StringBuffer().append("/images/").append(i1).toString();
    String fn = new StringBuffer().append("/images/").append(i1).append("d").toString();
    DataInputStream in = ResourceLoader.openResource(fn);
    if (in == null) {
        return null;
    }
    try {
        img = Image.createImage(fd);
        // Table format is a short cell count, then for each cell four shorts passed to setCell and
        // two shorts passed to setSprite.
        short ccount = in.readShort();
        cellGrids[i1] = new CellGrid(ccount);
        int j1 = -1;
        while (++j1 < ccount) {
            cellGrids[i1].setCell(j1, in.readShort(), in.readShort(), in.readShort(), in.readShort());
            cellGrids[i1].setSprite(j1, in.readShort(), in.readShort());
        }
        ResourceLoader.closeQuietly(in);
    } catch (Exception e5) { }
    return img;
  }

  /**
   * Index format is a short count followed by that many short IDs; if reading fails, the arrays
   * are left as they were.
   */
  private void loadIndex() {
    DataInputStream in = ResourceLoader.openResource("/images/images");
    try {
        imageCount = in.readShort();
        imageIds = new int[imageCount];
        images = new Image[imageCount];
        refCounts = new int[imageCount];
        cellGrids = new CellGrid[imageCount];
        int i = -1;
        while (++i < imageCount) {
            imageIds[i] = in.readShort();
        }
        ResourceLoader.closeQuietly(in);
        return;
    } catch (Exception e6) {
        in = null;
    }
  }

  // frame 10 or 11 holds the sign glyph for non-negative or negative values
  public static final void drawNumber(Graphics g1, int m1, int value, int x1, int y1, boolean flag, int i1, boolean flag1, boolean flag2, int z1) {
    boolean negative = value < 0;
    int j1 = 0;
    if (negative) {
      value = -value;
    }
    // Splits the value's magnitude into digits, least significant first. For example, 305 becomes
    // 5, 0, 3, with j1 ending at 2.
    for (int radix = 10; value >= radix; value /= radix) {
        digits[j1++] = value % 10;
    }
    digits[j1] = value;
    if (flag2) {
        if (negative) {
          digits[++j1] = 11;
        } else {
          digits[++j1] = 10;
        }
    }
    // From here j1 counts every slot including the sign, while l1 counts the digits only.
    j1++;
    // Uses the width of frame 0 as the fixed advance for every glyph.
    getFrameRect(m1, 0, digitRect);
    int l1 = j1;
    int i2 = 0;
    int j2;
    if (flag2) {
        l1--;
    }
    // With flag set, the number is drawn left to right from x1 with the sign first. Otherwise it
    // is drawn right to left from x1, least significant digit first and sign last.
    if (flag2 && flag) {
      drawFrame(g1, m1, digits[j1 - 1], x1, y1, z1);
      x1 += digitRect.width;
    }
    // Padding is the requested width minus the digits and the sign slot.
    if (i1 > j1) {
        i2 = i1 - j1;
    }
    // Zero padding is drawn only when flag1 is set. For example, with width 5 and 305 plus a sign,
    // j1 is 4, so one zero is added. In right-to-left mode, blank padding still moves x1.
    if (i2 > 0 && flag && flag1) {
        for (j2 = 0; j2 < i2; j2++) {
            drawFrame(g1, m1, 0, x1, y1, z1);
            x1 += digitRect.width;
        }
    }
    if (!flag) {
        for (j2 = 0; j2 < l1; j2++) {
            drawFrame(g1, m1, digits[j2], x1, y1, z1);
            x1 -= digitRect.width;
        }
    } else {
        for (j2 = l1 - 1; j2 >= 0; j2--) {
            drawFrame(g1, m1, digits[j2], x1, y1, z1);
            x1 += digitRect.width;
        }
    }
    if (i2 > 0 && !flag) {
        for (j2 = 0; j2 < i2; j2++) {
            if (flag1) {
                drawFrame(g1, m1, 0, x1, y1, z1);
            }
            x1 -= digitRect.width;
        }
    }
    if (flag2 && !flag) {
        drawFrame(g1, m1, digits[j1 - 1], x1, y1, z1);
    }
  }

  /**
   * The outline is drawn one pixel smaller, so it covers exactly w by h pixels. The clip is left
   * at the box.
   */
  public static final void drawBox(Graphics g, int x, int y, int w, int h, int color, boolean fill) {
    g.setClip(x, y, w, h);
    g.setColor(color);
    if (fill) {
        g.fillRect(x, y, w, h);
    } else {
        g.drawRect(x, y, w - 1, h - 1);
    }
  }

  /**
   * Draws an arc when either angle is non-zero, a rounded rectangle when either arc size is
   * non-zero, and a plain rectangle otherwise. The clip is first reset to the full screen.
   */
  public static final void drawShape(Graphics g, int x, int y, int w, int h, int color, boolean fill, int sa, int ea1, int aw, int ah) {
    g.setClip(0, 0, PhoneConfig.width, PhoneConfig.height);
    g.setColor(color);
    if (sa == 0 && ea1 == 0) {
        if (aw == 0 && ah == 0) {
            if (fill) {
                g.fillRect(x, y, w, h);
            } else {
                g.drawRect(x, y, w, h);
            }
        } else {
            if (fill) {
                g.fillRoundRect(x, y, w, h, aw, ah);
            } else {
                g.drawRoundRect(x, y, w, h, aw, ah);
            }
        }
    } else {
        if (fill) {
            g.fillArc(x, y, w, h, sa, ea1);
        } else {
            g.drawArc(x, y, w, h, sa, ea1);
        }
    }
  }
  
  /**
   * Stores the mode and the two spans, and restarts step and tick at zero.
   */
  public void init(byte b1, int l1, int i2) {
    mode = b1;
    step = 0;
    tick = 0;
    spanX = l1;
    spanY = i2;
  }

  /**
   * Creates the Graphics from bufferImage on first use and keeps it; returns null until
   * bufferImage is set.
   */
  public Graphics getBufferGraphics() {
    if (bufferGraphics == null && bufferImage != null) { bufferGraphics = bufferImage.getGraphics(); }
    return bufferGraphics;
  }

  /**
   * Writes the image count and then each reference count as ints, in the layout load reads.
   */
  public void save(DataOutputStream out) throws IOException {
    out.writeInt(imageCount); 
    for (int i1 = 0; i1 < imageCount; ++i1) {
        out.writeInt(refCounts[i1]);
    }
  }

  /**
   * Restores the counts of the first min(saved, current) images. Each newly referenced image is
   * loaded once through acquire before its count is overwritten. Slots saved as zero are left
   * untouched, and extra saved counts are read and discarded.
   */
  public void load(DataInputStream in) throws IOException {
    int ccount = in.readInt();
    int n1 = ccount;
    int refs;
    if (n1 > imageCount) { n1 = imageCount; }
    for (int i1 = 0; i1 < n1; ++i1) {
        if ((refs = in.readInt()) == 0) 
            continue;
        if (refCounts[i1] == 0) acquire(i1);
        refCounts[i1] = refs;
    }
    for (int i1 = n1; i1 < ccount; ++i1) {
        in.readInt();
    }
  }
}
