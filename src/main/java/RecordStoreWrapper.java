import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/** Wrapper around Record-store functions
 * @see RecordStore
 */
public final class RecordStoreWrapper {

	private RecordStore recStore;

	String storeName;

	/** save Record; adds a new record if the given id does not exist
	 * 
	 * @return id of the saved record
	 * @see RecordStore
	 * @see loadRecord */
	public final int saveRecord(int rn, byte[] data) {
		try {
			// Opened with create set to true so the first save creates the store; loadRecord opens
			// without creating, so it returns null before any save.
			this.recStore = RecordStore.openRecordStore(storeName, true);

			try {
				// Probes whether the id exists; a missing id throws, and the record is appended
				// under a new id instead.
				this.recStore.getRecord(rn);
				this.recStore.setRecord(rn, data, 0, data.length);
			} catch (InvalidRecordIDException irie) {

				rn = this.recStore.addRecord(data, 0, data.length);
			} finally {
				this.recStore.closeRecordStore();
			}
		} catch (Exception ex) {
		}

		// If the store fails, the given id comes back unchanged.
		return rn;
	}

	/** load Record
	 * 
	 * @return record data, or null if it cannot be read
	 * @see RecordStore
	 * @see saveRecord */
	public final byte[] loadRecord(int id) {
		try {
			this.recStore = RecordStore.openRecordStore(storeName, false);
			try {
				return this.recStore.getRecord(id);
			} finally {
				this.recStore.closeRecordStore();
			}
		} catch (Exception ex1) {
		}
		return null;
	}

	public RecordStoreWrapper(String stName) {
		this.storeName = stName;
	}
}
