package meter.protocol;

import model.LabEntry;
import model.ProfileEntry;
import model.StatusEntry;
import app.transport.MessageTransport;
import codec.CommandFormatter;
import types.UserConfig;
import types.UserSelector;
import errors.MeterException;

public class ExtendedQueryCommand extends MeterCommand {
   public ExtendedQueryCommand(MessageTransport connection, UserConfig config, int readSize, int writeSize, int mode, int retryCount) {
      super(connection, config, readSize, writeSize, mode, retryCount);
   }

   @Override
   public LabEntry executeCommand(int slot, UserSelector user) {
      throw new MeterException("");
   }

   public ProfileEntry readProfile() {
      int[] response = connection.exchange(
              CommandFormatter.buildProfileRequest());
      return CommandFormatter.parseProfile(response);
   }

   public StatusEntry readStatus() {
      int[] response = connection.exchange(
              CommandFormatter.buildStatusRequest());
      return CommandFormatter.parseStatus(response);
   }

   public ProfileEntry readSystemInfo() {
      int[] response = connection.exchange(
              CommandFormatter.buildSystemInfoRequest());
      return CommandFormatter.parseSystemInfo(response);
   }

   public LabEntry readRangeData(int x1, int y1) {
      int[] r1 = connection.exchange(
              CommandFormatter.buildRangeDataRequest((byte) 0x15, x1, y1));
      int[] r2 = connection.exchange(
              CommandFormatter.buildRangeDataRequest((byte) 0x16, x1, y1));
      int[] r3 = connection.exchange(
              CommandFormatter.buildRangeDataRequest((byte) 0x17, x1, y1));
      int[] r4 = connection.exchange(
              CommandFormatter.buildRangeDataRequest((byte) 0x18, x1, y1));
      int[] r5 = connection.exchange(
              CommandFormatter.buildRangeDataRequest((byte) 0x19, x1, y1));

      if (r1 == null || r2 == null || r3 == null || r4 == null || r5 == null) {
         return null;
      }
      return CommandFormatter.parseRangeData(r1, r2, r3, r4, r5);
   }
}
