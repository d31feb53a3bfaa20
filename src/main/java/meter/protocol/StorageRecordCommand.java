/*
 * Reads one stored record with a single sendAndReceive built from the slot. The raw reply is
 * logged and then returned through verifyReceivedFrame.
 */
package meter.protocol;

import android.util.Log;

import app.labresult.LabEntry;
import app.transport.MessageTransport;
import app.meter.command.CommandFormatter;
import app.model.ResultSource;
import app.model.Sample;

import java.util.Arrays;

public class StorageRecordCommand extends MeterCommand {
   public StorageRecordCommand(MessageTransport connection, ResultSource config, int readSize, int writeSize, int mode, int retryCount) {
      super(connection, config, readSize, writeSize, mode, retryCount);
   }

   @Override
   public LabEntry executeCommand(int slot, Sample user) {
      this.checkUserPermission(user);
      // Unlike the exchange pair used elsewhere, this is one request, with 34 passed alongside it.
      int[] response = this.connection.sendAndReceive(CommandFormatter.buildTemperatureRequest(slot), 34);
      Log.e("aaa111", "15:getStorageDataRecord");
      Log.e("aaa111", "16:" + Arrays.toString(response));
      return CommandFormatter.verifyReceivedFrame(response);
   }
}
