/*
 * Reads one stored record for a slot and user. After the user check it sends a reading request and
 * then an average-reading request, decoding both with CommandFormatter.parseBloodPressureFlagged.
 */
package meter.protocol;

import app.labresult.LabEntry;
import app.transport.MessageTransport;
import app.meter.command.CommandFormatter;
import app.model.ResultSource;
import app.model.Sample;

public class SecondaryParamCommand extends MeterCommand {
   public SecondaryParamCommand(MessageTransport connection, ResultSource config, int readSize, int writeSize, int mode, int retryCount) {
      super(connection, config, readSize, writeSize, mode, retryCount);
   }

   @Override
   public LabEntry executeCommand(int slot, Sample user) {
      checkUserPermission(user);
      int[] partA = connection.exchange(
              CommandFormatter.buildReadingRequest(slot, user));
      int[] partB = connection.exchange(
              CommandFormatter.buildAverageReadingRequest(slot, user));
      return CommandFormatter.parseBloodPressureFlagged(user, partA, partB);
   }
}
