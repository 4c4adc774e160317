import javax.microedition.rms.RecordStore;

/**
 * One RMS record store. Records are addressed by id; ids below a written one are created empty.
 */
public class SaveStore {

  public RecordStore records;

  public SaveStore(String name) {
    try {
      records = RecordStore.openRecordStore(name, true);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Returns the record's bytes, or null when it is missing or empty.
   */
  public byte[] read(int id) {
    try {
      return records.getRecord(id);
    }
    catch (Exception ex) {
      return null;
    }
  }

  public void write(int id, byte[] data) {
    try {
      while (records.getNextRecordID() <= id) {
        records.addRecord(null, 0, 0);
      }
      records.setRecord(id, data, 0, data.length);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
