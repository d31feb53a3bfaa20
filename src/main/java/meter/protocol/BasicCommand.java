package meter.protocol;

import app.transport.MessageTransport;
import types.UserConfig;

public class BasicCommand extends StandardCommand {
   public BasicCommand(MessageTransport connection, UserConfig config, int readSize, int writeSize, int mode, int retryCount) {
      super(connection, config, readSize, writeSize, mode, retryCount);
   }
}
