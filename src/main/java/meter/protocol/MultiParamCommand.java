/*
 * Reads stored records from meters that may store one or two records per reading. The paramMode
 * field is decided once, by probing the newest record in readParamCount. Once known, it doubles
 * the slot in executeCommand, halves the reported count, and, for two-record meters, merges the
 * HematocritEntry record into the primary reading.
 */
package meter.protocol;

import app.labresult.HematocritEntry;
import app.labresult.LabEntry;
import model.RecordPage;
import app.transport.MessageTransport;
import app.meter.command.CommandFormatter;
import app.model.MeasureMethod;
import app.model.ResultSource;
import app.model.Sample;

public class MultiParamCommand extends MeterCommand {
   /**
    * Starts as UNKNOW and is set once, in readParamCount, when the meter has at least one record.
    */
   private int paramMode = ParamMode.UNKNOW.getValue();

   public enum ParamMode {
      UNKNOW(-1),
      SINGLE_PARAMS(1),
      MULTI_PARAMS(2);

      private final int value;

      ParamMode(int val) {
         this.value = val;
      }

      public int getValue() {
         return value;
      }
   }

   public MultiParamCommand(MessageTransport connection, ResultSource config, int readSize, int writeSize, int mode, int retryCount) {
      super(connection, config, readSize, writeSize, mode, retryCount);
   }

   /**
    * One user-checked reading plus average-reading exchange, decoded by parseReading.
    */
   private LabEntry readParamPair(int slot, Sample user) {
      checkUserPermission(user);
      int[] partA = connection.exchange(
              CommandFormatter.buildReadingRequest(slot, user));
      int[] partB = connection.exchange(
              CommandFormatter.buildAverageReadingRequest(slot, user));
      return CommandFormatter.parseReading(user, partA, partB);
   }

   @Override
   public LabEntry executeCommand(int slot, Sample user) {
      // Triggers the probe in readParamCount; the returned page is ignored here.
      if (paramMode == ParamMode.UNKNOW.getValue()) {
         readParamCount(user);
      }
      // Multi-parameter meters keep two stored records per slot
      if (paramMode != ParamMode.SINGLE_PARAMS.getValue()) {
         // Example: slot 3 reads records 6 and 7. This also happens while the mode is still
         // UNKNOW, for instance when the meter is empty.
         slot *= 2;
      }

      LabEntry primary = readParamPair(slot, user);
      if (paramMode == ParamMode.MULTI_PARAMS.getValue()) {
         // When the first record is already a HematocritEntry, its value is rescaled and
         // relabelled HB and no second read is made.
         if (primary instanceof HematocritEntry) {
            HematocritEntry hct = (HematocritEntry) primary;
            hct.value = hct.scaleHematocrit(hct.getIntValue());
            hct.analyte = MeasureMethod.HB;
         } else {
            // Otherwise the record after the primary is read, and only copied in when it is a
            // HematocritEntry.
            LabEntry secondary = readParamPair(slot + 1, user);
            if (secondary instanceof HematocritEntry) {
               HematocritEntry hct = (HematocritEntry) secondary;
               primary.subAnalyte = hct.getPrimaryCategory();
               primary.tertiaryAnalyte = hct.getSecondaryCategory();
               primary.upperBound = hct.getUpperLimit();
               primary.lowerBound = hct.getLowerLimit();
               primary.ratio = hct.getIntValue();
               // The midpoint and HB label are set only when the raw value is not 65535; ratio is
               // copied either way.
               if (hct.getIntValue() != 65535) {
                  primary.midpoint = hct.scaleHematocrit(hct.getIntValue());
                  primary.analyte = MeasureMethod.HB;
               }
            }
         }
      }
      return primary;
   }

   @Override
   public RecordPage readParamCount(Sample user) {
      RecordPage page = super.readParamCount(user);
      // Returns an empty page unchanged and leaves paramMode undecided.
      if (page.getCount() == 0) {
         return page;
      }

      if (paramMode == ParamMode.UNKNOW.getValue()) {
         // Probes the last stored record by its raw index; a HematocritEntry there marks the meter
         // as multi-parameter.
         LabEntry entry = readParamPair(page.getCount() - 1, user);
         ParamMode mode = entry instanceof HematocritEntry
                 ? ParamMode.MULTI_PARAMS : ParamMode.SINGLE_PARAMS;
         paramMode = mode.getValue();
      }

      // Example: a raw count of 10 on a multi-parameter meter reports 5 records, with last index
      // 4.
      int adjustedCount = (paramMode == ParamMode.SINGLE_PARAMS.getValue())
              ? page.getCount() : (page.getCount() / 2);
      return new RecordPage(page.getPageIndex(), page.getTotal(),
              adjustedCount, adjustedCount - 1);
   }
}
