package meter.protocol;

import model.LabEntry;
import model.RecordPage;
import app.transport.MessageTransport;
import codec.CommandFormatter;
import types.UserConfig;
import types.UserSelector;

public class LastRecordCommand extends MeterCommand {
   public LastRecordCommand(MessageTransport connection, UserConfig config, int readSize, int writeSize, int mode, int retryCount) {
      super(connection, config, readSize, writeSize, mode, retryCount);
   }

   @Override
   public LabEntry executeCommand(int slot, UserSelector user) {
      checkUserPermission(user);
      int[] partA = connection.exchange(
              CommandFormatter.buildLabRequestA(slot, user));
      int[] partB = connection.exchange(
              CommandFormatter.buildLabRequestB(slot, user));
      return CommandFormatter.parseLastRecord(user, partA, partB, true);
   }

   @Override
   public RecordPage readParamCount(UserSelector user) {
      int[] response = connection.exchange(
              CommandFormatter.buildRecordPageRequest(user));
      return CommandFormatter.parsePageResult(user, response, false);
   }
}
