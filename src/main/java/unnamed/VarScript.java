/*
 * Loads a table of numeric variables from a stream and computes their values. Each entry has a
 * kind byte and a text; load parses each text into an int array, evaluates every entry into
 * values, copies the entries for codes 3 and 5 into codes 2 and 4, and keeps the value for code 13
 * in result. Entries are found by code through RoleNameTable.indexOf. evaluate can run again with
 * keepOldOnNonAccumulate set, so that increments are added to the current values instead of
 * resetting them.
 */
package unnamed;

import java.io.DataInputStream;

public class VarScript {
	public byte[] kinds; // 0: 单个数值 1: 无表达式 2: 初值和增量 其他: 复合表达式
	public String[] names; // 每个变量读入的文本
	public int[][] expressions;  // 解析后的表达式
	public int count;  // 变量个数
	public int[] values; // 各变量的当前值
	public int result; // 数值
	/**
	 * When false, a keep-old pass leaves kind 2 entries unchanged instead of adding their
	 * increment.
	 */
	public boolean accumulate = true;

	public VarScript(DataInputStream dis) {
		load (dis);
	}
	// 释放相关资源
	public void clear () {
		kinds = null;
		names = null;
		expressions = null;
		values = null;
	}
	// 从文件中加载数据
	public void load (DataInputStream dis) {

		try {
			// 跳过 4 字节的文件头
			dis.readByte ();
			dis.readByte ();
			dis.readByte ();
			dis.readByte ();
			// Every per-entry array below is sized by this count.
			count = dis.readShort (); // 变量个数
			names = new String[count];
			expressions = new int[count][];
			kinds = new byte[count];
			for (int i = 0; i < count; i++) {
				kinds [i] = dis.readByte ();
				names[i] = ResourceLoader.readUtf16String(dis);	// 第 i 个变量的文本
				// parseArgs builds arrays only for kinds 0 and 2; any other kind is stored as
				// null, which evaluate skips.
				expressions[i] = parseArgs(names[i], kinds[i]);	// 解析第 i 个变量
			}

			values = new int[count];
			// false marks the first pass, so kind 0 and kind 2 entries take their initial value
			// expressions[i][0].
			evaluateAll(values, false);
			// Runs after evaluation, so the copies overwrite whatever evaluate gave codes 2 and 4.
			applyCopies();	// 复制关联的数值

			int resultIndex = RoleNameTable.indexOf((byte) 13); // 求取数值
			if (resultIndex >= 0) {
				result = values[resultIndex];
			}
		} catch (Exception e) {
			e.printStackTrace ();
		}
	}

	public void applyCopies () {
		int maxHpIndex = RoleNameTable.indexOf((byte) 3);
		int hpIndex = RoleNameTable.indexOf((byte) 2);
		if (hpIndex >= 0 && maxHpIndex >= 0)
			values[hpIndex] = values[maxHpIndex];

		int maxMpIndex = RoleNameTable.indexOf((byte) 5);
		int mpIndex = RoleNameTable.indexOf((byte) 4);
		if (mpIndex >= 0 && maxMpIndex >= 0)
			values[mpIndex] = values[maxMpIndex];
	}

