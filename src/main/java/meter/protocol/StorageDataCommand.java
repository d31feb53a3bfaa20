/*
 * Replaces StorageRecordCommand's read with one request built only from the slot; its reply is
 * decoded by parseBodyComposition.
 */
package meter.protocol;

import app.labresult.LabEntry;
import app.transport.MessageTransport;
import app.meter.command.CommandFormatter;
import app.model.ResultSource;
import app.model.Sample;

public class StorageDataCommand extends StorageRecordCommand {
   public StorageDataCommand(MessageTransport connection, ResultSource config, int readSize, int writeSize, int mode, int retryCount) {
      super(connection, config, readSize, writeSize, mode, retryCount);
   }

   @Override
   public LabEntry executeCommand(int slot, Sample user) {
      checkUserPermission(user);
      // The user is checked but not sent, and the request also carries the argument 40.
      int[] response = connection.sendAndReceive(CommandFormatter.buildTemperatureRequestFine(slot), 40);
      return CommandFormatter.parseBodyComposition(response);
   }
}
