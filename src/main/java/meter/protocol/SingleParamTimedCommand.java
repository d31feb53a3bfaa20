package meter.protocol;

import model.RecordPage;
import app.transport.MessageTransport;
import codec.CommandFormatter;
import types.UserConfig;
import types.UserSelector;

public class SingleParamTimedCommand extends MultiParamCommand {
   public SingleParamTimedCommand(MessageTransport connection, UserConfig config, int readSize, int writeSize, int mode, int retryCount) {
      super(connection, config, readSize, writeSize, mode, retryCount);
   }

   @Override
   public RecordPage readParamCount(UserSelector user) {
      int[] response = connection.exchange(
              CommandFormatter.buildRecordPageRequest(user));
      return CommandFormatter.parsePageResult(user, response, true);
   }
}
