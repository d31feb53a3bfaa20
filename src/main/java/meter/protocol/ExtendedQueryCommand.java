/*
 * Queries device-level data instead of per-user records: two index ranges, the device settings and
 * one set of range data. Each read method does its own exchanges and decodes the replies with the
 * matching CommandFormatter parser. Calling executeCommand always throws.
 */
package meter.protocol;

import app.labresult.LabEntry;
import app.labresult.IndexRangeRecord;
import app.labresult.DeviceSettingsRecord;
import app.transport.MessageTransport;
import app.meter.command.CommandFormatter;
import app.model.ResultSource;
import app.model.Sample;
import exception.MeterException;

public class ExtendedQueryCommand extends MeterCommand {
   public ExtendedQueryCommand(MessageTransport connection, ResultSource config, int readSize, int writeSize, int mode, int retryCount) {
      super(connection, config, readSize, writeSize, mode, retryCount);
   }

   /**
    * Always throws MeterException with an empty message, so callers must use the read methods of
    * this class instead.
    */
   @Override
   public LabEntry executeCommand(int slot, Sample user) {
      throw new MeterException("");
   }

   /**
    * One exchange built by buildRangeRequestA, decoded by parseIndexRangeA.
    */
   public IndexRangeRecord readProfile() {
      int[] response = connection.exchange(
              CommandFormatter.buildRangeRequestA());
      return CommandFormatter.parseIndexRangeA(response);
   }

   /**
    * One exchange for the settings frame, decoded by parseDeviceSettings.
    */
   public DeviceSettingsRecord readStatus() {
      int[] response = connection.exchange(
              CommandFormatter.buildDeviceSettingsRequest());
      return CommandFormatter.parseDeviceSettings(response);
   }

   /**
    * Same shape as readProfile, but uses the B variants of the request and the parser.
    */
   public IndexRangeRecord readSystemInfo() {
      int[] response = connection.exchange(
              CommandFormatter.buildRangeRequestB());
      return CommandFormatter.parseIndexRangeB(response);
   }

   /**
    * Sends five set-value commands with codes 0x15 to 0x19 in order, each carrying the same x1 and
    * y1. All five are sent before any reply is checked.
    */
   public LabEntry readRangeData(int x1, int y1) {
      int[] r1 = connection.exchange(
              CommandFormatter.buildSetValueCommand((byte) 0x15, x1, y1));
      int[] r2 = connection.exchange(
              CommandFormatter.buildSetValueCommand((byte) 0x16, x1, y1));
      int[] r3 = connection.exchange(
              CommandFormatter.buildSetValueCommand((byte) 0x17, x1, y1));
      int[] r4 = connection.exchange(
              CommandFormatter.buildSetValueCommand((byte) 0x18, x1, y1));
      int[] r5 = connection.exchange(
              CommandFormatter.buildSetValueCommand((byte) 0x19, x1, y1));

      // If any of the five replies is null, the method returns null instead of a partial result.
      if (r1 == null || r2 == null || r3 == null || r4 == null || r5 == null) {
         return null;
      }
      return CommandFormatter.parseProfileData(r1, r2, r3, r4, r5);
   }
}
