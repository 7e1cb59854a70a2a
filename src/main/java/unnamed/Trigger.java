/*
 * Holds a named trigger rectangle and resolves its script name to an integer id, or -1 when there
 * is none.
 */
package unnamed;

public class Trigger {
	public int id;
	public String name; // trigger名称
	public Rect box; // 触发器矩形区域
	public int scriptId; // 关联的脚本ID

	public Trigger(int id, String name, Rect box, String script) {
		this.id = id;
		this.name = name;
		this.box = box;
		// Both "12.scr" and "12" give 12; a non-numeric name throws NumberFormatException.
		if(script == null || script.equals("")) scriptId = -1;
		// 脚本名为整数ID，可带.scr后缀
		else if(script.endsWith(".scr")) scriptId = Integer.parseInt(script.substring(0, script.length() - 4));
		else scriptId = Integer.parseInt(script);
	}

	public void clear() {
		name = null;
		box = null;
	}
}
