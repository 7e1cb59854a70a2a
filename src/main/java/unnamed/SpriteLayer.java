/*
 * Stores one scene's sprites as parallel arrays indexed by sprite, filled once from a stream by
 * the constructor. Sprites of up to three draw layers sit contiguously, layer 0 first, and
 * drawRange clips one layer's sprites to a viewport. updateAnimation walks a sprite along its list
 * of FrameOffset waypoints, alternating between holding at a waypoint and stepping toward the next
 * one through the supplied Role; that Role can pause the game and hide the sprite. release unloads
 * touch scripts and drops the per-sprite arrays.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 精灵层，保存某个场景精灵层的数据和更新逻辑
 */
public class SpriteLayer {

	// VARIABLE DECLARATIONS
	// properties
	public int[] types; // 精灵类型
	public int[] xs; // X position in pixels
	public int[] ys; // Y position in pixels
	public byte[] flags; // 标志
	public byte[] speeds; // 移动速度
	public byte[] directions; // 当前方向
	public Rect[] boxes; // 单元矩形
	public int[] layerCounts; // 各分层的精灵数量
	public FrameOffset[][] frames; // frame information
	public int[] frameTimers; // 帧动画计时器
	public int[] frameIndices; // 当前帧索引
	public boolean[] forward; // 方向
	public boolean[] waiting; // holding the current frame
	public boolean[] visible; // 是否可见
	public int[] roleIds; // role id, -1 for none
	public int[] spriteIds; // 精灵对象句柄ID
	public int[] groupIds; // group id of the role
	public String[] idleScripts; // 待机脚本
	public String[] touchScripts; // 触摸脚本
	public String[] hitScripts; // 击打脚本
	public String[] exitScripts; // 退出脚本
	public int count; // 精灵总数
	public int mapId;

	/**
	 * These are scratch references shared between calls; each update or draw overwrites them.
	 */
	FrameOffset currentFrame = null;
	FrameOffset targetFrame = null;
	Animation currentSprite = null;

	// Constructor
	public SpriteLayer(DataInputStream in, int mapId) {
		this.mapId = mapId;
		load(in);
	}

	// Methods
	// 获取精灵在映射中的矩形
	public Rect getBox(int index) {
		// Sprite ids key the shared slot table, including the negative temporary ids assigned in
		// load.
		Animation s = MainCanvas.instance.gameState.slotTable.get(spriteIds[index]);
		return s.boundsAt(xs[index], ys[index]);
	}

	// 绘制在矩形区域内的精灵
	public void drawRange(byte layer, Graphics g, int regX, int regY, int regW, int regH) {
		// A layer's sprites occupy indices [offset, offset + layerCounts[layer]); with counts
		// {3,5,2}, layer 2 covers indices 8 and 9.
		int offset = countBefore(layer); // 起始偏移
		int num = layerCounts[layer] + offset; // 结束索引
		Animation sprite = null;

		for(int i = offset; i < num; i++) {
			sprite = MainCanvas.instance.gameState.slotTable.get(spriteIds[i]);
			if(visible[i])
			// 仅在精灵的可见框与矩形区域有重叠时绘制，跳过所有其他精灵
			if(MathUtil.rectOverlap(regX, regY, regW, regH, xs[i] + boxes[i].x,
			ys[i] + boxes[i].y, boxes[i].width, boxes[i].height)) {
				// Subtracting the region origin gives region-relative coordinates: a sprite at
				// (120,60) in a region at (100,50) is drawn at (20,10).
				sprite.draw(g, xs[i] - regX, ys[i] - regY);
			}
		}
	}

	// 获取指定分层之前所有分层的精灵总数
	public int countBefore(byte layer) {
		int total = 0;
		// Only layers 0 to 2 are summed; any other value yields 0, the same offset as layer 0.
		switch(layer) {
			case 0:
				break;
			case 1:
				total += layerCounts[0];
				break;
			case 2:
				total += layerCounts[0];
				total += layerCounts[1];
				break;
			default:
				break;
		}
		return total;
	}

