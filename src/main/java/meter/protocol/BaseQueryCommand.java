/*
 * Passes every constructor argument unchanged to StandardCommand and adds no behaviour of its own.
 */
package meter.protocol;

import app.transport.MessageTransport;
import app.model.ResultSource;

public class BaseQueryCommand extends StandardCommand {
   public BaseQueryCommand(MessageTransport connection, ResultSource config, int readSize, int writeSize, int mode, int retryCount) {
      super(connection, config, readSize, writeSize, mode, retryCount);
   }
}
