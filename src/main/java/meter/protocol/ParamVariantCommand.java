package meter.protocol;

import app.transport.MessageTransport;
import types.UserConfig;

public class ParamVariantCommand extends MultiParamCommand {
   public ParamVariantCommand(MessageTransport connection, UserConfig config, int readSize, int writeSize, int mode, int retryCount) {
      super(connection, config, readSize, writeSize, mode, retryCount);
   }
}
