/*
 * Keeps a single byte-array blob per named RMS record store and reads it back. saveRecord deletes
 * every existing record before adding the new one, so a store holds at most one record after a
 * successful save. loadRecord relies on that when it reads only the first enumerated record. Both
 * open the store with creation enabled and close it on success or, through close, on failure.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {
  // 保存记录
  public static boolean saveRecord(String recordStoreName, byte[] recordData) {
    // 获得RMS
    RecordStore rms = null;
    try {
      // 打开连接，如果没有则创建
      rms = RecordStore.openRecordStore(recordStoreName, true);

      // 获得所有记录，并全部清空
      RecordEnumeration re = rms.enumerateRecords(null, null, false);
      // The enumeration is not kept updated, so deleting inside the loop does not change the ids
      // it still returns.
      while (re.hasNextElement()) {
        int id = re.nextRecordId();
        rms.deleteRecord(id);
      }

      // 向rms加入新记录
      int id = rms.addRecord(recordData, 0, recordData.length);

      // 将数据放入id对应的记录位置
      rms.setRecord(id, recordData, 0, recordData.length);

      if (rms != null) {
        rms.closeRecordStore(); // 关闭连接
      }

      return true;
    } catch (RecordStoreException rmse) {
      System.out.println( " save error1");
      rmse.printStackTrace();
      close(rms);
      return false;
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println( " save error1");
      close(rms);
      return false;
    }
  }

  // 加载记录
  public static byte[] loadRecord(String recordStoreName) {
    // 获得RMS
    RecordStore rms = null;
    byte[] bytes = null;
    try {
      // 打开连接，如果没有则创建
      rms = RecordStore.openRecordStore(recordStoreName, true);

      // 获得所有记录
      RecordEnumeration re = rms.enumerateRecords(null, null, true);

      // An empty store leaves bytes null.
      if (re.hasNextElement()) {// 是否有后一条记录(这里只有一条有效数据)
        // 获得记录数据
        bytes = rms.getRecord(re.nextRecordId());
      }
      if (rms != null) {
        rms.closeRecordStore(); // 关闭连接
      }
    } catch (RecordStoreException rmse) {
      rmse.printStackTrace();
      close(rms);
    } catch (Exception e) {
      e.printStackTrace();
      close(rms);
    }

    // Null means either nothing was saved or the load failed; callers cannot tell which.
    return bytes;
  }

  // Closes a store that a failed save or load left open.
  private static void close(RecordStore rms) {
    // rms is still null when openRecordStore itself threw.
    if (rms != null) {
      try {
        rms.closeRecordStore();
      } catch (RecordStoreException e) {
        // already closed: nothing left to release
      }
    }
  }
}
