/*
 * Static helpers over MIDP record stores that swallow exceptions. Saving replaces the named store
 * with one holding a single record, and loading reads record 1 back, returning null on failure.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordStoreUtil {
	public static void deleteStore(String record) {
		// listRecordStores returns null when the suite has no stores, so there is nothing to
		// delete.
		if (RecordStore.listRecordStores() == null) {
			return;
		}
		try {
			RecordStore.deleteRecordStore(record);
		} catch (Exception e) {
		}
	}

	public static boolean hasRecords(String name) {
		try {
			// Opening with create false throws for a missing store, which ends in the catch and
			// returns false.
			RecordStore rs = RecordStore.openRecordStore(name, false);

			if (rs == null) {
				return false;
			}

			if (rs.getNumRecords() == 0) {
				rs.closeRecordStore();
				return false;
			}

			rs.closeRecordStore();

			return true;
		}
		catch (Exception ex) {
		}
		return false;
	}

	public static RecordStore openStore(String record) {
		try {
			return RecordStore.openRecordStore(record, true);
		} catch (Exception ex) {
			return null;
		}
	}

	public static void closeStore(RecordStore rs) {
		try {
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static void saveRecord(String name, byte[] data) {
		// Deleting first makes the new record the first in a fresh store, so loadRecord's
		// getRecord(1) finds it.
		deleteStore(name);

		RecordStore rs = openStore(name);

		if (rs == null) {
			return;
		}
		try {
			rs.addRecord(data, 0, data.length);
		}
		catch (Exception ex) {
		}
		closeStore(rs);
	}

	public static byte[] loadRecord(String name) {
		// openStore creates the store if it is missing, so loading an unsaved name leaves an empty
		// store behind; getRecord(1) then throws and null is returned.
		RecordStore rs = openStore(name);
		if (rs != null) {
			try {
				byte[] data = rs.getRecord(1);
				closeStore(rs);
				return data;
			}
			catch (Exception ex) {
				closeStore(rs);
			}
		}
		closeStore(rs);
		return null;
	}
}
