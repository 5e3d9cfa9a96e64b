/*
 * Wraps MIDP record stores named by a fixed prefix plus an index. Each call opens its store, does
 * one operation and closes it, swallowing record-store errors: reads yield null, writes false, and
 * a missing store counts as empty.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {

	 public static void openStores(int length) {
		  for (int i = length - 1; i >= 0; i--) {
			   openStore(storeName(i), false);
		  }
	 }

	 private static void openStore(String name, boolean create) {
		  RecordStore store = null;
		  try {
			   // Opened only to make sure the store exists, then closed at once.
			   closeStore(store = RecordStore.openRecordStore(name, create));
		  } catch (RecordStoreException e) {
			   closeStore(store);

			   if (create) {
					return;
			   }

			   // Retry once with creation allowed; a failure then just returns, so recursion is
			   // one level deep.
			   openStore(name, true);
		  }
	 }

	 private static String storeName(int i) {
		  return "template.1p_" + i;
	 }

	 public static void resetStore(int storeIdx) {
		  String name = storeName(storeIdx);

		  try {
			   // A delete error, such as the store not existing, is ignored before the store is
			   // recreated empty.
			   RecordStore.deleteRecordStore(name);
		  } catch (RecordStoreException ex) {
		  }

		  openStore(name, true);
	 }

	 public static boolean hasRecords(int storeIdx) {
		  RecordStore store = null;
		  int records = 0;

		  try {
			   records = (store = RecordStore.openRecordStore(storeName(storeIdx), false)).getNumRecords();
		  } catch (RecordStoreException ex) {
		  }

		  closeStore(store);

		  if (records == 0) {
			   return false;
		  } else {
			   return true;
		  }
	 }

	 public static byte[] readRecord(int storeIdx, int index) {
		  RecordStore store = null;
		  byte[] record = null;
		  try {
			   // RMS record ids start at 1, so index 0 always yields null.
			   record = (store = RecordStore.openRecordStore(storeName(storeIdx), false)).getRecord(index);
		  } catch (RecordStoreException ex) {
		  }

		  closeStore(store);

		  return record;
	 }

	 public static boolean writeRecord(int storeIdx, int index, byte[] data) {
		  boolean success = false;
		  RecordStore store = null;

		  try {
			   (store = RecordStore.openRecordStore(storeName(storeIdx), false)).setRecord(index, data, 0, data.length);

			   success = true;
		  } catch (InvalidRecordIDException ignored) {
			   try {
					// Reached only when setRecord found no record with that id, so the store is
					// open; addRecord assigns the next id, which need not equal index.
					store.addRecord(data, 0, data.length);
					success = true;
			   } catch (RecordStoreException ex) {
			   }
		  } catch (RecordStoreException ignored) {
		  }

		  closeStore(store);

		  return success;
	 }

	 private static void closeStore(RecordStore store) {
		  if (store != null) {
			   try {
					store.closeRecordStore();
			   } catch (RecordStoreException ex) {
			   }
		  }
	 }
}
