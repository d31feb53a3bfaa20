package meter.protocol;

import model.DeviceInfo;
import model.LabEntry;
import app.transport.MessageTransport;
import codec.CommandFormatter;
import types.ParamId;
import types.UserConfig;
import types.UserSelector;
import errors.CommandLengthException;

public class ProjectCodeCommand extends MeterCommand {
   public ProjectCodeCommand(MessageTransport connection, UserConfig config, int readSize, int writeSize, int mode, int retryCount) {
      super(connection, config, readSize, writeSize, mode, retryCount);
   }

   @Override
   public DeviceInfo readMeterInfo() {
      try {
         int[] response = connection.exchange(
                 CommandFormatter.buildProjectCodeRequest(ParamId.ProjectCode));
         return CommandFormatter.parseProjectCode(response);
      } catch (CommandLengthException ex) {
         return null;
      }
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