	// 绘制索引指定的精灵
	// referencing offset values for drawing in rectangle
	public void drawSprite(int index, Graphics g, int regX, int regY) {
		// Only negative role ids are drawn here; load stores the id minus one, so a file value of 0
		// is drawn.
		if(visible[index] && roleIds[index] < 0) {
			currentSprite = MainCanvas.instance.gameState.slotTable.get(spriteIds[index]);
			// Drawing is skipped when the slot table has no animation for the id.
			if(currentSprite != null) currentSprite.draw(g, xs[index] - regX, ys[index] - regY);
		}
	}

	// 更新指定精灵
	public void updateAnimation(TileMap map, Role role, int index) {
		// Nothing happens for a hidden map, an empty layer, a null role, an out-of-range index or
		// a hidden sprite.
		if(map.visible == false) return;
		if(count == 0 || role == null) return; // 空层或无主角色
		if(index >= 0 && index < count) { // 索引在范围内
			if(visible[index] == false) return;
			// 更新帧与移动
			int framesLength = frames[index].length; // 精灵帧总数
			// A single waypoint means the sprite never moves.
			if(framesLength == 1) return; // 只有一帧时无需更新
			// This stays -1 unless a move is attempted, so holds and unknown directions never
			// reach the flag check below.
			int dummy = -1; // 接收移动方法的返回值
			currentFrame = frames[index][frameIndices[index]];
			// waiting means holding the current frame; otherwise the sprite is moving toward
			// the next frame.
			if(waiting[index]) {
				role.setDirection((byte) -1);
				frameTimers[index]++;
				// The timer is counted in eighths, so the frame's layer value is the hold time in
				// units of 8 calls: a value of 2 releases on the 16th call, and 0 releases on the
				// next call.
				if((frameTimers[index] >> 3) >= currentFrame.layer) {
					frameTimers[index] = 0;
					if(forward[index]) {
						if(frameIndices[index] >= (framesLength - 1)) {
							// At the last waypoint, if the first waypoint lies inside the 16-pixel
							// square at the last one, the path is treated as a loop and restarts
							// at index 0; otherwise the sprite turns back.
							if(MathUtil.rectOverlap(frames[index][0].offsetX,
									frames[index][0].offsetY, 1, 1,
									frames[index][framesLength - 1].offsetX,
									frames[index][framesLength - 1].offsetY,
									16,
									16)) {
								frameIndices[index] = 0;
								forward[index] = true;
							} else {
								forward[index] = false;
							}
						}
					} else {
						// Reaching index 0 while going backward turns the sprite forward again.
						if(frameIndices[index] == 0) {
							forward[index] = true;
						}
					}
					waiting[index] = false;
				}
			} else {
				// update frame
				int targetIndex = forward[index] ? (frameIndices[index] + 1) : (frameIndices[index] - 1);
				targetFrame = frames[index][targetIndex];
				if(forward[index]) {
					// Forward legs use the current waypoint's alpha as the direction: 0 decreases
					// y, 1 increases y, 2 decreases x, 3 increases x.
					switch(currentFrame.alpha) {
						case 0:
							dummy = role.tryMove((byte) 0);
							// The step is taken only when tryMove returns -1; any other value
							// leaves the sprite in place for this call.
							if(dummy == -1) {
								ys[index] -= (role.getStepSize());
								// Overshooting is corrected by snapping both coordinates to the
								// target, after which the sprite holds there; e.g. at y=40 with
								// step 4 and target y=38, y becomes 36 and is snapped to 38.
								if(ys[index] <= targetFrame.offsetY) {
									ys[index] = targetFrame.offsetY;
									xs[index] = targetFrame.offsetX;
									frameIndices[index] = targetIndex;
									waiting[index] = true;
								}
							}
							break;
						case 1:
							dummy = role.tryMove((byte) 1);
							if(dummy == -1) {
								ys[index] += (role.getStepSize());
								if(ys[index] >= targetFrame.offsetY) {
									ys[index] = targetFrame.offsetY;
									xs[index] = targetFrame.offsetX;
									frameIndices[index] = targetIndex;
									waiting[index] = true;
								}
							}
							break;
						case 2:
							dummy = role.tryMove((byte) 2);
							if(dummy == -1) {
								xs[index] -= (role.getStepSize());
								if(xs[index] <= targetFrame.offsetX) {
									ys[index] = targetFrame.offsetY;
									xs[index] = targetFrame.offsetX;
									frameIndices[index] = targetIndex;
									waiting[index] = true;
								}
							}
							break;
						case 3:
							dummy = role.tryMove((byte) 3);
							if(dummy == -1) {
								xs[index] += (role.getStepSize());
								if(xs[index] >= targetFrame.offsetX) {
									ys[index] = targetFrame.offsetY;
									xs[index] = targetFrame.offsetX;
									frameIndices[index] = targetIndex;
									waiting[index] = true;
								}
							}
							break;
						default:
							break;
					}
					} else {
					// Backward legs replay the leg that leaves the target waypoint, in reverse, so
					// the target's alpha is used with each direction swapped: 0 increases y, 1
					// decreases y, 2 increases x, 3 decreases x.
					switch(targetFrame.alpha) {
						case 0:
							dummy = role.tryMove((byte) 1);
							if(dummy == -1) {
								ys[index] += (role.getStepSize());
								if(ys[index] >= targetFrame.offsetY) {
									ys[index] = targetFrame.offsetY;
									xs[index] = targetFrame.offsetX;
									frameIndices[index] = targetIndex;
									waiting[index] = true;
								}
							}
							break;
						case 1:
							dummy = role.tryMove((byte) 0);
							if(dummy == -1) {
								ys[index] -= (role.getStepSize());
								if(ys[index] <= targetFrame.offsetY) {
									ys[index] = targetFrame.offsetY;
									xs[index] = targetFrame.offsetX;
									frameIndices[index] = targetIndex;
									waiting[index] = true;
								}
							}
							break;
						case 2:
							dummy = role.tryMove((byte) 3);
							if(dummy == -1) {
								xs[index] += (role.getStepSize());
								if(xs[index] >= targetFrame.offsetX) {
									ys[index] = targetFrame.offsetY;
									xs[index] = targetFrame.offsetX;
									frameIndices[index] = targetIndex;
									waiting[index] = true;
								}
							}
							break;
						case 3:
							dummy = role.tryMove((byte) 2);
							if(dummy == -1) {
								xs[index] -= (role.getStepSize());
								if(xs[index] <= targetFrame.offsetX) {
									ys[index] = targetFrame.offsetY;
									xs[index] = targetFrame.offsetX;
									frameIndices[index] = targetIndex;
									waiting[index] = true;
								}
							}
							break;
						default:
							break;
					}
				}
			}
			// With flag 1, a tryMove result of -10, -11 or -12 pauses the game state and hides the
			// sprite, which also stops later updates and draws of it.
			if(flags[index] == 1) {
				switch(dummy) {
					case -12:
					case -11:
					case -10:
										MainCanvas.instance.gameState.paused = true;
										visible[index] = false;
										break;
					default: break; // nothing
				}
			}
		} //~end index in range
	}

