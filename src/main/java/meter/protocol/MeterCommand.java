package meter.protocol;

import android.util.Log;

import model.DeviceInfo;
import model.LabEntry;
import model.RecordPage;
import model.SettingSnapshot;
import app.transport.MessageTransport;
import codec.CommandFormatter;
import types.UserConfig;
import types.UserSelector;
import errors.MeterException;

import java.util.Date;

public abstract class MeterCommand {
   protected final MessageTransport connection;
   private UserConfig meterConfig;

   public MeterCommand(MessageTransport connection, UserConfig config,
                       int readSize, int writeSize, int mode, int retryCount) {
      this.connection = connection;
      this.meterConfig = config;
      connection.setReadSize(readSize);
      connection.setWriteSize(writeSize);
      connection.setMode(mode);
      connection.setRetryCount(retryCount);
      Log.d("TD4143Connection", "Retry times777:" + retryCount);
   }

   protected void checkUserPermission(UserSelector user) {
      boolean allowed = false;
      switch (this.meterConfig) {
         case SingleUserTypeOne:
         case SingleUserTypeZero:
            allowed = user.equals(UserSelector.CurrentUser) || user.equals(UserSelector.User1);
            break;
         case TwoUsers:
            allowed = user.equals(UserSelector.CurrentUser) || user.equals(UserSelector.User1)
                    || user.equals(UserSelector.User2);
            break;
         case FourUsers:
            allowed = !user.equals(UserSelector.AllUser);
            break;
      }
      if (!allowed) {
         throw new MeterException("Meter is not support the function");
      }
   }

   public DeviceInfo readMeterInfo() {
      try {
         int[] response = connection.exchange(
                 CommandFormatter.buildDeviceInfoRequest());
         return CommandFormatter.parseDeviceInfo(response);
      } catch (Exception ex) {
         return null;
      }
   }

   public abstract LabEntry executeCommand(int slot, UserSelector user);

   public RecordPage readParamCount(UserSelector user) {
      int[] response = connection.exchange(
              CommandFormatter.buildRecordPageRequest(user));
      return CommandFormatter.parseRecordPage(user, response);
   }

   public boolean setTime(Date dt) {
      int[] response = connection.exchange(
              CommandFormatter.buildSetTimeRequest(dt));
      return CommandFormatter.parseSetTimeResult(response);
   }

   public SettingSnapshot readSettingSnapshot() {
      int[] responseA = connection.exchange(
              CommandFormatter.buildSnapshotRequestA());
      int[] responseB = connection.exchange(
              CommandFormatter.buildSnapshotRequestB());
      return CommandFormatter.parseSettingSnapshot(responseA, responseB);
   }

   public void setDelay(int delayMs) {
      connection.send(CommandFormatter.buildSetDelayRequest(delayMs));
   }
}
