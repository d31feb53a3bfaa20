package meter.protocol;

import model.LabEntry;
import app.transport.MessageTransport;
import codec.CommandFormatter;
import types.UserConfig;
import types.UserSelector;

public class StorageDataCommand extends StorageRecordCommand {
   public StorageDataCommand(MessageTransport connection, UserConfig config, int readSize, int writeSize, int mode, int retryCount) {
      super(connection, config, readSize, writeSize, mode, retryCount);
   }

   @Override
   public LabEntry executeCommand(int slot, UserSelector user) {
      checkUserPermission(user);
      int[] response = connection.sendAndReceive(CommandFormatter.buildStorageDataRequest(slot), 40);
      return CommandFormatter.parseStorageData(response);
   }
}
