/*
 * Base class for every meter command. It holds the shared transport and the meter configuration,
 * sets the transport's read size, write size, mode and retry count on construction, and provides
 * the common exchanges. Subclasses implement executeCommand, and most of them call
 * checkUserPermission first. Each public read sends a request built by CommandFormatter and
 * decodes the reply with the matching parser.
 */
package meter.protocol;

import android.util.Log;

import app.labresult.SampleResult;
import app.labresult.LabEntry;
import model.RecordPage;
import app.labresult.TextResult;
import app.transport.MessageTransport;
import app.meter.command.CommandFormatter;
import app.model.ResultSource;
import app.model.Sample;
import exception.MeterException;

import java.util.Date;

public abstract class MeterCommand {
   protected final MessageTransport connection;
   private ResultSource meterConfig;

   /**
    * The four transport settings are applied to the connection object passed in, on every
    * construction.
    */
   public MeterCommand(MessageTransport connection, ResultSource config,
                       int readSize, int writeSize, int mode, int retryCount) {
      this.connection = connection;
      this.meterConfig = config;
      connection.setReadSize(readSize);
      connection.setWriteSize(writeSize);
      connection.setMode(mode);
      connection.setRetryCount(retryCount);
      Log.d("TD4143Connection", "Retry times777:" + retryCount);
   }

   /**
    * Allowed users by configuration: both single-user types accept CurrentUser or User1. TwoUsers
    * also accepts User2. FourUsers accepts anyone except AllUser. Any other configuration value
    * leaves allowed false, so the method throws MeterException.
    */
   protected void checkUserPermission(Sample user) {
      boolean allowed = false;
      switch (this.meterConfig) {
         case SingleUserTypeOne:
         case SingleUserTypeZero:
            allowed = user.equals(Sample.CurrentUser) || user.equals(Sample.User1);
            break;
         case TwoUsers:
            allowed = user.equals(Sample.CurrentUser) || user.equals(Sample.User1)
                    || user.equals(Sample.User2);
            break;
         case FourUsers:
            allowed = !user.equals(Sample.AllUser);
            break;
      }
      if (!allowed) {
         throw new MeterException("Meter is not support the function");
      }
   }

   /**
    * Any exception during the exchange or parsing becomes a null result rather than propagating.
    */
   public SampleResult readMeterInfo() {
      try {
         int[] response = connection.exchange(
                 CommandFormatter.buildProjectInfoRequest());
         return CommandFormatter.parseProjectInfo(response);
      } catch (Exception ex) {
         return null;
      }
   }

   public abstract LabEntry executeCommand(int slot, Sample user);

   /**
    * One storage-index exchange for the user, decoded into a RecordPage; several subclasses
    * replace the parser.
    */
   public RecordPage readParamCount(Sample user) {
      int[] response = connection.exchange(
              CommandFormatter.buildStorageIndexRequest(user));
      return CommandFormatter.parseRecordPage(user, response);
   }

   /**
    * Returns whether the reply to the clock-setting command passes verifyAck.
    */
   public boolean setTime(Date dt) {
      int[] response = connection.exchange(
              CommandFormatter.buildSetClockCommand(dt));
      return CommandFormatter.verifyAck(response);
   }

   /**
    * Two exchanges whose replies parseSerialNumber combines, so their order matters.
    */
   public TextResult readSettingSnapshot() {
      int[] responseA = connection.exchange(
              CommandFormatter.buildSerialNumberRequest());
      int[] responseB = connection.exchange(
              CommandFormatter.buildSerialNumberPartRequest());
      return CommandFormatter.parseSerialNumber(responseA, responseB);
   }

   /**
    * Fire-and-forget: the request built from delayMs is sent and no reply is awaited.
    */
   public void setDelay(int delayMs) {
      connection.send(CommandFormatter.buildDataRequestIndex(delayMs));
   }
}
