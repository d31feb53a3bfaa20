/*
 * Turns a Bluetooth meter connection into a protocol command object. createMeter either builds a
 * fixed identity for two device names or probes the meter through detectMeter, which exchanges
 * wake-up requests and may follow with a project info request. createMeterDriver then looks up the
 * enum constant "TD" plus the four-character label and creates the matching command class. Labels
 * with no constant fall back to a choice by their first digit. Failures reach the caller as
 * NoResponseException, UnsupportedMeterException or CommandLengthException, and a null result
 * means nothing was identified.
 */
package meter;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.meter.command.CommandFormatter;

import meter.protocol.QueryType;
import constant.MeterType;
import app.model.Sample;
import app.model.ResultSource;

import exception.CommandLengthException;
import exception.MeterException;
import exception.NoResponseException;
import exception.UnsupportedMeterException;

import callback.DataCallback;

import app.labresult.DeviceSettingsRecord;
import app.labresult.LabEntry;
import app.labresult.MultiValueResult;
import app.labresult.IndexRangeRecord;
import model.RecordPage;
import app.labresult.SampleResult;

import meter.protocol.BasicCommand;
import meter.protocol.BaseQueryCommand;
import meter.protocol.ConfigCommand;
import meter.protocol.DataPollingCommand;
import meter.protocol.EventCommand;
import meter.protocol.ExtendedDataCommand;
import meter.protocol.ExtendedQueryCommand;
import meter.protocol.LastRecordCommand;
import meter.protocol.MeterCommand;
import meter.protocol.MultiParamAltCommand;
import meter.protocol.MultiParamBaseCommand;
import meter.protocol.MultiParamCommand;
import meter.protocol.MultiParamExtCommand;
import meter.protocol.ParamVariantCommand;
import meter.protocol.ParameterCommand;
import meter.protocol.ProfileCommand;
import meter.protocol.ProjectCodeCommand;
import meter.protocol.RangeCommand;
import meter.protocol.ScheduleCommand;
import meter.protocol.SecondaryParamCommand;
import meter.protocol.SettingCommand;
import meter.protocol.SingleParamCommand;
import meter.protocol.SingleParamTimedCommand;
import meter.protocol.StorageDataCommand;
import meter.protocol.StorageRecordCommand;
import meter.protocol.TariffCommand;
import meter.protocol.TimeCommand;

import app.transport.MessageTransport;
import app.transport.MeterBluetoothConnection;

public class MeterFactory {

    /**
     * The result is null when detection yields no info, or when the label's enum constant has no
     * case in the switch. NoResponseException is rethrown as a new instance, and
     * CommandLengthException is turned into UnsupportedMeterException, so the original message and
     * cause are dropped.
     */
    public static MeterCommand createMeter(MeterBluetoothConnection meterBluetoothConnection) {

        try {
            SampleResult unitConverter = null;

            // The comparison ignores case. A null device name goes to detection instead of the
            // fixed identity.
            if (meterBluetoothConnection.getDeviceName() != null && (
                    meterBluetoothConnection.getDeviceName().equalsIgnoreCase("knv v125") ||
                     meterBluetoothConnection.getDeviceName().equalsIgnoreCase("Diamond Balance"))) {
                // These two names skip the wake-up exchange entirely, so no bytes are sent to
                // identify them.
                unitConverter = buildDefaultInfo(meterBluetoothConnection);
            }else{
                unitConverter = detectMeter(meterBluetoothConnection, false);
            }

            if(unitConverter == null)
                return null;

            MeterCommand meter = createMeterForInfo(unitConverter, meterBluetoothConnection);

            return meter;
        } catch (NoResponseException ex) {
            throw new NoResponseException();
        } catch (CommandLengthException ex) {
            throw new UnsupportedMeterException();
        } catch (UnsupportedMeterException ex) {
            throw new UnsupportedMeterException();
        }
    }

    /**
     * 直接构造标准机的info
     */
    private static SampleResult buildDefaultInfo(MeterBluetoothConnection meterBluetoothConnection){
        List meterInfo = new ArrayList<>();
        // Each value is formatted as two uppercase hex digits, giving the label "2599".
        // createMeterDriver turns it into TD2599, and that case builds a DataPollingCommand.
        String meterType = String.format("%02X%02X", 0x25, 0x99);
        ResultSource userType = ResultSource.SingleUserTypeOne;
        String meterSp = "";
        SampleResult unitConverter= new SampleResult(meterInfo,meterType,meterSp,userType);
        return unitConverter;
    }

