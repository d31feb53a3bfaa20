/*
 * Waits for frames the meter pushes rather than requesting stored records. Building the object
 * starts a background thread that scans the connection's shared byte buffer and consumes frames by
 * their first byte. A parameter frame must be parsed before a measurement frame. The parameters
 * stay in paramList until a measurement frame arrives, and the two are combined into one
 * MeterDataSet. Once a data set exists, or the link is gone, the thread hands meterData to the
 * callback, which may pass null, and then parks in its Looper.
 */
package meter.protocol;

import android.os.Looper;

import model.MeterDataSet;
import app.transport.MeterBluetoothConnection;
import app.transport.MessageTransport;
import app.labresult.LabEntry;
import meter.protocol.Gender;
import app.model.ResultSource;
import app.model.Sample;
import callback.DataCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DataPollingCommand extends MeterCommand {
   /**
    * Only read by executeCommand, where true blocks starting a polling thread.
    */
   private boolean stopped;
   /**
    * Bytes 1 to 4 of the last parameter frame as unsigned values: index 0 muscle, 1 gender, 2
    * step, 3 height.
    */
   private List<Integer> paramList;
   /**
    * Bytes 1 to 11 of the measurement frame as unsigned values; pairs are big-endian.
    */
   private List<Integer> dataList;
   /**
    * Stays null until parseData succeeds; a non-null value ends the polling loop.
    */
   private MeterDataSet meterData;
   /**
    * Guards against starting a second thread; executeCommand creates it only while this is null.
    */
   private PollingThread pollingThread;

   private DataCallback callback;
   /**
    * Creating the object starts polling right away.
    */
   public DataPollingCommand(MessageTransport connection, ResultSource config, int readSize, int writeSize, int mode, int retryCount, DataCallback callback) {
      super(connection, config, readSize, writeSize, mode, retryCount);
      this.callback = callback;
      // checkUserPermission runs here with User1, so a configuration that rejects User1 makes the
      // constructor throw.
      executeCommand(0, Sample.User1);
   }

   /**
    * Weight over height in metres squared, rounded to one decimal; a height of 0 or less gives 0.
    */
   private double calcBmi(float weight, int height) {
      // Example: weight 70.0 and height 175 give 70 / 1.75² ≈ 22.857, then ×10 = 228.57, which
      // rounds to 229 and becomes 22.9.
      return height > 0 ? (double)Math.round(weight / Math.pow((double)height / 100.0D, 2.0D) * 10.0D) / 10.0D : 0.0D;
   }

   /**
    * Consumes one five-byte parameter frame from the buffer head. It returns false and leaves the
    * buffer as it is while fewer than five bytes are present.
    */
   private boolean parseParams() {
      try {
         if (this.connection != null && this.connection.buffer.size() >= 5) {
            this.paramList = new ArrayList<>();
            // Skips byte 0, the type byte, and keeps the four payload bytes.
            List<Byte> payload = this.connection.buffer.subList(1, 5);
            for (Byte b : payload) {
               // Masking with 255 turns a signed byte such as -1 into 255.
               this.paramList.add(b & 255);
            }

            // Drops the whole frame so the next loop pass sees the following frame's type byte.
            this.connection.buffer.subList(0, 5).clear();
            return true;
         }
      } catch (Exception ex) {
      }

      return false;
   }

   /**
    * Builds meterData from a twelve-byte measurement frame plus the stored parameters. It returns
    * false while fewer than twelve bytes are buffered, so the loop retries.
    */
   private boolean parseData() {
      if (this.connection.buffer.size() >= 12) {
         // A measurement that arrives before any parameters is discarded whole, because height and
         // gender would be missing.
         if (this.paramList == null) {
            this.connection.buffer.subList(0, 12).clear();
            return false;
         }
         this.dataList = new ArrayList<>();
         List<Byte> payload = this.connection.buffer.subList(1, 12);
         for (Byte b : payload) {
            this.dataList.add(b & 255);
         }
         List<List<Integer>> buffer = new ArrayList<>();
         buffer.add(this.paramList);
         buffer.add(this.dataList);
         // Raw copies of both lists as int arrays, parameters first, stored alongside the decoded
         // fields.
         List<int[]> tmpMeterData = new ArrayList<>();
         for(List<Integer> ls:buffer) {
            int[] ints = new int[ls.size()];
            for(int i = 0; i < ls.size(); i++) {
               ints[i] = ls.get(i);
            }
            tmpMeterData.add(ints);
         }
         Date recordDate = Calendar.getInstance().getTime();
         // A parameter value of 0 means Female; any other value means Male.
         Gender gender = this.paramList.get(1).intValue() == 0 ? Gender.Female : Gender.Male;
         int height = this.paramList.get(3).intValue();
         // Big-endian pair in tenths: bytes 0x02 and 0xBC give 700, which scales to about 70.0.
         double weight = (this.dataList.get(0).intValue() << 8 | this.dataList.get(1).intValue()) * 0.1F;
         int step = this.paramList.get(2).intValue();
         double bmi = this.calcBmi((float)weight, height);
         int usb = 0;
         // When both bytes are 255 the field counts as absent and stays 0. The same rule applies
         // to each pair below, and to the single byte for bone.
         if (this.dataList.get(4).intValue() != 255 || this.dataList.get(5).intValue() != 255) {
            usb = this.dataList.get(4).intValue();
            usb <<= 8;
            usb |= this.dataList.get(5).intValue();
         }

         double bfat = 0.0D;
         if (this.dataList.get(2).intValue() != 255 || this.dataList.get(3).intValue() != 255) {
            bfat = (this.dataList.get(2).intValue() << 8 | this.dataList.get(3).intValue()) * 0.1F;
         }

         int muscle = this.paramList.get(0).intValue();
         double fatMus = 0.0D;
         if (this.dataList.get(6).intValue() != 255 || this.dataList.get(7).intValue() != 255) {
            fatMus = (this.dataList.get(6).intValue() << 8 | this.dataList.get(7).intValue()) * 0.1F;
         }

         double water = 0.0D;
         if (this.dataList.get(8).intValue() != 255 || this.dataList.get(9).intValue() != 255) {
            water = (this.dataList.get(8).intValue() << 8 | this.dataList.get(9).intValue()) * 0.1F;
         }

         double bone = 0.0D;
         if (this.dataList.get(10).intValue() != 255) {
            bone = this.dataList.get(10).intValue() * 0.1F;
         }

         // The record date is the phone's clock at parse time, not a time sent by the meter.
         this.meterData = new MeterDataSet(
                 tmpMeterData, recordDate, 0, gender, height, weight, step,
                 bmi, usb, bfat, muscle, fatMus, water, bone);
         return true;
      } else {
         return false;
      }
   }

   @Override
   public LabEntry executeCommand(int slot, Sample user) {
      checkUserPermission(user);
      // Starts the thread at most once. Every later call only repeats the user check and returns
      // null, because results reach the caller through the callback.
      if (pollingThread == null && !this.stopped) {
         pollingThread = new PollingThread();
         pollingThread.start();
      }
      return null;
   }

   private class PollingThread extends Thread {
      @Override
      public void run() {
         // Gives this thread a Looper, which the Looper.loop() call at the end needs.
         Looper.prepare();

         // Keeps polling while either a GATT from MeterBluetoothConnection exists or the transport
         // reports itself connected.
         while(MeterBluetoothConnection.getGatt() != null || (connection != null && connection.connected)) {
            if (connection.buffer.size() > 0) {
               byte cmd = connection.buffer.get(0);
               // The first byte tells the message type: 51 carries user parameters, 85 the measurement
               switch (cmd) {
                  // Type bytes 0 and 86 are single-byte frames. The callback is told with null,
                  // and the byte is dropped.
                  case 0:
                  case 86:
                     if (callback != null) {
                        callback.onData(null);
                     }
                     connection.buffer.remove(0);
                     break;
                  case 51:
                     parseParams();
                     break;
                  case 85:
                     parseData();
                     break;
                  // An unknown byte is dropped one at a time so the scan can resync on the next
                  // frame start.
                  default:
                     connection.buffer.remove(0);
                     break;
               }

               // Leaving the loop as soon as a data set is built means only one measurement is
               // delivered per thread.
               if (meterData != null) {
                  break;
               }
            }

            // Busy-waits and yields the CPU while the buffer is empty or a frame is incomplete.
            Thread.yield();
         }

         // Reached after a parsed measurement or after the link goes away; in the second case
         // meterData may still be null.
         if (callback != null) {
            callback.onData(meterData);
         }

         // Looper.loop() blocks here, so the thread stays alive after delivering the result.
         Looper.loop();
      }
   }
}
