package meter.protocol;

import model.LabEntry;
import app.transport.MessageTransport;
import codec.CommandFormatter;
import types.UserConfig;
import types.UserSelector;

public class ProfileCommand extends MeterCommand {
   public ProfileCommand(MessageTransport connection, UserConfig config, int readSize, int writeSize, int mode, int retryCount) {
      super(connection, config, readSize, writeSize, mode, retryCount);
   }

   @Override
   public LabEntry executeCommand(int slot, UserSelector user) {
      checkUserPermission(user);
      int[] partA = connection.exchange(
              CommandFormatter.buildLabRequestA(slot, user));
      int[] partB = connection.exchange(
              CommandFormatter.buildLabRequestB(slot, user));
      return CommandFormatter.parseLabEntry(user, partA, partB);
   }
}
