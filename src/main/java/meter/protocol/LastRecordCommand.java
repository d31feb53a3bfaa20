/*
 * Reads stored records with a reading exchange and an average-reading exchange, decoded by
 * parseBloodPressureBasic. Record counts come from parsePageResult rather than the base
 * parseRecordPage.
 */
package meter.protocol;

import app.labresult.LabEntry;
import model.RecordPage;
import app.transport.MessageTransport;
import app.meter.command.CommandFormatter;
import app.model.ResultSource;
import app.model.Sample;

public class LastRecordCommand extends MeterCommand {
   public LastRecordCommand(MessageTransport connection, ResultSource config, int readSize, int writeSize, int mode, int retryCount) {
      super(connection, config, readSize, writeSize, mode, retryCount);
   }

   @Override
   public LabEntry executeCommand(int slot, Sample user) {
      checkUserPermission(user);
      int[] partA = connection.exchange(
              CommandFormatter.buildReadingRequest(slot, user));
      int[] partB = connection.exchange(
              CommandFormatter.buildAverageReadingRequest(slot, user));
      // Same exchange pair as its siblings; the difference is the true flag passed to the parser.
      return CommandFormatter.parseBloodPressureBasic(user, partA, partB, true);
   }

   /**
    * Decodes the storage index reply with parsePageResult and the flag false, replacing the base
    * parseRecordPage.
    */
   @Override
   public RecordPage readParamCount(Sample user) {
      int[] response = connection.exchange(
              CommandFormatter.buildStorageIndexRequest(user));
      return CommandFormatter.parsePageResult(user, response, false);
   }
}
