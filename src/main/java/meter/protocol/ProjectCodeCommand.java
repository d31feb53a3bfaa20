/*
 * Reads stored records with the reading and average-reading exchange pair, decoded by
 * parseBloodPressureFull. It also narrows which errors readMeterInfo turns into null.
 */
package meter.protocol;

import app.labresult.SampleResult;
import app.labresult.LabEntry;
import app.transport.MessageTransport;
import app.meter.command.CommandFormatter;
import app.model.ResultSource;
import app.model.Sample;
import exception.CommandLengthException;

public class ProjectCodeCommand extends MeterCommand {
   public ProjectCodeCommand(MessageTransport connection, ResultSource config, int readSize, int writeSize, int mode, int retryCount) {
      super(connection, config, readSize, writeSize, mode, retryCount);
   }

   /**
    * Only CommandLengthException becomes null here. Any other exception propagates, whereas the
    * base version swallows all of them.
    */
   @Override
   public SampleResult readMeterInfo() {
      try {
         int[] response = connection.exchange(
                 CommandFormatter.buildProjectInfoRequest());
         return CommandFormatter.parseProjectInfo(response);
      } catch (CommandLengthException ex) {
         return null;
      }
   }

   @Override
   public LabEntry executeCommand(int slot, Sample user) {
      checkUserPermission(user);
      int[] partA = connection.exchange(
              CommandFormatter.buildReadingRequest(slot, user));
      int[] partB = connection.exchange(
              CommandFormatter.buildAverageReadingRequest(slot, user));
      return CommandFormatter.parseBloodPressureFull(user, partA, partB);
   }
}