	// 求取表式的值
	public void evaluateAll(int[] inputs, boolean keepOldOnNonAccumulate) {
		for (int i = 0; i < count; i++) {
			evaluate (i, inputs, keepOldOnNonAccumulate);
		}
	}
	public void evaluate(int i, int[] inputs, boolean keepOldOnNonAccumulate) {
		if (expressions[i] == null)
			return ;
		else if (kinds[i] == 1)
			inputs[i]=0;
		else if(kinds[i] == 2) {	// 初值和增量
			// Kind 2 data is {initial, increment}: for {10, 3} the first pass sets 10, and each
			// later keep-old pass with accumulate set adds 3, giving 13, then 16.
			if (keepOldOnNonAccumulate) {
				if (accumulate) {
					inputs[i] += expressions[i][1];
				}
			} else {
				inputs[i] = expressions[i][0];
			}
		} else if(kinds[i] == 0) // 数值情形
		{
			if (!keepOldOnNonAccumulate) {
				inputs[i] = expressions[i][0];
			}
		} else { // 复合表达式
			// Composite layout: a first operand pair (value, type), then groups of four whose
			// second int is the operator (5 add, 6 subtract, 7 multiply, 8 divide) and whose third
			// and fourth ints are the next operand pair. Operators apply left to right with no
			// precedence, so {2,0, x,5,3,0, x,7,4,0} gives (2+3)*4 = 20; an unknown operator
			// leaves the result unchanged.
			int index = 0;
			int length = expressions[i].length;	// 表达式数组的长度
			int result = resolveValue(expressions[i][index], expressions[i][index + 1]);
			index += 2;
			if (length == 2) {
				inputs[i] = result;
			} else {
				while (index < length) {
					int value = resolveValue(expressions[i][index + 2], expressions[i][index + 3]);

					switch (expressions[i][index + 1]) {
						case 5: result += value;
							break;
						case 6: result -= value;
							break;
						case 7: result *= value;
							break;
						case 8: result /= value;
							break;
					}
					index += 4;
				}
				inputs [i] = result;
			}
		}
	}

	// 按类型取操作数的值
	public int resolveValue(int var, int type) {
		Role role = MainCanvas.instance.gameState.getSelectedEntry ();

		// Type 0 is a literal. Types 1 to 4 read this table's entry for code 1, 1, 3 or 5, but
		// types 2 to 4 call RoleNameTable getters instead when a role is selected. A code that is
		// not found gives 0, and any other type returns var unchanged.
		switch (type) {
			case 0: // 常量
				return var;
			case 1:
				int index = RoleNameTable.indexOf((byte) 1);
				if (index < 0) return 0;
				return values[index];
			case 2:
				if (role == null) {
					int aptIndex = RoleNameTable.indexOf((byte) 1);
					if (aptIndex < 0) return 0;
					return values[aptIndex];
				}
				return RoleNameTable.getStat1();
			case 3:
				if (role == null) {
					int maxHpIndex = RoleNameTable.indexOf((byte) 3);
					if (maxHpIndex < 0) return 0;
					return values[maxHpIndex];
				}
				return RoleNameTable.getStat3();
			case 4:
				if (role == null) {
					int maxMpIndex = RoleNameTable.indexOf((byte) 5);
					if (maxMpIndex < 0) return 0;
					return values[maxMpIndex];
				}
				return RoleNameTable.getStat5();
		}

		return var;
	}

	// 求自定义值
	public int getValue(byte code) {
		// getValue and setValue ignore codes that indexOf does not find; getValue then returns 0.
		int index = RoleNameTable.indexOf(code);
		if (index >= 0) {
			return values[index];
		}
		return 0;
	}

	// 设置自定义值
	public void setValue(byte code, int value) {
		int index = RoleNameTable.indexOf(code);
		if (index >= 0) {
			values[index] = value;
		}
	}

	// 求取某个变量的文本
	public String getName(byte code, boolean flag) {
		int index = RoleNameTable.indexOf(code);
		if (index >= 0) {
			return names[index];
		}
		return null;
	}

	// 解析表达式文本
	public int[] parseArgs(String expr, int kind) {
		if (kind == 1)
			return null;
		else if (kind == 2) {
			String[] pieces = ResourceLoader.split(expr, ',');
			int[] data = new int[pieces.length];
			for (int j = 0; j < pieces.length; j++) {
				data[j] = Integer.parseInt (pieces[j]);
			}
			return data;
		} else if (kind == 0){
			int data[]=new int[1];
			// Integer.parseInt throws on non-numeric text, and load's catch only prints that
			// exception.
			data[0] = Integer.parseInt (expr);
			return data;
		}
		return null;
	}
}