	/**
	 * Touch scripts are unloaded through the script VM before touchScripts is cleared, since the
	 * loop reads that array.
	 */
	public void release() {
		// 卸载触摸脚本
		for(int i = 0; i < count; i++)
			if(touchScripts[i] != null) ScriptVm.instance.unloadScript(touchScripts[i]);
		types = null;
		xs = null;
		ys = null;
		speeds = null;
		directions = null;
		boxes = null;
		frames = null;
		roleIds = null;
		groupIds = null;
		spriteIds = null;
		idleScripts = null;
		touchScripts = null;
		hitScripts = null;
		exitScripts = null;
	}

	private void load(DataInputStream in) {
		// loads sprite data from the stream
		// aShort is a temporary short variable
		int aShort;
		try {
			count = in.readShort(); // 1
			types = new int[count]; // 2
			xs = new int[count]; // 3
			ys = new int[count]; // 4
			flags = new byte[count]; // 5
			speeds = new byte[count]; // 6
			directions = new byte[count]; // 7
			boxes = new Rect[count]; // 8
			layerCounts = new int[3]; // 9
			frameTimers = new int[count];
			frameIndices = new int[count];
			forward = new boolean[count];
			waiting = new boolean[count];
			visible = new boolean[count];
			frames = new FrameOffset[count][];
			roleIds = new int[count];
			groupIds = new int[count];
			spriteIds = new int[count];
			idleScripts = new String[count];
			touchScripts = new String[count];
			hitScripts = new String[count];
			exitScripts = new String[count];
			// Temporary ids count down from -2, so each unset sprite gets a distinct id that never
			// equals the -1 marker.
			int tmpId = -2;

			// Each record reads type, x and y as shorts; flag, speed and direction as bytes; four
			// box shorts; role, group and sprite ids as shorts; four UTF-16 script names; then a
			// frame count and that many FrameOffsets.
			for(int i = 0; i < count; i++) {
				forward[i] = true;
				visible[i] = true;
				types[i] = in.readShort(); // 1
				xs[i] = in.readShort(); // 2
				ys[i] = in.readShort(); // 3
				flags[i] = in.readByte(); // 4
				speeds[i] = in.readByte(); // 5
				directions[i] = in.readByte(); // 6
				boxes[i] = new Rect(in.readShort(), in.readShort(),
				in.readShort(), in.readShort());
				// role id, minus one after reading
				roleIds[i] = in.readShort();
				roleIds[i]--;
				// group id
				groupIds[i] = in.readShort();
				// 动画ID，-1表示未设置，此时分配一个唯一的负数临时ID
				spriteIds[i] = in.readShort();
				if(spriteIds[i] == -1) {
					spriteIds[i] = tmpId--;
				}
				String tmpString;
				// 依次读取四个脚本名
				tmpString = ResourceLoader.readUtf16String(in);
				// An empty name becomes null; any other name gets ".scr" appended, e.g. "door"
				// becomes "door.scr".
				if(tmpString == null || tmpString.equals(""))
				idleScripts[i] = null;
				else idleScripts[i] = tmpString + ".scr";
				tmpString = ResourceLoader.readUtf16String(in);
				if(tmpString == null || tmpString.equals(""))
				touchScripts[i] = null;
				else touchScripts[i] = tmpString + ".scr";
				tmpString = ResourceLoader.readUtf16String(in);
				if(tmpString == null || tmpString.equals(""))
				hitScripts[i] = null;
				else hitScripts[i] = tmpString + ".scr";
				tmpString = ResourceLoader.readUtf16String(in);
				if(tmpString == null || tmpString.equals(""))
				exitScripts[i] = null;
				else exitScripts[i] = tmpString + ".scr";
				aShort = in.readShort();
				frames[i] = new FrameOffset[aShort];
				for(int f = 0; f < aShort; f++) {
					frames[i][f] = new FrameOffset(in);
				}
				// A sprite whose first waypoint has a hold time starts out holding.
				if(frames[i][0].layer > 0)
				waiting[i] = true;
				// The x and y read above are overwritten, so a sprite starts at its first
				// waypoint.
				xs[i] = frames[i][0].offsetX;
				ys[i] = frames[i][0].offsetY;
			}
		}
		catch(Exception ex) {
			// A read failure is printed and swallowed, leaving the remaining entries at their
			// defaults.
			ex.printStackTrace();
		}
		return;
	}
}
