/*
 * Keeps MultiParamCommand's record reading but counts records with parsePageResult and the flag
 * true.
 */
package meter.protocol;

import model.RecordPage;
import app.transport.MessageTransport;
import app.meter.command.CommandFormatter;
import app.model.ResultSource;
import app.model.Sample;

public class SingleParamTimedCommand extends MultiParamCommand {
   public SingleParamTimedCommand(MessageTransport connection, ResultSource config, int readSize, int writeSize, int mode, int retryCount) {
      super(connection, config, readSize, writeSize, mode, retryCount);
   }

   /**
    * Does not call the inherited version, so paramMode is never probed or changed here.
    */
   @Override
   public RecordPage readParamCount(Sample user) {
      int[] response = connection.exchange(
              CommandFormatter.buildStorageIndexRequest(user));
      return CommandFormatter.parsePageResult(user, response, true);
   }
}
