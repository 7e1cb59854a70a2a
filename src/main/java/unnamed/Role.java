/*
 * Models a character placed in a scene. Its static definition comes from the resource
 * /Roles/<roleId> through loadData, and its runtime state (position, facing, level, stats and an
 * optional looping effect) is written by save and read back by load. Movement runs through
 * tryMove, which calls checkMove to test map edges, solid pixels, collision areas, other roles and
 * event areas. On a wall or collision hit, checkMove calls findOpenSide to look for a sideways
 * slide. paint draws the sprite, the effect above it and a task marker, and dispose releases the
 * scripts, stats and any image that loadData acquired.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Role {
	public int roleId;
	public boolean active;
	/**
	 * Chosen by refreshSprite from spriteId. While it is null, paint draws nothing and tryMove
	 * returns -1 at once.
	 */
	public Animation sprite;
	public int level;
	public VarScript stats;
	public int cost;
	public int priority;

	public String[] nameList;
	public String[] textList;
	/**
	 * Read by loadData. Kinds 2 and 3 mean imageId was acquired from ImageManager, and dispose
	 * releases it.
	 */
	public byte kind;
	public int imageId;
	public int index;
	public int flagsValue;
	public int posX;
	public int posY;
	/**
	 * 0 moves toward smaller Y, 1 toward larger Y, 2 toward smaller X and 3 toward larger X.
	 * refreshSprite and setDirection map these to sprite states 1 to 4.
	 */
	public int direction;
	public boolean hidden = false;
	public int pending = -1;
	public int counter = 0;
	public boolean dirty = false;
	public int animId;
	public Animation effect;
	public int effectState;
	/**
	 * Effect repetitions left. Any nonzero value marks the effect as active, and paint subtracts
	 * one at the end of each pass, so 1 plays once while -1 goes to -2, -3 and on and does not
	 * stop at 0.
	 */
	public int loops;
	/**
	 * paint copies this frame index and effectTime into effect before drawing and reads them back
	 * afterwards, so the role keeps its own effect progress. save stores both.
	 */
	public int effectPos;
	public long effectTime;
	public FrameData drops;
	public int[] skills = null;
	public int spriteId;
	public int groupId;
	public Role targetRole;
	public String hitScript;
	public String exitScript;
	/**
	 * Scratch rectangle that receives the sprite's current frame box, used to place the effect and
	 * the marker above the role.
	 */
	public Rect offset = new Rect();
	/**
	 * Set by checkMove to 0 for no slide, or to a code from 1 to 8 returned by findOpenSide, which
	 * tryMove turns into a sideways step.
	 */
	public int slideSide;
	/**
	 * Number of step-sized positions findOpenSide tries in each direction. checkMove recomputes it
	 * before every probe.
	 */
	public int searchSteps = 4;
	public boolean movable = true;

	/**
	 * Bounds at the role's position before the probed move. checkMove saves them and reuses them
	 * for the event-area test.
	 */
	Rect hitBox = null;

	/**
	 * direction is set before refreshSprite because refreshSprite reads it to pick the facing
	 * state. loadData runs first because spriteId -2 builds the sprite from the loaded level.
	 */
	public Role(int groupId, int roleId, int posX, int posY, byte dir, int spriteId) {
		direction = dir;
		this.groupId = groupId;
		this.roleId = roleId;
		this.spriteId = spriteId;
		DataInputStream stream = ResourceLoader.openResource(new StringBuffer().append("/Roles/").append(roleId).toString());
		loadData(stream);
		ResourceLoader.closeQuietly(stream);
		refreshSprite();
		this.posX = posX;
		this.posY = posY;
		direction = dir;
	}

	/**
	 * Rebuilds a role only from data written by save.
	 */
	public Role(DataInputStream stream) throws IOException {
		load(stream);
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Writes fields in the exact order load reads them. The four effect fields appear only while
	 * loops is nonzero, and the stats are written as a count followed by each value.
	 */
	public void save(DataOutputStream stream) throws IOException {
		stream.writeInt(spriteId);
		stream.writeInt(groupId);
		stream.writeInt(roleId);
		stream.writeInt(posX);
		stream.writeInt(posY);
		stream.writeInt(direction);
		stream.writeInt(level);
		stream.writeInt(cost);
		stream.writeInt(priority);
		stream.writeInt(loops);
		if (loops <= -1 || loops > 0) {
			stream.writeInt(animId);
			stream.writeInt(effectState);
			stream.writeInt(effectPos);
			stream.writeLong(effectTime);
		}
		int length = stats.values.length;
		stream.writeInt(length);
		for (int i = 0; i < length; i++) {
			stream.writeInt(stats.values[i]);
		}
	}

	public void load(DataInputStream stream) throws IOException {
		spriteId = stream.readInt();
		groupId = stream.readInt();
		roleId = stream.readInt();
		posX = stream.readInt();
		posY = stream.readInt();
		direction = stream.readInt();
		level = stream.readInt();
		cost = stream.readInt();
		priority = stream.readInt();
		// Rereading the definition sets level again and creates a fresh stats object. The saved
		// stat values read at the end then overwrite the defaults.
		DataInputStream stream1 = ResourceLoader.openResource(new StringBuffer().append("/Roles/").append(roleId).toString());
		loadData(stream1);
		ResourceLoader.closeQuietly(stream1);
		loops = stream.readInt();
		if (loops <= -1 || loops > 0) {
			animId = stream.readInt();
			effectState = stream.readInt();
			effectPos = stream.readInt();
			effectTime = stream.readLong();
			// Only the effect's id and progress are saved, so the animation is looked up again by
			// animId.
			effect = MainCanvas.instance.gameState.slotTable.get(animId);
		}
		refreshSprite();
		int statCount = stream.readInt();
		// Values are stored by position, so the stats loaded from the definition need at least
		// statCount slots.
		for (int k = 0; k < statCount; k++) {
			stats.values[k] = stream.readInt();
		}
	}

	/**
	 * Restarts the effect from its first frame at time zero. Passing loops 0 leaves the effect
	 * inactive.
	 */
	public void setEffect(int animId, int effectState, int loops) {
		this.animId = animId;
		this.effectState = effectState;
		this.loops = loops;
		effectPos = 0;
		effectTime = 0L;
		effect = MainCanvas.instance.gameState.slotTable.get(animId);
	}

	public void refreshSprite() {
		// spriteId -2 builds an animation from level - 1. -1 keeps the current sprite and sets no
		// facing. Any other id is taken from the slot table.
		switch (spriteId) {
			case -2:
				sprite = new Animation(level - 1, -1);
				break;
			case -1:
				return;
			default:
				sprite = MainCanvas.instance.gameState.slotTable.get(spriteId);
		}
		if (sprite == null) {
			return;
		}
		// While ScriptVm is busy the facing is left as it is. A direction outside 0 to 3 also
		// leaves the state unchanged.
		if (!ScriptVm.instance.busy) {
			switch (direction) {
				case 0:
					sprite.setStateByCode((byte) 1);
					break;
				case 1:
					sprite.setStateByCode((byte) 2);
					break;
				case 2:
					sprite.setStateByCode((byte) 3);
					break;
				case 3:
					sprite.setStateByCode((byte) 4);
					break;
			}
		}
	}

	public void dispose() {
		sprite = null;
		if (hitScript != null) {
			ScriptVm.instance.unloadScript(hitScript);
			hitScript = null;
		}
		if (exitScript != null) {
			ScriptVm.instance.unloadScript(exitScript);
		}
		targetRole = null;
		if (stats != null) {
			stats.clear();
			stats = null;
		}
		nameList = null;
		textList = null;
		// Pairs with the acquire that loadData makes for the same kinds.
		switch (kind) {
			case 2:
			case 3:
				ImageManager.release(imageId);
				break;
		}
	}

	public void paint(Graphics graphics, int cameraX, int cameraY) {
		if (sprite != null) {
			sprite.draw(graphics, posX - cameraX, posY - cameraY);
			// The effect is drawn only while loops is nonzero. Its saved position and time are
			// pushed into the animation first, because the Animation object itself does not hold
			// this role's progress.
			if (loops <= -1 || loops > 0) {
				sprite.copyFrameBox(offset);
				effect.currentState = effectState;
				effect.setIndex(effectPos);
				effect.startTime = effectTime;
				// The effect is centred over the frame box and lifted by its height. For example,
				// posX 100, cameraX 40, offset.x -8 and width 16 give 60 + (-8 + 8) = 60.
				effect.drawNoAdvance(graphics, posX - cameraX + (offset.x + (offset.width >> 1)), posY - cameraY - offset.height);
				// A true result ends one pass: loops drops by one and the animation rewinds to
				// frame 0.
				if (effect.advanceFrame()) {
					loops--;
					effect.setIndex(0);
				}
				effectPos = effect.currentIndex;
				effectTime = effect.startTime;
			}
			// The marker is skipped when memory[0] equals this role's groupId. Otherwise it uses
			// animation memory[44], state 2 if hasActiveOwner holds and state 1 if only
			// hasCandidate holds, drawn at the same anchor as the effect.
			if (MainCanvas.instance.scriptRunner.memory[0] != groupId) {
				Animation marker;
				if (MainCanvas.instance.gameState.taskGraph.hasActiveOwner(MainCanvas.instance.gameState.entityManager.get(MainCanvas.instance.scriptRunner.memory[0]), groupId)) {
					marker = MainCanvas.instance.gameState.slotTable.get(MainCanvas.instance.scriptRunner.memory[44]);
					if (marker != null) {
						marker.setStateByCode((byte) 2);
						sprite.copyFrameBox(offset);
						marker.draw(graphics,
								posX - cameraX + (offset.x + (offset.width >> 1)),
								posY - cameraY - offset.height);
					}
				} else if (MainCanvas.instance.gameState.taskGraph.hasCandidate(MainCanvas.instance.gameState.entityManager.get(MainCanvas.instance.scriptRunner.memory[0]), groupId)) {
					marker = MainCanvas.instance.gameState.slotTable.get(MainCanvas.instance.scriptRunner.memory[44]);
					if (marker != null) {
						marker.setStateByCode((byte) 1);
						sprite.copyFrameBox(offset);
						marker.draw(graphics,
								posX - cameraX + (offset.x + (offset.width >> 1)),
								posY - cameraY - offset.height);
					}
				}
			}
		}
	}

	/**
	 * Maps the stat code to a position through RoleNameTable. An unknown code gives 0.
	 */
	public int getStat(byte stat) {
		int statIndex = RoleNameTable.indexOf(stat);
		if (statIndex >= 0) {
			return stats.values[statIndex];
		}
		return 0;
	}

	/**
	 * Uses stat code 10 as the pixels moved per step, falling back to 8 when it is 0.
	 */
	public int getStepSize() {
		int stepSize = stats.getValue((byte) 10);
		if (stepSize == 0) {
			stepSize = 8;
		}
		return stepSize;
	}

	/**
	 * -1 keeps the current direction but still reapplies its facing state (1 to 4). The walking
	 * states 5 to 8 are set in tryMove.
	 */
	public void setDirection(byte dir) {
		if (dir != -1) {
			direction = dir;
		}

		if (sprite == null) {
			return;
		}

		switch (direction) {
			case 0:
				sprite.setStateByCode((byte) 1);
				break;
			case 1:
				sprite.setStateByCode((byte) 2);
				break;
			case 2:
				sprite.setStateByCode((byte) 3);
				break;
			case 3:
				sprite.setStateByCode((byte) 4);
				break;
		}
	}

	/**
	 * Returns -1 when there is no sprite or after a move or slide, -2 for dir -1, and otherwise
	 * checkMove's blocking code. A blocked move only turns the role to face dir.
	 */
	public int tryMove(byte dir) {
		if (sprite == null) {
			return -1;
		}

		int stepSize = getStepSize();
		if (dir == -1) {
			setDirection(dir);
			return -2;
		}

		int result = checkMove(dir, stepSize);
		if (result != -1) {
			// Slides one step across the blocked axis without changing direction. Codes 1 and 3
			// move toward smaller X, 2 and 4 toward larger X, 5 and 7 toward smaller Y, and 6 and
			// 8 toward larger Y.
			if (slideSide != 0) {
				switch (slideSide) {
					case 1:
					case 3:
						posX = posX - stepSize;
						sprite.setStateByCode((byte) 7);
						break;

					case 2:
					case 4:
						posX = posX + stepSize;
						sprite.setStateByCode((byte) 8);
						break;

					case 5:
					case 7:
						posY = posY - stepSize;
						sprite.setStateByCode((byte) 5);
						break;

					case 6:
					case 8:
						posY = posY + stepSize;
						sprite.setStateByCode((byte) 6);
						break;
				}

				// Roles whose stats result is 2 recentre the scene on the new position, shifted by
				// pad1, after each step.
				switch (stats.result) {
					case 2:
						SceneManager.currentScene.setCenter(posX + SceneManager.currentScene.pad1, posY, stepSize);
						break;
				}
				return -1;
			}

			setDirection(dir);
			return result;
		}

		// Free move: facing and walking state follow dir. For example, dir 2 with step 8 takes
		// posX from 40 to 32 and sets state 7.
		direction = dir;

		switch (dir) {
			case 0:
				posY = posY - stepSize;
				sprite.setStateByCode((byte) 5);
				break;

			case 1:
				posY = posY + stepSize;
				sprite.setStateByCode((byte) 6);
				break;

			case 2:
				posX = posX - stepSize;
				sprite.setStateByCode((byte) 7);
				break;

			case 3:
				posX = posX + stepSize;
				sprite.setStateByCode((byte) 8);
				break;
		}

		switch (stats.result) {
			case 2:
				SceneManager.currentScene.setCenter(posX + SceneManager.currentScene.pad1, posY, stepSize);
				break;
		}
		return -1;
	}

	// Searches sideways for an offset that lets the role slip past an obstacle; returns the side code (1-8) or 0.
	public int findOpenSide(byte dir, int x, int y, int width, int height, int step) {
		// x and y are the box already shifted one step in dir. Each loop probes one more step
		// sideways along the original row or column, stops at the first edge, solid pixel or
		// collision, and records a side whenever the shifted position is clear. The opposite side
		// is tried only if the first side found nothing.
		if (!movable) {
			return 0;
		}

		int scanX = x;
		int scanY = y;
		int resultSide = 0;
		switch (dir) {
			case 0: {
				// For an upward move the original top is y + step. The sideways path is checked
				// there, and a success means the top corners at the shifted y are free.
				int probeY = y + step;
				for (int i = 0; i < searchSteps; i++) {
					scanX -= step;
					if (scanX < 0) {
						break;
					}
					if (
							SceneManager.currentScene.isSolidPixel(scanX, y + step)
									|| SceneManager.currentScene.isSolidPixel(scanX, y + step + height - 1)) {
						break;
					}
					if (isBlocked(scanX, probeY, width, height)) {
						break;
					}

					if (
							!SceneManager.currentScene.isSolidPixel(scanX, y)
									&& !SceneManager.currentScene.isSolidPixel(scanX + width - 1, y)) {
						resultSide = 1;
					}
				}

				if (resultSide == 0) {
					scanX = x;
					for (int i = 0; i < searchSteps; i++) {
						scanX += step;
						if (scanX > SceneManager.currentScene.pixelWidth) {
							break;
						}

						if (
								SceneManager.currentScene.isSolidPixel(scanX + width - 1, y + step)
										|| SceneManager.currentScene.isSolidPixel(scanX + width - 1, y + step + height - 1)) {
							break;
						}
						if (isBlocked(scanX, probeY, width, height)) {
							break;
						}
						if (
								!SceneManager.currentScene.isSolidPixel(scanX, y)
										&& !SceneManager.currentScene.isSolidPixel(scanX + width - 1, y)) {
							resultSide = 2;
						}
					}
				}
				break;
			}

			case 1: {
				// For a downward move the original top is y - step, and success is judged on the
				// bottom row of the shifted box.
				int bottomY = y + height - 1;
				int probeY = y - step;
				for (int i = 0; i < searchSteps; i++) {
					scanX -= step;
					if (scanX < 0) {
						break;
					}
					if (
							SceneManager.currentScene.isSolidPixel(scanX, y - step)
									|| SceneManager.currentScene.isSolidPixel(scanX, y - step + height - 1)) {
						break;
					}
					if (isBlocked(scanX, probeY, width, height)) {
						break;
					}
					if (
							!SceneManager.currentScene.isSolidPixel(scanX, bottomY)
									&& !SceneManager.currentScene.isSolidPixel(scanX + width - 1, bottomY)) {
						resultSide = 3;
					}
				}

				if (resultSide == 0) {
					scanX = x;
					for (int i = 0; i < searchSteps; i++) {
						scanX += step;
						if (scanX > SceneManager.currentScene.pixelWidth) {
							break;
						}
						if (
								SceneManager.currentScene.isSolidPixel(scanX + width - 1, y - step)
										|| SceneManager.currentScene.isSolidPixel(scanX + width - 1, y - step + height - 1)) {
							break;
						}
						if (isBlocked(scanX, probeY, width, height)) {
							break;
						}
						if (
								!SceneManager.currentScene.isSolidPixel(scanX, bottomY)
										&& !SceneManager.currentScene.isSolidPixel(scanX + width - 1, bottomY)) {
							resultSide = 4;
						}
					}
				}
				break;
			}

			case 2: {
				// For a leftward move the original left is x + step, and success means the left
				// column at the shifted x is free along the candidate rows.
				int probeX = x + step;
				for (int i = 0; i < searchSteps; i++) {
					scanY -= step;
					if (scanY < 0) {
						break;
					}
					if (
							SceneManager.currentScene.isSolidPixel(x + step, scanY)
									|| SceneManager.currentScene.isSolidPixel(x + step + width - 1, scanY)) {
						break;
					}
					if (isBlocked(probeX, scanY, width, height)) {
						break;
					}
					if (
							!SceneManager.currentScene.isSolidPixel(x, scanY)
									&& !SceneManager.currentScene.isSolidPixel(x, scanY + height - 1)) {
						resultSide = 5;
					}
				}

				if (resultSide == 0) {
					scanY = y;
					for (int i = 0; i < searchSteps; i++) {
						scanY += step;
						if (scanY > SceneManager.currentScene.pixelHeight) {
							break;
						}
						if (
								SceneManager.currentScene.isSolidPixel(x + step, scanY + height - 1)
										|| SceneManager.currentScene.isSolidPixel(x + step + width - 1, scanY + height - 1)) {
							break;
						}
						if (isBlocked(probeX, scanY, width, height)) {
							break;
						}
						if (
								!SceneManager.currentScene.isSolidPixel(x, scanY)
										&& !SceneManager.currentScene.isSolidPixel(x, scanY + height - 1)) {
							resultSide = 6;
						}
					}
				}
				break;
			}

			case 3: {
				// For a rightward move the original left is x - step, and success is judged on the
				// right column of the shifted box.
				int probeX = x - step;
				for (int i = 0; i < searchSteps; i++) {
					scanY -= step;
					if (scanY < 0) {
						break;
					}
					if (
							SceneManager.currentScene.isSolidPixel(x - step, scanY)
									|| SceneManager.currentScene.isSolidPixel(x - step + width - 1, scanY)) {
						break;
					}
					if (isBlocked(probeX, scanY, width, height)) {
						break;
					}
					if (
							!SceneManager.currentScene.isSolidPixel(x + width - 1, scanY)
									&& !SceneManager.currentScene.isSolidPixel(x + width - 1, scanY + height - 1)) {
						resultSide = 7;
					}
				}

				if (resultSide == 0) {
					scanY = y;
					for (int i = 0; i < searchSteps; i++) {
						scanY += step;
						if (scanY > SceneManager.currentScene.pixelHeight) {
							break;
						}
						if (
								SceneManager.currentScene.isSolidPixel(x - step, scanY + height - 1)
										|| SceneManager.currentScene.isSolidPixel(x - step + width - 1, scanY + height - 1)) {
							break;
						}
						if (isBlocked(probeX, scanY, width, height)) {
							break;
						}
						if (
								!SceneManager.currentScene.isSolidPixel(x + width - 1, scanY)
										&& !SceneManager.currentScene.isSolidPixel(x + width - 1, scanY + height - 1)) {
							resultSide = 8;
						}
					}
				}
				break;
			}
		}

		return resultSide;
	}

	/**
	 * Tests the collision area for the box offset by one pixel. If role collision is on, it also
	 * asks the scene for an adjacent object, passing this role, its step size and its current
	 * direction rather than x and y.
	 */
	public boolean isBlocked(int x, int y, int width, int height) {
		int collider = 0;
		boolean blocked = SceneManager.currentScene.hitsCollision(x + 1, y + 1, width, height);
		if (!(blocked)
				&& ScriptVm.instance.context.sceneManager.roleCollision) {
			collider = SceneManager.currentScene.findAdjacentObject(this, getStepSize(), (byte) direction, false);
			if (collider != -1) {
				blocked = true;
			}
		}
		return blocked;
	}

	/**
	 * Returns -1 when the move is free, and otherwise a negative code. -3, -6, -4 and -5 mean the
	 * top, bottom, left or right map edge. -7 means a solid pixel and -8 a collision area, and
	 * both set slideSide. -9, -10 and -11 come from another role or an event area.
	 */
	public int checkMove(byte dir, int step) {
		int boxW;
		int boxH;
		int boxY;
		int boxX;
		int collider;
		Role collidedRole;
		if (SceneManager.currentScene == null) {
			return -1;
		}
		slideSide = 0;
		// For example, tileWidth 16 and step 8 give (16 / 8) << 1 = 4 sideways probes, up to 32
		// pixels each way. A step of 0 would divide by zero.
		searchSteps = (SceneManager.currentScene.tileWidth / step) << 1;
		hitBox = sprite.boundsAt(posX, posY);
		if (hitBox == null) {
			return -1;
		}
		boxY = hitBox.y;
		boxX = hitBox.x;
		boxW = hitBox.width;
		boxH = hitBox.height;

		switch (dir) {
			case 0:
				// For each direction the box moves one step and only its two leading corners are
				// tested for solid pixels.
				boxY = boxY - step;
				if (boxY < 0) {
					return -3;
				}

				if (
						SceneManager.currentScene.isSolidPixel(boxX, boxY)
								|| SceneManager.currentScene.isSolidPixel(boxX + boxW - 1, boxY)) {
					slideSide = findOpenSide(dir, boxX, boxY, boxW, boxH, step);
					return -7;
				}
				break;

			case 1:
				boxY = boxY + step;
				if (boxY + boxH > SceneManager.currentScene.pixelHeight) {
					return -6;
				}

				if (
						SceneManager.currentScene.isSolidPixel(boxX, boxY + boxH - 1)
								|| SceneManager.currentScene.isSolidPixel(boxX + boxW - 1, boxY + boxH - 1)) {
					slideSide = findOpenSide(dir, boxX, boxY, boxW, boxH, step);
					return -7;
				}
				break;

			case 2:
				boxX = boxX - step;
				if (boxX < 0) {
					return -4;
				}

				if (
						SceneManager.currentScene.isSolidPixel(boxX, boxY)
								|| SceneManager.currentScene.isSolidPixel(boxX, boxY + boxH - 1)) {
					slideSide = findOpenSide(dir, boxX, boxY, boxW, boxH, step);
					return -7;
				}
				break;

			case 3:
				boxX = boxX + step;
				if (boxX + boxW > SceneManager.currentScene.pixelWidth) {
					return -5;
				}
				if (
						SceneManager.currentScene.isSolidPixel(boxX + boxW - 1, boxY)
								|| SceneManager.currentScene.isSolidPixel(boxX + boxW - 1, boxY + boxH - 1)) {
					slideSide = findOpenSide(dir, boxX, boxY, boxW, boxH, step);
					return -7;
				}
				break;
		}

		// Only a box that passed the pixel tests reaches the collision-area test. It is offset by
		// one pixel like the test in isBlocked.
		boolean blocked = SceneManager.currentScene.hitsCollision(boxX + 1, boxY + 1, boxW, boxH);
		if (blocked) {
			slideSide = findOpenSide(dir, boxX, boxY, boxW, boxH, step);
			return -8;
		} else {
			// targetRole keeps the role that was met even when that role does not block the move.
			collider = SceneManager.currentScene.findAdjacentObject(this, step, dir, true);
			if (collider != -1) {
				collidedRole = MainCanvas.instance.gameState.entityManager.get(collider);
				targetRole = collidedRole;
				// A collided role with result 1 always blocks with -10. Results 0 and 2 block only
				// while role collision is on.
				switch (collidedRole.stats.result) {
					case 0:
						if (ScriptVm.instance.context.sceneManager.roleCollision) {
							return -9;
						}
						break;

					case 1:
						targetRole = collidedRole;
						return -10;

					case 2:
						if (ScriptVm.instance.context.sceneManager.roleCollision) {
							return -11;
						}
						break;
				}
			}

			// The event test uses hitBox at the current position, not the shifted box. Flag 1 maps
			// to -9 and flag 2 to -10, and other flags let the move go on.
			if (SceneManager.currentScene.hitsEvent(hitBox)) {
				switch (SceneManager.currentScene.events.flags[SceneManager.currentScene.matchIndex]) {
					case 1:
						return -9;

					case 2:
						return -10;
				}
			}

			return -1;
		}
	}

	/**
	 * Layout: a skipped UTF-16 string, level as a short, stats, 4 skipped bytes, counted names, 4
	 * bytes, counted texts, then kind, imageId, index, flags and the drop table. An exception is
	 * printed and leaves the fields partly loaded.
	 */
	public void loadData(DataInputStream stream) {
		try {
			ResourceLoader.readUtf16String(stream);
			level = stream.readShort();
			// VarScript reads its own block from the stream, so every later field depends on it
			// using exactly that many bytes.
			stats = new VarScript(stream);
			stream.readByte();
			stream.readByte();
			stream.readByte();
			stream.readByte();
			// Both list counts are signed shorts, so a negative count would make the array
			// allocation throw and stop loading.
			nameList = new String[stream.readShort()];
			for (int i = 0; i < nameList.length; i++) {
				nameList[i] = ResourceLoader.readUtf16String(stream);
			}
			stream.readByte();
			stream.readByte();
			stream.readByte();
			stream.readByte();
			textList = new String[stream.readShort()];
			for (int i = 0; i < textList.length; i++) {
				textList[i] = ResourceLoader.readUtf16String(stream);
			}
			kind = stream.readByte();
			imageId = stream.readShort();
			index = stream.readShort();
			flagsValue = stream.readByte();
			// Kinds 2 and 3 hold an image id, which dispose releases.
			switch (kind) {
				case 2:
				case 3:
					ImageManager.acquire(imageId);
					break;
			}
			drops = new FrameData(stream);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
