/*
 * Lays out and paints a paged text box whose text appears typewriter-style. The constructor runs
 * wrapText, which expands {C}, {D}, {T}, {R}, {I} and {M} markup, breaks lines at '|' or when a
 * character would overflow the width, and records color-change markers; it then sizes the box and
 * derives linesPerPage. Each paint draws a tiled frame when borderIcon >= 0, then the current
 * page, revealing maxChars more characters per call unless maxChars is -1, and sets pageEnd and
 * atEnd. advancePage then moves to the next page, carrying the last color and marker position
 * over.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TextView {
	public GameCore owner = null;

	/**
	 * Wrapped lines with markup removed; wrapText always returns at least one entry, so lines[0]
	 * exists.
	 */
	public String[] lines;

	/**
	 * Set by paint once the current page is fully revealed; advancePage acts only while it is
	 * true.
	 */
	public boolean pageEnd;

	/**
	 * Characters of the current page revealed so far; each paint redraws up to this count before
	 * adding more.
	 */
	public int charsShown;

	/**
	 * Characters added per paint call; -1 reveals the whole page at once.
	 */
	public int maxChars;

	public int width;
	public int height;

	/**
	 * Pixels from one line's top to the next; -1 uses PhoneConfig.fontHeight.
	 */
	public int lineSpacing;

	public int lineCount;

	/**
	 * Index of the page's first line; advancePage adds linesPerPage to it.
	 */
	public int firstLine;

	public boolean useOutline;

	public int linesPerPage;

	/**
	 * Markers passed during the last paint, counted from nextMarker, so that advancePage can skip
	 * them.
	 */
	public int markCount;

	/**
	 * Characters on earlier pages, summed by advancePage and compared with totalChars to detect
	 * the end.
	 */
	public int scrolledChars;

	/**
	 * Frame image index; a negative value draws no frame and no background.
	 */
	public int borderIcon;

	/**
	 * Inset on each side, used when wrapping, when aligning text left or right, and when laying
	 * out frame tiles.
	 */
	public int padding;

	/**
	 * Clip rectangle for the text; when all four values are zero it becomes the whole screen.
	 */
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;

	/**
	 * Anchor-adjusted origin from updatePosition; paint starts its first line at textY.
	 */
	public int textX;
	public int textY;

	/**
	 * First color marker not yet consumed on the current page, or null when none remain.
	 */
	public Bounds nextMarker;

	public boolean atEnd;

	/**
	 * Color markers in text order. Each Bounds holds minX = line, minY = column within that line,
	 * maxX = RGB color and maxY = its own index in this vector.
	 */
	public Vector markers;

	/**
	 * Color the page starts in; it stays -1 until the first paint sets it to the caller's default.
	 */
	public int textColor;

	/**
	 * Last color applied by paint, copied to textColor on a page change so that the color carries
	 * over.
	 */
	public int lastColor;

	/**
	 * Count of visible characters over all lines, taken from wrapText's totalLength.
	 */
	public int totalChars;

	/**
	 * Graphics anchor bits: VCENTER, BOTTOM or BASELINE move the text up, and HCENTER, LEFT or
	 * RIGHT place each line.
	 */
	public int align;

	/**
	 * Fixed advance per character in pixels; -1 uses the small font's own widths.
	 */
	public int charWidth;

	public int x;
	public int y;

	public int backColor;

	/**
	 * Stays -1 until the first framed paint computes the tile layout; later size changes are not
	 * measured again unless it is reset to -1.
	 */
	public int tilesX = -1;
	public int tileWidth = 0;
	public int tilesY = 0;
	public int tileHeight = 0;
	/**
	 * Zero or negative shifts applied to the last tile, so that the final edge tile ends exactly
	 * at the usable edge.
	 */
	public int extraX = 0;
	public int extraY = 0;

	/**
	 * Scratch rectangle filled by ImageManager.getFrameRect.
	 */
	public Rect tileSize = new Rect();

	/**
	 * Visible character count from the most recent wrapText call. All instances share it, so the
	 * constructor reads it right after its own call.
	 */
	public static int totalLength = 0;

	public TextView(GameCore owner, String text, int x, int y, int width,
			int height, int maxChars, int charWidth, int lineSpacing, int align,
			int borderIcon, int padding, int backColor, boolean useOutline,
			int clipX, int clipY, int clipWidth, int clipHeight) {
		this.owner = owner;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.maxChars = maxChars;
		this.charWidth = charWidth;
		this.lineSpacing = lineSpacing;
		this.align = align;

		this.clipX = clipX;
		this.clipY = clipY;
		this.clipWidth = clipWidth;
		this.clipHeight = clipHeight;

		// An all-zero clip means none was given; the origin stays at 0,0 and the size becomes the
		// screen.
		if (clipX == 0 && clipY == 0 && clipWidth == 0 && clipHeight == 0) {
			this.clipWidth = PhoneConfig.width;
			this.clipHeight = PhoneConfig.height;
		}

		this.useOutline = useOutline;

		// A non-negative backColor is a palette index resolved through the color table. Negative
		// values are kept as they are, and paint fills only when the result is >= 0.
		if (backColor >= 0)
			this.backColor = ScriptVm.instance.context.colorTable
					.getValue(backColor);
		else {
			this.backColor = backColor;
		}

		this.padding = padding;
		this.borderIcon = borderIcon;

		this.pageEnd = false;
		this.atEnd = false;
		this.charsShown = 0;
		this.textColor = -1;

		this.markers = new Vector();
		// Must run before totalChars is read, because wrapText leaves its character count in the
		// static totalLength.
		this.lines = wrapText(text, owner, this.markers, this.width, padding,
				charWidth);

		this.totalChars = totalLength;

		this.lineCount = this.lines.length;

		this.nextMarker = markerAt(0);

		// Width -1 fits the box to the first line plus padding on each side and centers it on the
		// given x; every line then goes on one page.
		if (width == -1) {
			if (charWidth == -1)
				this.width = PhoneConfig.smallFont.stringWidth(this.lines[0]);
			else
				this.width = charWidth * this.lines[0].length();

			this.width += padding << 1;

			if (this.height < PhoneConfig.fontHeight) {
				this.height = PhoneConfig.fontHeight;
			}

			// Example: x 120 and width 60 put the box's left edge at 90.
			this.x = (x - (this.width >> 1));

			this.linesPerPage = this.lines.length;
			this.lineCount = this.lines.length;

			if (lineSpacing == -1)
				this.height = (this.linesPerPage * PhoneConfig.fontHeight);
			else
				this.height = (this.linesPerPage * lineSpacing);
		} else if (height == -1) {
			// Height -1 grows the box so that every line fits on a single page.
			if (lineSpacing == -1)
				this.height = (this.lineCount * PhoneConfig.fontHeight);
			else
				this.height = (this.lineCount * lineSpacing);

			this.linesPerPage = this.lineCount;
		} else if (lineSpacing == -1)
			this.linesPerPage = (this.height / PhoneConfig.fontHeight);
		else {
			// With a fixed height the page holds height / spacing whole lines; for example, height
			// 50 with spacing 16 gives 3, and extra lines go to later pages.
			this.linesPerPage = (this.height / lineSpacing);
		}

		// Runs after sizing because lineX uses the final width and padding.
		updatePosition();
	}

	/**
	 * Draws the character in outlineColor one pixel left, right, up and down, then in fillColor on
	 * top, which gives a one-pixel outline; fillColor is left as the current color.
	 */
	public static final void drawOutlinedChar(Graphics g, char character,
			int cx, int cy, int outlineColor, int fillColor, int flags) {
		g.setColor(outlineColor);

		g.drawChar(character, cx + 1, cy, flags);

		g.drawChar(character, cx - 1, cy, flags);

		g.drawChar(character, cx, cy - 1, flags);

		g.drawChar(character, cx, cy + 1, flags);

		g.setColor(fillColor);
		g.drawChar(character, cx, cy, flags);
	}

	/**
	 * Anchors the whole string by align, then draws it one outlined character at a time.
	 */
	public static final void drawString(Graphics g, String text, int x, int y,
			int outlineColor, int fillColor, int align) {
		// Only exact masked values move the text: 2 (VCENTER) raises it by half the font height,
		// and 32 or 64 (BOTTOM, BASELINE) by the full height.
		switch (align & 0x72) {
		case 2:
			y -= (g.getFont().getHeight() >> 1);
			break;
		case 32:
		case 64:
			y -= g.getFont().getHeight();
		}

		// 1 (HCENTER) shifts the text left by half the string width and 8 (RIGHT) by the full
		// width; any other value leaves x as given.
		switch (align & 0xD) {
		case 1:
			x -= (g.getFont().stringWidth(text) >> 1);
			break;
		case 8:
			x -= g.getFont().stringWidth(text);
		}

		// Each character is drawn with anchor 0 at the pen, and the pen then advances by the
		// font's width for that character.
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			drawOutlinedChar(g, ch, x, y, outlineColor, fillColor, 0);
			x += g.getFont().charWidth(ch);
		}
	}

	/**
	 * Computes textX and textY from x, y and align; align 0 leaves them at x and y.
	 */
	public void updatePosition() {
		this.textX = this.x;
		this.textY = this.y;

		if (this.align != 0) {
			// Same vertical rules as drawString, but using PhoneConfig.fontHeight.
			switch (this.align & 0x72) {
			case 2:
				this.textY -= (PhoneConfig.fontHeight >> 1);
				break;
			case 32:
			case 64:
				this.textY -= PhoneConfig.fontHeight;
			}

			this.textX = lineX(0, this.x, this.width, this.align);
		}
	}

	/**
	 * Pixel width of a line, measured with the font when charWidth is -1 and otherwise charWidth
	 * per character.
	 */
	public int lineWidth(int lineIndex) {
		if (this.charWidth == -1) {
			return PhoneConfig.smallFont.stringWidth(this.lines[lineIndex]);
		}

		return this.charWidth * this.lines[lineIndex].length();
	}

	/**
	 * Left pen position for a line under the horizontal anchor bits. An index past the last line
	 * gives 0, and when none of HCENTER, LEFT or RIGHT is set it returns x without padding.
	 */
	public int lineX(int lineIndex, int x, int width, int align) {
		if (lineIndex >= this.lines.length) {
			return 0;
		}

		switch (align & 0xD) {
		case 1:
			// Example: x 10, width 100 and a 60-pixel line give 10 + 20 = 30; the subtraction
			// happens before the shift.
			return x + (width - lineWidth(lineIndex) >> 1);
		case 4:
			return x + this.padding;
		case 8:
			return x + width - lineWidth(lineIndex) - this.padding;
		}
		return x;
	}

	/**
	 * Expands markup and splits the text into lines character by character, with no word breaks.
	 * When markers is not null it appends color markers to it, and it leaves the visible character
	 * count in totalLength.
	 */
	public static String[] wrapText(String text, GameCore context,
			Vector markers, int maxWidth, int padding, int charWidth) {
		int textPosition = 0;
		int currentWidth = 0;
		Vector lineVector = new Vector();
		StringBuffer lineBuffer = new StringBuffer();
		int textLength = text.length();
		char currentChar = ' ';

		// With maxWidth -1 this limit is large enough that lines break only at '|'.
		int maxWidthLimit = 16777215;

		if (maxWidth != -1) {
			// Example: maxWidth 100 with padding 6 leaves 88 pixels per line.
			maxWidthLimit = maxWidth - (padding << 1);
		}

		for (int i = 0; i < textLength; i++) {
			currentChar = text.charAt(i);

			int charWidth_val = 0;
			int previousPosition = 0;
			String variable = null;
			String depthPart = null;
			String depthPart2 = null;
			int categoryIndex = 0;
			int depthValue = 0;
			int depthValueIdx = 0;

			char[] charArray = null;
			Bounds marker = null;

			switch (currentChar) {
			case '{':
				// markup token: {C..} color, {D..} value, {T..} task, {R..} role, {I..} item
				previousPosition = i + 1;
				// The letter sits at i+1 and the character after it is skipped, so the numbers
				// start at i+3; a missing ',' or '}' makes substringUntil throw.
				textPosition = previousPosition + 2;
				switch (text.charAt(previousPosition)) {
				case 'C':
					variable = substringUntil(text, textPosition, ',');
					categoryIndex = Integer.parseInt(variable);
					previousPosition = textPosition + variable.length() + 1;

					depthPart = substringUntil(text, previousPosition, '}');
					textPosition = previousPosition + depthPart.length() + 1;
					depthValueIdx = Integer.parseInt(depthPart);

					if (markers != null) {
						// followChain turns the two numbers into a color-table index. The marker
						// records the current line count and buffer length as the position where
						// the color starts, and no character is emitted.
						categoryIndex = followChain(categoryIndex, depthValueIdx);

						marker = new Bounds();
						marker.minX = lineVector.size();
						marker.minY = lineBuffer.length();
						marker.maxY = markers.size();

						// A resolved index of -1 gives color 0 instead of a table lookup.
						if (categoryIndex == -1)
							marker.maxX = 0;
						else {
							marker.maxX = context.colorTable.getValue(categoryIndex);
						}
						markers.addElement(marker);
					}

					// Setting i one before the character after '}' lets the loop's i++ resume
					// right after the token.
					i = textPosition - 1;
					continue;
				case 'D':
					variable = substringUntil(text, textPosition, ',');
					categoryIndex = Integer.parseInt(variable);
					previousPosition = textPosition + variable.length() + 1;

					depthPart = substringUntil(text, previousPosition, '}');
					textPosition = previousPosition + depthPart.length() + 1;
					depthValueIdx = Integer.parseInt(depthPart);

					// With numbers a and b, prints followChain(a, b) as decimal digits.
					variable = new StringBuffer()
							.append("")
							.append(followChain(categoryIndex, depthValueIdx))
							.toString();
					charArray = variable.toCharArray();

					// Substituted characters wrap exactly like plain text, so a long value can be
					// split across lines.
					for (int charIndex = 0; charIndex < variable.length(); charIndex++) {
						charWidth_val = PhoneConfig.smallFont
								.charWidth(charArray[charIndex]);

						if (currentWidth + charWidth_val > maxWidthLimit) {
							lineVector.addElement(lineBuffer.toString());
							lineBuffer.delete(0, lineBuffer.length());

							lineBuffer.append(charArray[charIndex]);

							if (charWidth == -1) {
								currentWidth = charWidth_val;
							} else {
								currentWidth = charWidth;
							}

						} else {
							if (charWidth == -1) {
								currentWidth += charWidth_val;
							} else {
								currentWidth += charWidth;
							}

							lineBuffer.append(charArray[charIndex]);
						}

					}

					i = textPosition - 1;
					continue;
				case 'T':
					variable = substringUntil(text, textPosition, ',');
					categoryIndex = Integer.parseInt(variable);
					previousPosition = textPosition + variable.length() + 1;

					depthPart = substringUntil(text, previousPosition, ',');
					textPosition = previousPosition + depthPart.length() + 1;
					depthValueIdx = Integer.parseInt(depthPart);

					// Four numbers: followChain of the first pair picks the task node and
					// followChain of the second pair picks the field passed to formatTask; a null
					// node prints "null".
					TaskData taskData = context.taskGraph
							.nodes[followChain(categoryIndex, depthValueIdx)];

					previousPosition = textPosition;

					depthPart = substringUntil(text, previousPosition, ',');
					categoryIndex = Integer.parseInt(depthPart);
					previousPosition += depthPart.length() + 1;

					depthPart2 = substringUntil(text, previousPosition, '}');
					textPosition = previousPosition + depthPart2.length() + 1;
					depthValue = Integer.parseInt(depthPart2);

					if (taskData == null) {
						depthPart = "null";
					} else {
						depthPart = formatTask(taskData,
								followChain(categoryIndex, depthValue), 0);
					}

					charArray = depthPart.toCharArray();

					for (int charIndex = 0; charIndex < depthPart.length(); charIndex++) {
						charWidth_val = PhoneConfig.smallFont
								.charWidth(charArray[charIndex]);

						if (currentWidth + charWidth_val > maxWidthLimit) {
							lineVector.addElement(lineBuffer.toString());
							lineBuffer.delete(0, lineBuffer.length());

							lineBuffer.append(charArray[charIndex]);

							if (charWidth == -1) {
								currentWidth = charWidth_val;
							} else {
								currentWidth = charWidth;
							}

						} else {
							if (charWidth == -1) {
								currentWidth += charWidth_val;
							} else {
								currentWidth += charWidth;
							}

							lineBuffer.append(charArray[charIndex]);
						}

					}

					i = textPosition - 1;
					continue;
				case 'R':
					variable = substringUntil(text, textPosition, ',');
					categoryIndex = Integer.parseInt(variable);
					previousPosition = textPosition + variable.length() + 1;

					depthPart = substringUntil(text, previousPosition, ',');
					textPosition = previousPosition + depthPart.length() + 1;
					depthValueIdx = Integer.parseInt(depthPart);

					// Same four-number layout for a role from the entity manager, formatted by
					// formatRole.
					Role role = context.entityManager.get(followChain(
							categoryIndex, depthValueIdx));

					previousPosition = textPosition;

					depthPart = substringUntil(text, previousPosition, ',');
					categoryIndex = Integer.parseInt(depthPart);
					previousPosition += depthPart.length() + 1;

					depthPart2 = substringUntil(text, previousPosition, '}');
					textPosition = previousPosition + depthPart2.length() + 1;
					depthValue = Integer.parseInt(depthPart2);

					if (role == null)
						depthPart = "null";
					else {
						depthPart = formatRole(role,
								followChain(categoryIndex, depthValue), 0);
					}

					charArray = depthPart.toCharArray();

					for (int charIndex = 0; charIndex < depthPart.length(); charIndex++) {
						charWidth_val = PhoneConfig.smallFont
								.charWidth(charArray[charIndex]);

						if (currentWidth + charWidth_val > maxWidthLimit) {
							lineVector.addElement(lineBuffer.toString());
							lineBuffer.delete(0, lineBuffer.length());

							lineBuffer.append(charArray[charIndex]);

							if (charWidth == -1) {
								currentWidth = charWidth_val;
							} else {
								currentWidth = charWidth;
							}

						} else {
							if (charWidth == -1) {
								currentWidth += charWidth_val;
							} else {
								currentWidth += charWidth;
							}

							lineBuffer.append(charArray[charIndex]);
						}

					}

					i = textPosition - 1;
					continue;
				case 'I':
					variable = substringUntil(text, textPosition, ',');
					categoryIndex = Integer.parseInt(variable);
					previousPosition = textPosition + variable.length() + 1;

					depthPart = substringUntil(text, previousPosition, ',');
					textPosition = previousPosition + depthPart.length() + 1;
					depthValueIdx = Integer.parseInt(depthPart);

					// Same four-number layout for an item fetched with getOrAcquire(..., false),
					// formatted by formatItem.
					GoodsItem item = context.itemStore.getOrAcquire(followChain(
							categoryIndex, depthValueIdx), false);

					previousPosition = textPosition;

					depthPart = substringUntil(text, previousPosition, ',');
					categoryIndex = Integer.parseInt(depthPart);
					previousPosition += depthPart.length() + 1;

					depthPart2 = substringUntil(text, previousPosition, '}');
					textPosition = previousPosition + depthPart2.length() + 1;
					depthValue = Integer.parseInt(depthPart2);

					if (item == null)
						depthPart = "null";
					else {
						depthPart = formatItem(item,
								followChain(categoryIndex, depthValue));
					}

					charArray = depthPart.toCharArray();

					for (int charIndex = 0; charIndex < depthPart.length(); charIndex++) {
						charWidth_val = PhoneConfig.smallFont
								.charWidth(charArray[charIndex]);

						if (currentWidth + charWidth_val > maxWidthLimit) {
							lineVector.addElement(lineBuffer.toString());
							lineBuffer.delete(0, lineBuffer.length());

							lineBuffer.append(charArray[charIndex]);

							if (charWidth == -1) {
								currentWidth = charWidth_val;
							} else {
								currentWidth = charWidth;
							}

						} else {
							if (charWidth == -1) {
								currentWidth += charWidth_val;
							} else {
								currentWidth += charWidth;
							}

							lineBuffer.append(charArray[charIndex]);
						}

					}

					i = textPosition - 1;
					continue;
				case 'M':
					// four numbers; the last two select the value shown
					variable = substringUntil(text, textPosition, ',');
					// The first two numbers are parsed and their values dropped; a non-number
					// there still throws NumberFormatException.
					Integer.parseInt(variable);
					previousPosition = textPosition + variable.length() + 1;

					depthPart = substringUntil(text, previousPosition, ',');
					previousPosition += depthPart.length() + 1;
					Integer.parseInt(depthPart);

					depthPart = substringUntil(text, previousPosition, ',');
					categoryIndex = Integer.parseInt(depthPart);
					previousPosition += depthPart.length() + 1;

					depthPart2 = substringUntil(text, previousPosition, '}');
					textPosition = previousPosition + depthPart2.length() + 1;
					depthValue = Integer.parseInt(depthPart2);

					variable = new StringBuffer()
							.append("")
							.append(followChain(categoryIndex, depthValue))
							.toString();
					charArray = variable.toCharArray();

					for (int charIndex = 0; charIndex < variable.length(); charIndex++) {
						charWidth_val = PhoneConfig.smallFont
								.charWidth(charArray[charIndex]);

						if (currentWidth + charWidth_val > maxWidthLimit) {
							lineVector.addElement(lineBuffer.toString());
							lineBuffer.delete(0, lineBuffer.length());

							lineBuffer.append(charArray[charIndex]);

							if (charWidth == -1) {
								currentWidth = charWidth_val;
							} else {
								currentWidth = charWidth;
							}

						} else {
							if (charWidth == -1) {
								currentWidth += charWidth_val;
							} else {
								currentWidth += charWidth;
							}

							lineBuffer.append(charArray[charIndex]);
						}

					}

					i = textPosition - 1;
					continue;
				// An unknown letter emits nothing for '{' but does not skip ahead, so the letter
				// and the rest of the token appear as plain text.
				default:
					continue;
				}
			case '|':
				// '|' forces a break: the current line is emitted even when empty, so "||" yields
				// a blank line.
				lineVector.addElement(lineBuffer.toString());

				lineBuffer.delete(0, lineBuffer.length());
				currentWidth = 0;
				break;
			default:
				charWidth_val = PhoneConfig.smallFont.charWidth(currentChar);

				// Overflow moves the character to a new line. Example: with limit 20 and 6-pixel
				// glyphs, three characters fit (18); the fourth would reach 24, so it starts the
				// next line at width 6. A first character already wider than the limit emits an
				// empty line before it.
				if (currentWidth + charWidth_val > maxWidthLimit) {
					lineVector.addElement(lineBuffer.toString());
					lineBuffer.delete(0, lineBuffer.length());

					lineBuffer.append(currentChar);

					if (charWidth == -1)
						currentWidth = charWidth_val;
					else
						currentWidth = charWidth;
				} else {
					if (charWidth == -1) {
						currentWidth += charWidth_val;
					} else {
						currentWidth += charWidth;
					}
					lineBuffer.append(currentChar);
				}
				break;
			}

		}

		// The last line is always added, so empty text yields one empty line and the result is
		// never empty.
		lineVector.addElement(lineBuffer.toString());

		String[] wrappedLines = new String[lineVector.size()];

		lineVector.copyInto(wrappedLines);

		// Counts only characters that end up in lines; markup and '|' are not included.
		totalLength = 0;

		for (int i = 0; i < wrappedLines.length; i++) {
			totalLength += wrappedLines[i].length();
		}

		return wrappedLines;
	}

	// depth 0 uses the value as is; each further level looks it up again in script memory
	public static int followChain(int deref, int depthValue) {
		int indexVal = 0;

		// -1 and -2 give 0, and values below -2 act like 1, doing a single lookup.
		switch (deref) {
		case -2:
		case -1:
			return 0;
		case 0:
			return depthValue;
		}
		// Example: followChain(2, 5) with memory[5] = 9 and memory[9] = 42 returns 42.
		indexVal = ScriptVm.instance.memory[depthValue];

		for (int i = 1; i < deref; i++) {
			indexVal = ScriptVm.instance.memory[indexVal];
		}

		return indexVal;
	}

	/**
	 * Moves to the next page only after paint has set pageEnd, so it belongs between paints.
	 */
	public void advancePage() {
		if (this.pageEnd) {
			this.pageEnd = false;
			this.firstLine += this.linesPerPage;
			this.scrolledChars += this.charsShown;
			this.charsShown = 0;
			this.textColor = this.lastColor;

			// Skips the markers consumed on the finished page; for example, nextMarker index 2
			// with markCount 3 gives markerAt(5).
			if (this.nextMarker != null)
				this.nextMarker = markerAt(this.nextMarker.maxY
						+ this.markCount);
		}
	}

	/**
	 * Draws the frame when borderIcon >= 0, then the visible part of the current page, and updates
	 * charsShown, pageEnd, markCount and atEnd for advancePage.
	 */
	public void paint(Graphics g, int defaultColor) {
		// The background fill is inset 3 pixels and drawn under a full-screen clip, because the
		// text clip is set only later.
		if (this.borderIcon >= 0) { if (this.backColor >= 0) { g.setColor(this.backColor);g.setClip(0, 0, PhoneConfig.width, PhoneConfig.height);g.fillRect(this.x + 3, this.y + 3, this.width - 6, this.height - 6); }
			else if (this.backColor == -1)
			{
			}
			// Tile counts are rounded up, so extraX is zero or negative. Example: a usable width
			// of 50 and a tile width of 16 give 4 tiles and extraX -14, so the last tile starts at
			// 34 and ends at 50, overlapping its neighbour.
			if (this.tilesX == -1) {
				ImageManager.getFrameRect(this.borderIcon, 4, this.tileSize);
				this.tileWidth = this.tileSize.width;
				int usableWidth = this.width - (this.padding << 1);
				this.tilesX = (usableWidth / this.tileWidth);

				if (usableWidth % this.tileWidth != 0)
					this.tilesX += 1;

				this.extraX = (usableWidth - this.tilesX * this.tileWidth);

				ImageManager.getFrameRect(this.borderIcon, 5, this.tileSize);

				this.tileHeight = this.tileSize.height;
				int usableHeight = this.height - (this.padding << 1);
				this.tilesY = (usableHeight / this.tileHeight);

				if (usableHeight % this.tileHeight != 0)
					this.tilesY += 1;

				this.extraY = (usableHeight - this.tilesY * this.tileHeight);
			}

			int drawX = this.x + this.padding;

			// Frame 4 tiles the top edge and frame 8 tiles the bottom edge, anchored at the box's
			// bottom.
			for (int tx = 0; tx < this.tilesX; tx++) {
				if (tx == this.tilesX - 1)
					drawX += this.extraX;
				ImageManager.drawFrame(g, this.borderIcon, 4, drawX,
						this.y, 0);

				ImageManager.drawFrame(g, this.borderIcon, 8, drawX, this.y
						+ this.height, Graphics.BOTTOM | Graphics.LEFT);

				drawX += this.tileWidth;
			}

			int drawY = this.y + this.padding;

			// Frame 5 tiles the left edge and frame 7 tiles the right edge, anchored at the box's
			// right side.
			for (int ty = 0; ty < this.tilesY; ty++) {
				if (ty == this.tilesY - 1) {
					drawY += this.extraY;
				}
				ImageManager.drawFrame(g, this.borderIcon, 5, this.x,
						drawY, 0);

				ImageManager.drawFrame(g, this.borderIcon, 7, this.x + this.width, drawY, Graphics.TOP | Graphics.RIGHT);

				drawY += this.tileHeight;
			}

			// Corners 1, 2, 3 and 0 are drawn after the edges so that they cover the ends of the
			// edge tiles.
			ImageManager.drawFrame(g, this.borderIcon, 1, this.x + this.width, this.y, Graphics.TOP | Graphics.RIGHT);
			ImageManager.drawFrame(g, this.borderIcon, 2, this.x, this.y + this.height, Graphics.BOTTOM | Graphics.LEFT);
			ImageManager.drawFrame(g, this.borderIcon, 3, this.x + this.width, this.y + this.height, Graphics.BOTTOM | Graphics.RIGHT);
			ImageManager.drawFrame(g, this.borderIcon, 0, this.x, this.y, 0);
		}

		g.setFont(PhoneConfig.smallFont);

		int penX = lineX(this.firstLine, this.x, this.width, this.align);

		int penY = this.textY;

		int characterCounter = 0;

		int charsToLineEnd = 0;

		boolean isInViewport = false;

		// The first paint takes the caller's default as both the page color and lastColor.
		if (this.textColor == -1)
			this.textColor = this.lastColor = defaultColor;

		g.setColor(this.textColor);

		Bounds currentMarker = this.nextMarker;

		// Recounted on every paint because each call redraws the page from its start.
		this.markCount = 0;

		// Text is clipped to the clip rectangle from here on.
		g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);

		for (int line = this.firstLine; line < this.firstLine + this.linesPerPage; line++) {
			if (line >= this.lineCount) {
				this.pageEnd = true;
				break;
			}
			if (line - this.firstLine >= this.lineCount) {
				this.pageEnd = true;
				break;
			}

			penX = lineX(line, this.x, this.width, this.align);

			// Running total of characters from the page's first line through this one, used to
			// tell whether the reveal has reached the page's last line.
			charsToLineEnd += this.lines[line].length();

			// A row outside the clip is not drawn and its pen does not move, but its characters
			// are still counted, so reveal counts stay in step.
			isInViewport = MathUtil
					.rectOverlap(this.clipX, this.clipY, this.clipWidth,
							this.clipHeight, penX, penY, this.width,
							PhoneConfig.fontHeight);

			for (int i = 0; i < this.lines[line].length(); i++) {
				// A marker applies when the loop reaches its exact line and column; the next one
				// is then fetched by index.
				if (currentMarker != null) {
					if ((currentMarker.minX == line)
							&& (currentMarker.minY == i)) {
						g.setColor(currentMarker.maxX);
						this.lastColor = currentMarker.maxX;

						currentMarker = markerAt(currentMarker.maxY + 1);

						this.markCount += 1;
					}
				}

				if (isInViewport) {
					char character = this.lines[line].charAt(i);

					int color = g.getColor();

					// Outlined text draws a color-0 border around the current color.
					if (this.useOutline)
						drawOutlinedChar(g, character, penX, penY,
								0, color, 0);
					else {
						g.drawChar(character, penX, penY, 0);
					}

					if (this.charWidth == -1)
						penX += PhoneConfig.smallFont
								.charWidth(character);
					else {
						penX += this.charWidth;
					}
				}

				characterCounter++;

				// Each call reveals maxChars more characters, returning once the counter is
				// maxChars past the previous charsShown. Example: with maxChars 2, successive
				// calls draw 2, then 4, then 6 characters.
				if ((this.maxChars != -1) && (characterCounter >= this.charsShown)
						&& (characterCounter - this.charsShown >= this.maxChars)) {
					this.charsShown = characterCounter;

					// On an early return, pageEnd is set only when the reveal has reached the end
					// of the page's last line.
					if ((this.charsShown >= charsToLineEnd)
							&& (line + 1 == this.firstLine + this.linesPerPage)) {
						this.pageEnd = true;
					}

					return;
				}

			}

			if (this.lineSpacing == -1)
				penY += PhoneConfig.fontHeight;
			else {
				penY += this.lineSpacing;
			}
			// Stops when the next line would be past the text.
			if (line + 1 >= this.lineCount) {
				this.pageEnd = true;
				break;
			}
			if (line + 1 - this.firstLine >= this.lineCount) {
				this.pageEnd = true;
				break;
			}
		}

		// Reaching this point means the whole page is visible, so pageEnd holds whichever way the
		// loop ended.
		this.pageEnd = true;

		this.charsShown = characterCounter;

		// atEnd becomes true once earlier pages plus this page cover every character; for example,
		// totalChars 120 with scrolledChars 80 and 40 shown.
		if ((this.maxChars == -1)
				&& (this.scrolledChars + this.charsShown >= this.totalChars)) {
			this.atEnd = true;
		} else if (this.pageEnd
				&& (this.scrolledChars + this.charsShown >= this.totalChars))
			this.atEnd = true;
	}

	/**
	 * Text for an item field: -2 gives the price, -1 the description, 0 the name, and any other
	 * value an attribute id, after truncation to a byte.
	 */
	public static String formatItem(GoodsItem item, int type) {
		String result = null;

		switch (type) {
		case -2:
			result = "" + item.price;
			break;
		case -1:
			result = item.description;
			break;
		case 0:
			result = item.name;
			break;
		default:
			result = "" + item.getAttribute((byte) type);
		}

		return result;
	}

	/**
	 * -1 picks nameList[index], 0 the stats name, and any other value a stat after a byte cast;
	 * callers in this file always pass index 0.
	 */
	public static String formatRole(Role role, int type, int index) {
		String result = null;

		switch (type) {
		case -1:
			result = role.nameList[index];
			break;
		case 0:
			result = role.stats.getName((byte) 0, false);
			break;
		default:
			result = "" + role.getStat((byte) type);
		}

		return result;
	}

	/**
	 * Maps a field selector to task text. Selectors 8 and 9 index spawnPoints or exitPoints by
	 * index, and an unlisted selector or a null array gives an empty string.
	 */
	public static String formatTask(TaskData task, int type, int index) {
		String result = "";

		switch (type) {
		case 0:
			result = task.title;
			break;
		case 5:
			result = task.summary;
			break;
		case 3:
			result = "" + task.description;
			break;
		case 4:
			result = "" + task.offerLevel;
			break;
		case 6:
			result = task.hint;
			break;
		case 11:
			result = "" + task.completeLevel;
			break;
		case 12:
			result = "" + task.moneyChange;
			break;
		case 8:
			if (task.spawnPoints != null) {
				result = "" + task.spawnPoints[index];
			}

			break;
		case 9:
			if (task.exitPoints != null) {
				result = "" + task.exitPoints[index];
			}

			break;
		case 21:
			result = "" + task.timeLimit;
			break;
		case 10:
			result = "" + task.nextTaskId;
			break;
		}

		return result;
	}

	/**
	 * Returns the text from offset up to the next del; when del is absent, indexOf gives -1 and
	 * substring throws StringIndexOutOfBoundsException.
	 */
	public static String substringUntil(String str, int offset, char del) {
		String token = null;
		token = str.substring(offset, str.indexOf(del, offset));
		return token;
	}

	/**
	 * Drops all references; markers becomes null, so markerAt, paint and advancePage must not be
	 * called afterwards.
	 */
	public void release() {
		this.owner = null;
		this.lines = null;
		this.nextMarker = null;
		this.markers.removeAllElements();
		this.markers = null;
	}

	/**
	 * Returns the marker at idx, or null past the end, which stops marker checks in paint.
	 */
	public Bounds markerAt(int idx) {
		if (idx < this.markers.size()) {
			return (Bounds) this.markers.elementAt(idx);
		}

		return null;
	}
}