    /**
     * 用于识别仪表类型
     */
    private static SampleResult detectMeter(MessageTransport messageTransport, boolean wakeUpOnce) {
        // info stays null unless one of the read attempts below parses a reply.
        SampleResult info = null;
        int[] recv = null;

        // wake up
        if (!wakeUpOnce) {
            for (int i = 0; i < 2; i++) {
                try {
                    recv = messageTransport.exchange(CommandFormatter.buildMeterInfoRequest(QueryType.WakeUpMeter));
                    if (recv == null || recv.length != 8) {
                        continue;
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            }
        }
        // Second phase: up to two tries. A null reply, or one skipped by the check below, uses up
        // a try. If both tries are used up, the method returns null.
        for (int i = 0; i < 2; i++) {
            int[] projectCodeRecv = null;
            boolean projectCodeReceived = false;

            try {
                recv = messageTransport.exchange(CommandFormatter.buildMeterInfoRequest(QueryType.WakeUpMeter));
                if (recv == null) {
                    continue;
                }
                // a response whose second byte is 84 is skipped
                if (recv[1] == 84) {
                    continue;
                }

                // A null parse ends the loop, and createMeter then returns null.
                info = CommandFormatter.parseMeterInfo(recv);

                if (info == null) {
                    break;
                }
                // 通过接口查询出来的猜测值是 00 直接读取ProjectCode信息
                if (info.getLabel().equals("00")) {
                    projectCodeRecv = messageTransport.exchange(CommandFormatter.buildProjectInfoRequest());
                    // The flag is set only after the second exchange returns. It tells the error
                    // path which reply to report.
                    projectCodeReceived = true;
                    // Clearing info before parsing means a CommandLengthException thrown by
                    // parseProjectInfo reaches the handler with info null, so it reports
                    // projectCodeRecv. If the exchange itself throws, info still holds the first
                    // parse and is kept.
                    info = null;
                    info = CommandFormatter.parseProjectInfo(projectCodeRecv);

                }
                break;
            } catch (NoResponseException e) {
                throw new NoResponseException();
            } catch (CommandLengthException e) {
                // the project code request itself failed: keep the detected info
                if (info != null) {
                    break;
                }
                // Example: parseMeterInfo throws on the first reply, so info is null and the flag
                // is false. The reply is formatted into the message and thrown again with it.
                int[] wrongRecv = projectCodeReceived ? projectCodeRecv : recv;
                if (wrongRecv != null) {
                    String projectString = CommandFormatter.formatBytes(wrongRecv);
                    throw new CommandLengthException("wrong cmd in detect meter: "
                            + projectString);
                }
                break;
            } catch (MeterException e) {
                throw e;
            } catch (Exception e) {
                throw new UnsupportedMeterException();
            }
        }

        return info;
    }

    private static MeterCommand createMeterDriver(SampleResult info,
                                                  MessageTransport messageTransport,
                                                  DataCallback liveDataReceiver) {
        MeterCommand meter = null;

        try {
            int[] recv;

            // valueOf throws IllegalArgumentException when no constant matches, which leads to the
            // fallback below. A null label becomes the text "TDnull" and also ends up there.
            MeterType meterType = MeterType.valueOf("TD" + info.getLabel());
            ResultSource userType = info.getSource();

            // There is no default branch, so an enum constant without a case leaves meter null and
            // the method returns null.
            switch (meterType) {
                case TD2501:
                case TD2551:
                case TD2555:
                    // Most cases pass 50, 100, 5000, 3. TD8002, TD8201 and TD8255 pass 15 as the
                    // last argument, and TD4140 and TD4143 pass 1, 100, 550, 3.
                    meter = new StorageRecordCommand(messageTransport, userType, 50,
                            100, 5000, 3);
                    break;
                case TD2560:
                    meter = new StorageDataCommand(messageTransport, userType, 50, 100, 5000, 3);
                    break;
                case TD7015:
                    meter = new SingleParamTimedCommand(messageTransport, userType, 50, 100, 5000, 3);
                    break;
                case TD1035:
                    meter = new ConfigCommand(messageTransport, userType, 50, 100, 5000, 3);
                    break;
                case TD1261:
                    meter = new TimeCommand(messageTransport, userType, 50, 100, 5000, 3);
                    break;

                case TD3252:
                case TD3250:
                    meter = new ProfileCommand(messageTransport, userType, 50, 100, 5000,
                            3);
                    break;
                case TD3258:
                    meter = new ProjectCodeCommand(messageTransport, userType, 50, 100, 5000,
                            3);
                    break;
                case TD3223:
                    meter = new TariffCommand(messageTransport, userType, 50, 100, 5000, 3);
                    break;
                case TD3261:
                case TD3280:
                    meter = new LastRecordCommand(messageTransport, userType, 50, 100, 5000,
                            3);
                    break;
                case TD4256:
                case TD4257:
                case TD4272:
                case TD4279:
                    meter = new MultiParamCommand(messageTransport, userType, 50, 100, 5000,
                            3);
                    break;
                case TD2599:

                    // Only this command receives liveDataReceiver. When reached through
                    // createMeter it is always null.
                    meter = new DataPollingCommand(messageTransport, userType, 50, 100, 5000,
                            3, liveDataReceiver);
                    break;
                case TD8002:
                    meter = new BaseQueryCommand(messageTransport, userType, 50, 100, 5000,
                            15);
                    break;
                case TD8201:
                    meter = new ExtendedDataCommand(messageTransport, userType, 50, 100, 5000,
                            15);
                    break;

                case TD8255:
                    meter = new BasicCommand(messageTransport, userType, 50, 100, 5000,
                           15);
                    break;

                case TD4183:
                    meter = new MultiParamBaseCommand(messageTransport, userType, 50, 100,
                            5000, 3);
                    break;
                case TD4216:
                    meter = new MultiParamExtCommand(messageTransport, userType, 50, 100,
                            5000, 3);
                    break;
                case TD4172:
                    meter = new MultiParamAltCommand(messageTransport, userType, 50, 100,
                            5000, 3);
                    break;
                case TD4140:
                case TD4143:
                    meter = new SingleParamCommand(messageTransport, userType, 1, 100, 550, 3);
                    break;
                case TD4255:
                    meter = new RangeCommand(messageTransport, userType, 50, 100,
                            5000, 3);
                    break;
                case TD4240:
                case TD4230:
                    meter = new ParamVariantCommand(messageTransport, userType, 50, 100, 5000,
                            3);
                    break;
                case TD4127:
                case TD4282:
                    meter = new ParamVariantCommand(messageTransport, userType, 50, 100,
                            5000, 3);
                    break;
                case TD4283:
                    meter = new ParamVariantCommand(messageTransport, userType, 50, 100,
                            5000, 3);
                    break;
                case TD3128:
                case TD3132:
                    meter = new ParameterCommand(messageTransport, userType, 50, 100, 5000,
                            3);
                    break;
                case TD3129:
                    meter = new SecondaryParamCommand(messageTransport, userType, 50, 100,
                            5000, 3);
                    break;
                case TD3140:
                    // TD3140 needs one more exchange. If the device version's first value is 3,
                    // the code builds EventCommand; any other value builds ScheduleCommand. Errors
                    // from this exchange go to the caller, because only IllegalArgumentException
                    // is caught here.
                    recv = messageTransport.exchange(CommandFormatter
                            .buildDeviceVersionRequest());
                    if (CommandFormatter.parseDeviceVersion(recv).getFirstValue() == 3) {
                       meter = new EventCommand(messageTransport, userType, 50,100,5000, 3);
                    } else {
                       meter = new ScheduleCommand(messageTransport, userType, 50, 100, 5000,
                               3);
                    }
                    break;
                case TD7301:
                    {
                        ExtendedQueryCommand extendQueryCommand = new ExtendedQueryCommand(messageTransport,
                                userType, 50, 100, 5000, 3);
                        meter = extendQueryCommand;

                        // These reads talk to the meter only to log their results. Each is a
                        // separate exchange before the command is returned, and any failure stops
                        // creation. The casts need readRangeData to return a MultiValueResult.
                        RecordPage storageInfo = meter.readParamCount(Sample.CurrentUser);
                        Log.e("0901", "storage count="+storageInfo.getCount());
                        Log.e("0901", "index="+storageInfo.getPageIndex());

                        LabEntry labValue = extendQueryCommand.readRangeData(storageInfo.getCount(), 1);
                        Log.e("0901", "Fev1_6Percent="+((MultiValueResult)labValue).getTotal());
                        Log.e("0901", "Fev1Interval="+((MultiValueResult)labValue).getCompleted() );
                        Log.e("0901", "Fev1="+((MultiValueResult)labValue).getFailed() );
                        Log.e("0901", "Fev1Percent="+((MultiValueResult)labValue).getReady() );
                        Log.e("0901", "Fev6="+((MultiValueResult)labValue).getCancelled() );
                        Log.e("0901", "PefPercent="+((MultiValueResult)labValue).getPending() );
                        Log.e("0901", "CopdInterval="+((MultiValueResult)labValue).getQueued() );
                        Log.e("0901", "PefInterval="+((MultiValueResult)labValue).getRetries() );
                        Log.e("0901", "Pef="+((MultiValueResult)labValue).getSkipped() );

                        DeviceSettingsRecord status = extendQueryCommand.readStatus();
                        Log.e("0901", "Fev1LowerLimit="+status.getLanguage());
                        Log.e("0901", "Fev1MidLimit=" +status.getBeepType() );
                        Log.e("0901", "Fev1UpperLimit="+status.getBeepTime() );

                        IndexRangeRecord clearConfig = extendQueryCommand.readSystemInfo();
                        Log.e("0901", "Fev1Standard="+clearConfig.getFirstIndex());
                        Log.e("0901", "PefStandard=" + clearConfig.getLastIndex());

                        IndexRangeRecord initpara = extendQueryCommand.readProfile();
                        Log.e("0901", "default Fev1Standard="+initpara.getFirstIndex());
                        Log.e("0901", "default PefStandard=" + initpara.getLastIndex());
                    }
                break;
            }
        } catch (IllegalArgumentException e) {
            // The catch also takes any IllegalArgumentException thrown inside the switch, such as
            // one from a constructor or an exchange, not only a failed enum lookup.
            String section = info.getLabel();

            // Fallback when the label has no constant: a non-empty, four-character label starting
            // with a digit is mapped by that first digit.
            if (TextUtils.isEmpty(section) == false && section.length() == 4
                    && Character.isDigit(section.charAt(0))) {
                ResultSource userType = info.getSource();

                int sid = Integer.valueOf(section.substring(0, 1));
                // Examples: "1999" builds TimeCommand. "3299" builds ProfileCommand, because it
                // starts with "32", while "3301" builds SettingCommand. "5123" matches no case and
                // returns null.
                switch (sid) {
                    case 1:
                        meter = new TimeCommand(messageTransport, userType, 50, 100, 5000, 3);
                        break;
                    case 2:
                        meter = new StorageRecordCommand(messageTransport, userType, 50,
                                100, 5000, 3);
                        break;
                    case 3:
                        if (section.startsWith("32")) {
                            meter = new ProfileCommand(messageTransport, userType, 50, 100,
                                    5000, 3);
                        } else {
                            meter = new SettingCommand(messageTransport, userType, 50, 100,
                                    5000, 3);
                        }
                        break;
                    case 4:
                        meter = new MultiParamCommand(messageTransport, userType, 50, 100, 5000,
                                3);
                        break;
                    case 8:
                        meter = new ExtendedDataCommand(messageTransport, userType, 50,
                                100, 5000, 15);
                        break;
                    default:
                        break;
                }
            } else {
                // An empty label, a null label, a wrong length or a non-digit first character is
                // logged and reported as unsupported.
                Log.e("MeterManager", "not support meter", e);
                throw new UnsupportedMeterException();
            }
        }

        return meter;
    }

    /**
     * Always passes a null live-data receiver, so a DataPollingCommand built this way has none.
     */
    private static MeterCommand createMeterForInfo(SampleResult info, MeterBluetoothConnection meterBluetoothConnection) {
        return createMeterDriver(info, meterBluetoothConnection, null);
    }
}
