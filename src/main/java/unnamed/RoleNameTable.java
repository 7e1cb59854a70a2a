/*
 * Holds a static table, loaded from /Roles/setup, that pairs one-byte stat codes with names. A
 * code's position in the table is the index Role uses into its stats values. Lookups load the
 * table on first use while count is 0 or codes is null.
 */
package unnamed;

import java.io.DataInputStream;

public class RoleNameTable {
	public static String[] names;
	public static byte[] codes;
	public static int count;

	public RoleNameTable() {
		DataInputStream stream = ResourceLoader.openResource("/Roles/setup");
		load(stream);
		ResourceLoader.closeQuietly(stream);
	}

	public static int getStat1() {
		return getStat((byte) 1);
	}

	public static int getStat3() {
		return getStat((byte) 3);
	}

	public static int getStat5() {
		return getStat((byte) 5);
	}

	/**
	 * Reads a stat of the selected role. It returns 1 when there is no entity manager or no
	 * selected role.
	 */
	public static int getStat(byte stat) {
		if (MainCanvas.instance.gameState.entityManager == null) {
			return 1;
		}
		Role role = MainCanvas.instance.gameState.getSelectedEntry();
		if (role == null) {
			return 1;
		}
		return role.getStat(stat);
	}

	public static int indexOf(byte code) {
		if (count == 0 || codes == null) {
			new RoleNameTable();
		}
		for (int i = 0; i < count; i++) {
			if (code == codes[i]) {
				return i;
			}
		}
		return -1;
	}

	public static String nameOf(byte code) {
		if (count == 0 || codes == null) {
			new RoleNameTable();
		}
		for (int i = 0; i < count; i++) {
			if (code == codes[i]) {
				return names[i];
			}
		}
		return null;
	}

	/**
	 * Skips four bytes, reads a short count, then a name and code for each entry. Exceptions are
	 * ignored, so a failed load can leave later entries null.
	 */
	public void load(DataInputStream stream) {
		try {
			stream.readByte();
			stream.readByte();
			stream.readByte();
			stream.readByte();
			count = stream.readShort();
			names = new String[count];
			codes = new byte[count];
			for (int i = 0; i < count; i++) {
				names[i] = ResourceLoader.readUtf16String(stream);
				codes[i] = stream.readByte();
			}
		} catch (Exception e) {
		}
	}
}
