/*
 * Draws a floating number once per call and moves it 6 pixels toward the side it faces and 6
 * pixels vertically each time. The constructor raises the start point by 10 pixels and adds offset
 * to x for numbers facing left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BounceArrow {
	public int x;
	public int y;
	public int amount;
	public byte variant = 0;
	public boolean facingRight = false;
	public int frames = 6;

	private final BattleScreen owner;

	public BounceArrow(BattleScreen battleScreen, int bx, int by, int amount, byte variant, boolean facingRight, int offset) {
		this.owner = battleScreen;
		this.x = bx;
		this.y = by;
		this.amount = amount;
		this.variant = variant;
		this.facingRight = facingRight;

		this.y -= 10;

		if (!this.facingRight)
			this.x += offset;
	}

	public void draw(Graphics g) {
		int image = this.variant == 0 ? this.owner.gameState.memory[59] : this.owner.gameState.memory[60];

		ImageManager.drawNumber(g, image, this.amount, this.x, this.y, this.facingRight, 0, false, true, 0);

		if (this.facingRight)
			this.x += 6;
		else {
			this.x -= 6;
		}

		// Starting from 6 frames, the first three draws move the number up and later draws move it
		// down.
		if (this.frames > 3)
			this.y -= 6;
		else
			this.y += 6;

		this.frames -= 1;
	}
}
