package meter.protocol;

import android.util.Log;

import model.LabEntry;
import app.transport.MessageTransport;
import codec.CommandFormatter;
import types.UserConfig;
import types.UserSelector;

import java.util.Arrays;

public class StorageRecordCommand extends MeterCommand {
   public StorageRecordCommand(MessageTransport connection, UserConfig config, int readSize, int writeSize, int mode, int retryCount) {
      super(connection, config, readSize, writeSize, mode, retryCount);
   }

   @Override
   public LabEntry executeCommand(int slot, UserSelector user) {
      this.checkUserPermission(user);
      int[] response = this.connection.sendAndReceive(CommandFormatter.buildStorageRecordRequest(slot), 34);
      Log.e("aaa111", "15:getStorageDataRecord");
      Log.e("aaa111", "16:" + Arrays.toString(response));
      return CommandFormatter.parseStorageRecord(response);
   }
}
