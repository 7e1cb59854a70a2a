/*
 * Entry point for the MIDlet lifecycle: startApp records the first instance, creates the
 * MainCanvas once, resumes it on later starts and then shows it, while pauseApp tells the canvas
 * to stop.
 */
package LorveDor.Ast2Game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

/**
 * 游戏的 MIDlet 入口类。
 */
public class GameLet extends MIDlet {
	public static GameLet instance;
	public MainCanvas myScreen;	// 游戏的屏幕

	/**
	 * 游戏的入口
	 */
	public void startApp() {
		if (instance == null)
			instance = this;
		// A restart after a pause reuses the existing canvas, so the game state it holds survives.
		if (this.myScreen == null){
			this.myScreen = new MainCanvas (); // 创建游戏的屏幕
		} else {			
			this.myScreen.showNotify();	// 恢复游戏画面的刷新
		}
		Display.getDisplay (this).setCurrent (this.myScreen); // 将游戏的屏幕在前台运行
	}

	/**
	 * 游戏的暂停
	 */
	public void pauseApp() {
		// 游戏的屏幕存在时，通知其暂停
		if (this.myScreen != null) {
			this.myScreen.hideNotify ();
		}
	}

	/**
	 * 游戏的销毁
	 * @param unconditional 销毁的标志位
	 */
	public void destroyApp (boolean unconditional) {}
}
