/*
 * Builds the request frames sent to a measuring meter and turns its reply frames into result
 * objects. Each request is a run of ints that opens with 0x51, has its command byte at index 1 and
 * argument bytes after it, closes with 0xA3, and ends with the one-byte sum that appendChecksum
 * adds. Each parser wraps its reply frames in a list and passes them, with the command bytes it
 * expects, to validateFrames. That call throws on a bad checksum or a wrong command, and only
 * after it returns does the parser decode the date with parseMeasureDate and the values from fixed
 * byte positions. No state is kept between calls, so the methods may run in any order.
 */
package app.meter.command;

import app.labresult.BloodPressureRecord;
import app.labresult.BodyCompositionRecord;
import app.labresult.CholesterolEntry;
import app.labresult.DatedCountResult;
import app.labresult.DatedIntResult;
import app.labresult.DatedPairResult;
import app.labresult.DeviceSettingsRecord;
import app.labresult.GlucoseEntry;
import app.labresult.HemoglobinEntry;
import app.labresult.HematocritEntry;
import app.labresult.IndexRangeRecord;
import app.labresult.KtvEntry;
import app.labresult.LabEntry;
import app.labresult.LactateEntry;
import app.labresult.MultiValueResult;
import app.labresult.SampleResult;
import app.labresult.SpecimenResult;
import app.labresult.TextResult;
import app.labresult.TriglycerideEntry;
import app.labresult.TypedResult;
import app.labresult.UricAcidEntry;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import meter.protocol.Gender;
import meter.protocol.HeartRateState;
import app.model.MeasureMethod;
import app.measure.MeasureType;
import meter.protocol.QueryType;
import app.model.ResultSource;
import app.model.Sample;
import app.model.SpecimenType;

import exception.ChecksumException;
import exception.CommandLengthException;

import model.RecordPage;

/**
 * All members are static; builders return new arrays, and the decoders treat each int of a frame
 * as one byte value 0..255, which the masks and shifts below assume.
 */
public class CommandFormatter {
    /**
     * Writes each value as lower-case hex without padding, separated by a comma and a space:
     * {0x51, 0x5} gives "[51, 5]" and an empty array gives "[]". validateFrames uses it for its
     * error text.
     */
    public static String formatBytes(int[] bytes) {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (int i = 0; i < bytes.length; i++) {
            sb.append(i != bytes.length - 1 ? Integer.toHexString(bytes[i]) + ", ": Integer.toHexString(bytes[i]));
        }
        sb.append("]");
        return sb.toString();
    }



    /**
     * Values up to 255 pass through unchanged and larger ones keep only bits 0-7, so index 300
     * gives 44.
     */
    private static int lowByteOf(int addr) {
        return (addr > 255) ? (addr & 0xFF):addr;
    }

    /**
     * Gives the upper byte by shifting, so 300 gives 1 and anything up to 255 gives 0. Callers
     * first bound the index to 0..65535 with validateIndex, which keeps this within one byte.
     */
    private static int highByteOf(int addr) {
        return (addr > 255) ? (addr >> 8):0x00;
    }

    /**
     * Checks a second, 16-bit sum. Bytes 2 (low) and 3 (high) hold the expected value, and the
     * elements from index 4 up to the third-from-last are added as little-endian words: even
     * indexes count as low bytes and odd indexes are shifted into the high byte. For an 8-element
     * frame only bytes 4 and 5 count, giving b4 + (b5 << 8).
     */
    public static boolean verifyTwoByteChecksum(int[] response){
        int low_Byte = 0x00;
        int high_Byte = 0x00;
        int checkSum = 0x00;
        int check_Sum = 0x00;
        low_Byte = (int)response[2];
        high_Byte =  (int)response[3];
        check_Sum =  (high_Byte << 8) + low_Byte;
        int dataLen = response.length;
        // The last two elements are left out of this sum.
        for (int i = 4;i < (dataLen - 2);i++){
            if((i % 2) == 0){checkSum = (checkSum + (int)response[i]);}
            else{checkSum = (checkSum + ((int)response[i] << 8));}
        }
        // Carries beyond 16 bits are dropped so the total can match the two stored bytes.
        checkSum &= 0xFFFF;
        if(check_Sum == checkSum){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Decodes the measurement time of a reply frame, choosing the byte layout by the command byte
     * at index 1. Most layouts pack the date into two bytes: the day in bits 0-4 of the first, the
     * month split between bits 5-7 of the first and bit 0 of the second, and a year offset from
     * 2000 in bits 1-7 of the second.
     */
    private static Date parseMeasureDate(int[] response){
        Calendar ca = Calendar.getInstance();
        int year = 0;
        int month = 0;
        int day = 0;
        int hour = 0;
        int minute = 0;
        // A command byte not listed here leaves every field at 0.
        switch(response[1]){
            case 0x15: //PROFILE
                // Masking then shifting the 16-bit little-endian word keeps bits 5-8, which is the
                // same month that the 0x25 layout below extracts.
                year = (response[3] >> 1) + 2000;
                month = (((response[3] << 8) + response[2]) & 0x01F0) >> 5;
                day = (response[2] & 0x1F);
                minute = (response[4] & 0x3F);
                hour = (response[5] & 0x1F);
                break;
            case 0x23:
            case 0x25: //READING EXTRA INFO
                // Worked example: byte 2 = 79 and byte 3 = 2*Y + 1 give year 2000+Y, month (79 >>
                // 5) + (1 << 3) = 2 + 8 = 10 and day 79 & 0x1F = 15. This reverses what
                // buildSetClockCommand packs.
                year = (response[3] >> 1)+2000;
                month = ((response[2] >> 5) + ((response[3]&0x01) << 3));
                day = (response[2]&0x1F);
                minute = (response[4] & 0x3F);
                hour = (response[5] & 0x1F);
                break;
            case 0x84:
                // This layout sits two bytes later, and only bits 1-4 of byte 5 hold the year
                // offset, so the offset ranges 0..15.
                year = ((response[5] & 0x1E) >> 1) + 2000;
                month = (response[4] >> 5) + ((response[5] & 0x01) << 3);
                day = (response[4] & 0x1F);
                minute = (response[6] & 0x3F);
                hour = (response [7] & 0x1F);
                break;
            case 0x29: //DEVICE_VERSION
                // Gives a date only; the time of day is left at midnight.
                year = (response[3] >> 1)+2000;
                month = (response[2] >> 5) + ((response[3]&0x01) << 3);
                day = (response[2]&0x1F);
                minute = 0;
                hour = 0;
                break;
            case 0x71: //BODY COMPOSITION
            case 0x77: //BODY COMPOSITION
                // These layouts store the year offset, month, day, hour and minute as one plain
                // byte each at indexes 4 to 8, with hour before minute.
                year = response[4] + 2000;
                month = (response[5]);
                day = (response[6]);
                minute = (response[8]);
                hour = (response[7]);
                break;
        }

        // Calendar.getInstance works in the default time zone and is lenient, so out-of-range
        // fields, such as the zeros left by an unlisted command, roll into neighbouring fields
        // instead of throwing.
        ca.set(Calendar.YEAR, year);
        // Calendar months count from 0, so the decoded month 1..12 is shifted down by one.
        ca.set(Calendar.MONTH, month - 1);
        ca.set(Calendar.DAY_OF_MONTH, day);
        ca.set(Calendar.HOUR_OF_DAY, hour);
        ca.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed so that equal frames decode to equal Dates.
        ca.set(Calendar.SECOND, 0);
        ca.set(Calendar.MILLISECOND, 0);
        return ca.getTime();
    }

    /**
     * Compares the last element with the 8-bit sum of every element before it. This is the same
     * sum appendChecksum appends, so a frame built by appendChecksum always passes.
     */
    public static boolean isChecksumValid(int[] response) {
        return response[response.length - 1] == computeChecksum(response, 0, response.length - 2);
    }

    /**
     * Adds the elements from begin to end inclusive and keeps the low 8 bits. For {0x51, 0x22, 0,
     * 0, 0, 0, 0xA3} the sum is 278 (0x116), giving 0x16. Elements are not masked one by one, so
     * each must already be 0..255.
     */
    public static int computeChecksum(int[] response, int begin, int end) {
        int sum = 0;
        for (int i = begin; i <= end; i++) {
            sum += response[i];
        }
        return 0xFF & sum;
    }

    /**
     * Maps the 4-bit test-type field of a reading to a MeasureMethod. The values 6, 7, 8, 9, 0x0B,
     * 0x0C and 0x0D have their own constants, and every other value, 0 included, yields General.
     */
    public static MeasureMethod readingTypeFrom(int readingTypeValue) {
        MeasureMethod readingType = MeasureMethod.General;
        switch (readingTypeValue) {
            case 6:
                readingType = MeasureMethod.HEMATOCRIT;
                break;
            case 7:
                readingType = MeasureMethod.KETONE;
                break;
            case 9:
                readingType = MeasureMethod.CHOL;
                break;
            case 8:
                readingType = MeasureMethod.UA;
                break;
            case 0x0B:
                readingType = MeasureMethod.HB;
                break;
            case 0x0C:
                readingType = MeasureMethod.LACTATE;
                break;  
            case 0x0D: 
                readingType = MeasureMethod.TG;
                break;
        }
        return readingType;
    }

    /**
     * Picks the temperature site from a 3-bit index: bit 5 of byte2 has weight 4 and bits 6-7 of
     * byte1 have weights 1 and 2. For byte1 = 0x80 and byte2 = 0x20 the index is 4 + 2 = 6, giving
     * Children; indexes 0 and 7 both fall to Ear.
     */
    private static SpecimenType toTemperatureSite(int byte1, int byte2){
        SpecimenType site;

        switch (((byte2 >> 5 & 0x01) << 2) + (byte1 >> 6)) {
            case 1:
                site = SpecimenType.ForeHead;
                break;
            case 2:
                site = SpecimenType.Rectal;
                break;
            case 3:
                site = SpecimenType.Armpit;
                break;
            case 4:
                site = SpecimenType.Body;
                break;
            case 5:
                site = SpecimenType.Room;
                break;
            case 6:
                site = SpecimenType.Children;
                break;
            default:
                site = SpecimenType.Ear;
                break;
        }

        return site;
    }

    /**
     * Checks each frame in turn and throws on the first problem, in this order: the one-byte
     * checksum, then the optional 16-bit checksum, then the command byte at index 1 against the
     * entry at the same position in expectedCmd. expectedCmd needs at least as many entries as
     * response, and callers decode nothing until this returns.
     */
    private static void validateFrames(List<int[]> response, List<Integer> expectedCmd, boolean isTwoByteCheckSum) {


        for (int i = 0; i < response.size(); i++) {
            if (!isChecksumValid(response.get(i))) {
                Log.e("aaa111","19:CheckSumErrException");
                throw new ChecksumException();

            }

            if (isTwoByteCheckSum){
                if (!verifyTwoByteChecksum(response.get(i))) {
                    Log.e("aaa111","20:!isDoTwoByteCheckSumSuccess");
                    throw new ChecksumException();
                }
            }
            // The int is compared with the unboxed Integer, so an expected 37 matches a frame
            // whose command byte is 0x25.
            if (response.get(i)[1] != expectedCmd.get(i)) {
                String errorkk = String.format("%s content incorrect.",
                        formatBytes(response.get(i)));
                Log.e("aaa111","18:"+errorkk);
                throw new CommandLengthException(String.format("%s content incorrect.",
                        formatBytes(response.get(i))));

            }
        }
    }

    /**
     * Returns a new array one element longer, whose last element is the 8-bit sum of every element
     * of command; the input array is left as it is.
     */
    public static int[] appendChecksum(int[] command) {
        int checksum = computeChecksum(command, 0, command.length - 1);
        int[] ret = new int[command.length + 1];
        System.arraycopy(command, 0, ret, 0, command.length);
        ret[ret.length - 1] = checksum;
        return ret;
    }

    /**
     * Keeps an index within two bytes so that lowByteOf and highByteOf each give one byte; values
     * outside 0..65535 throw RuntimeException before any frame is built.
     */
    private static void validateIndex(int index) {
        if(index > 65535 || index < 0) throw new RuntimeException("Data index must between 0 and 65535.");
    }

    /**
     * Builds a write frame with a two-byte index and a two-byte value, low byte first; for index
     * 300, bytes 2 and 3 are 44 and 1. Only command types 21 to 25 (0x15 to 0x19) are accepted,
     * the same codes parseProfileData expects back, and any other type throws
     * CommandLengthException with an empty message.
     */
    public static int[] buildSetValueCommand(byte cmdType, int index, int value) {
        validateIndex(index);
        if (cmdType == 21 ||
                cmdType == 22 ||
                cmdType == 23 ||
                cmdType == 24 ||
                cmdType == 25) {
            return appendChecksum(new int[] {
                0x51, cmdType, lowByteOf(index), highByteOf(index), lowByteOf(value),
                highByteOf(value), 0xA3
        });
        }
        throw new CommandLengthException("");
    }

    /**
     * Sends command 0x12; parseIndexRangeA expects 18 (0x12) in the reply.
     */
    public static int[] buildRangeRequestA() {
        return appendChecksum(new int[]{0x51, 0x12, 0, 0, 0, 0, 0xA3});
    }

    /**
     * Sends command 0x13; parseIndexRangeB expects 19 (0x13) in the reply.
     */
    public static int[] buildRangeRequestB() {
        return appendChecksum(new int[]{0x51, 0x13, 0, 0, 0, 0, 0xA3});
    }

    /**
     * Sends command 0x20; parseDeviceSettings expects 32 (0x20) in the reply.
     */
    public static int[] buildDeviceSettingsRequest() {
        return appendChecksum(new int[]{0x51, 0x20, 0, 0, 0, 0, 0xA3});
    }

    /**
     * Every variant sends command 0x22, which parseMeterInfo expects as 34, and they differ only
     * in byte 2. WakeUpMeter and any unlisted query type send 0, ProjectCode and
     * GetsSystemClockYear send 2, month-and-day sends 4, and hour-and-minute sends 6.
     */
    public static int[] buildMeterInfoRequest(QueryType queryType) {
        if (queryType == QueryType.WakeUpMeter) {
            return appendChecksum(new int[]{0x51, 0x22, 0, 0, 0, 0, 0xA3});
        }
        else if (queryType == QueryType.ProjectCode) {
            return appendChecksum(new int[]{0x51, 0x22, 2, 0, 0, 0, 0xA3});
        }
        else if (queryType == QueryType.GetsSystemClockYear) {
            return appendChecksum(new int[]{0x51, 0x22, 2, 0, 0, 0, 0xA3});
        }
        else if (queryType == QueryType.GetsSystemClockMonthAndDay) {
            return appendChecksum(new int[]{0x51, 0x22, 4, 0, 0, 0, 0xA3});
        }
        else if (queryType == QueryType.GetsSystemClockHourAndMinute) {
            return appendChecksum(new int[]{0x51, 0x22, 6, 0, 0, 0, 0xA3});
        }
        else {
            return appendChecksum(new int[]{0x51, 0x22, 0, 0, 0, 0, 0xA3});
        }
    }

    /**
     * Sends command 0x24, the code parseProjectInfo checks for as 36.
     */
    public static int[] buildProjectInfoRequest() {
        return appendChecksum(new int[]{0x51, 0x24, 0, 0, 0, 0, 0xA3});
    }

    /**
     * Asks for the reading at a storage index for one user: the index goes in bytes 2-3, low byte
     * first, and the user value in byte 5. Command 0x25 is the code the reading parsers expect in
     * their first frame.
     */
    public static int[] buildReadingRequest(int index, Sample user) {
        validateIndex(index);
        return appendChecksum(new int[]{0x51, 0x25, lowByteOf(index), highByteOf(index), 0, user.getValue(), 0xA3});
    }

    /**
     * Same layout as buildReadingRequest with command 0x26, the code the reading parsers expect in
     * their second frame.
     */
    public static int[] buildAverageReadingRequest(int index, Sample user) {
        validateIndex(index);
        return appendChecksum(new int[]{0x51, 0x26, lowByteOf(index), highByteOf(index), 0, user.getValue(), 0xA3});
    }

    /**
     * Sends command 0x27; parseSerialNumber expects 39 (0x27) in its first frame.
     */
    public static int[] buildSerialNumberRequest() {
        return appendChecksum(new int[]{0x51, 0x27, 0, 0, 0, 0, 0xA3});
    }

    /**
     * Sends command 0x28, the code parseSerialNumber expects as 40 in its second frame.
     */
    public static int[] buildSerialNumberPartRequest() {
        return appendChecksum(new int[]{0x51, 0x28, 0, 0, 0, 0, 0xA3});
    }

    //取得版本編號
    public static int[] buildDeviceVersionRequest() {
        // Sends command 0x29; parseDeviceVersion expects 41 (0x29) back and reads the build date
        // with the date-only layout.
        return appendChecksum(new int[]{0x51, 0x29, 0, 0, 0, 0, 0xA3});
    }

    /**
     * Unlike the reading requests, the user value goes in byte 2 here; parseStorageIndex expects
     * 43 (0x2B) back.
     */
    public static int[] buildStorageIndexRequest(Sample user) {
        return appendChecksum(new int[]{0x51, 0x2B, user.getValue(), 0, 0, 0, 0xA3});
    }

    /**
     * Packs a Date into the two-byte layout that parseMeasureDate reads. Byte 2 holds the low
     * three bits of the month in bits 5-7 and the day in bits 0-4; byte 3 holds the year minus
     * 2000 shifted left one bit, plus month bit 3. For month 10 and day 15, byte 2 is (2 << 5) +
     * 15 = 79, and byte 3 is 2*Y + 1 for year 2000+Y. verifyAck checks for 51 (0x33), the command
     * code of this frame.
     */
    public static int[] buildSetClockCommand(Date date) {
        Log.d("MeterCmdService", "Date : " + date);
        int[] command = new int[8];
        Calendar ca = Calendar.getInstance();
        ca.setTime(date);
        int year = ca.get(Calendar.YEAR) - 2000;
        int month = ca.get(Calendar.MONTH) + 1;
        int day = ca.get(Calendar.DAY_OF_MONTH);
        int hour = ca.get(Calendar.HOUR_OF_DAY);
        int minute = ca.get(Calendar.MINUTE);
        command[0] = 0x51;
        command[1] = 0x33;
        command[2] = ((month & 0x07) << 5) + day;
        // The year offset must stay below 128 for byte 3 to fit in one byte; fields are read in
        // the default time zone, as parseMeasureDate uses.
        command[3] = (year << 1) + (month >> 3);
        command[4] = minute;
        command[5] = hour;
        command[6] = 0xA3;
        // Sums indexes 0 to 6, the same value appendChecksum would append, into the eighth
        // element.
        command[7] = computeChecksum(command, 0, command.length - 2);
        return command;
    }

    /**
     * A fixed data request with 0x04 in byte 4 and no index.
     */
    public static int[] buildDataRequest() {
        return appendChecksum(new int[]{0x51, 0x50, 0, 0, 0x04, 0, 0xA3});
    }

    /**
     * Puts index as it is into byte 2 rather than splitting it into a low and a high byte.
     */
    public static int[] buildDataRequestIndex(int index) {
        return appendChecksum(new int[]{0x51, 0x50, index, 0, 0, 0, 0xA3});
    }

    /**
     * Puts 0x02 in byte 2 and the two-byte index in bytes 3-4, so with the checksum the frame has
     * seven elements, one fewer than the other requests. Command 0x71 is the code
     * verifyReceivedFrame checks for as 113.
     */
    public static int[] buildTemperatureRequest(int index) {
        validateIndex(index);
        return appendChecksum(new int[]{0x51, 0x71, 0x02, lowByteOf(index), highByteOf(index), 0xA3});
    }

    /**
     * Same layout with command 0x77, the code parseBodyComposition expects as 119; that reply
     * carries the extra fields decoded in BodyComposition.
     */
    public static int[] buildTemperatureRequestFine(int index) {
        validateIndex(index);
        return appendChecksum(new int[]{0x51, 0x77, 0x02, lowByteOf(index), highByteOf(index), 0xA3});
    }

    /**
     * Decodes a reading pair with the old protocol, so the test type chooses the entry class.
     */
    public static LabEntry parseReading(Sample user, int[] extraInfo, int[] readingData) {
        return parseGlucoseReading(user, extraInfo, readingData, false);
    }

    /**
     * Validates a single 0x29 frame, then takes the build date from bytes 2-3 and the two version
     * numbers from bytes 4 and 5.
     */
    public static DatedIntResult parseDeviceVersion(int[] response) {
        List<int[]> responseBytes = new ArrayList<int[]>();
         responseBytes.add(response);

        List<Integer> expectedCommandType = new ArrayList<Integer>();
        expectedCommandType.add(41);
        validateFrames(responseBytes, expectedCommandType, false);
        Date createDate= parseMeasureDate(response);
        int maskVersion = response[4];
        int firmwareVersion = response[5];
        Log.d("MeterCmdService", "Create Date : " + createDate);
        Log.d("MeterCmdService", "Mask Version : " + maskVersion);
        Log.d("MeterCmdService", "Firmware Version : " + firmwareVersion);
        return new DatedIntResult(responseBytes, maskVersion, firmwareVersion, createDate);
    }

    /**
     * Validates the extra-info frame (0x25) and the reading frame (0x26) in that order, then
     * decodes the time from the first and the value, ambient and flags from the second. With
     * isNewProtocol true, every reading becomes a GlucoseEntry that carries the test type;
     * otherwise the test type picks the entry class.
     */
    public static LabEntry parseGlucoseReading(Sample user, int[] extraInfo, int[] readingData, boolean isNewProtocol) {
        List<int[]> originalArray = new ArrayList<int[]>();
        originalArray.add(extraInfo);
        originalArray.add(readingData);
        List<Integer> expectedCmdType = new ArrayList<Integer>();
        expectedCmdType.add(37);
        expectedCmdType.add(38);
        validateFrames(originalArray, expectedCmdType, false);

        Date measureDate = parseMeasureDate(extraInfo);
        // Bit 6 of byte 5 in the extra-info frame is the transmitted flag.
        boolean wasTransmitted = (((extraInfo[5] >> 6) & 0x01) == 0x01);
        // The value is a 16-bit little-endian word: bytes 0x2C and 0x01 give 300.
        int value = (readingData[3] << 8) + readingData[2];
        int ambient = readingData[4];
        // Byte 5 of the reading frame packs the method in bits 6-7 and a code number in bits 0-5;
        // the test type below takes bits 2-5, inside the code number bits. Example: 0x58 gives
        // method AC (0x58 >> 6 = 1), code 24, and test type 6, which is HEMATOCRIT.
        int codeNo = readingData[5] & 0x3F;
        MeasureMethod measureMethod = MeasureMethod.General;
        // A method value of 0 keeps General.
        switch(readingData[5] >> 6){
            case 0x01:
                measureMethod = MeasureMethod.AC;
                break;
            case 0x02:
                measureMethod = MeasureMethod.PC;
                break;
            case 0x03:
                measureMethod = MeasureMethod.QC;
                break;
        }
        MeasureMethod measureType = readingTypeFrom((readingData[5] & (0x0F << 2)) >> 2);
        Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
        Log.d("MeterCmdService", "Measure Time : " + measureDate);
        Log.d("MeterCmdService", "The reading has been transmitted or not : " + wasTransmitted);
        Log.d("MeterCmdService", "Glucose Value : " + value);
        Log.d("MeterCmdService", "Ambient Value : " + ambient);
        Log.d("MeterCmdService", "Code No : " + codeNo);
        Log.d("MeterCmdService", "Type (0:General , 1:AC , 2:PC , 3:QC) : " + measureMethod.getValue());
        Log.d("MeterCmdService", "Type2 (0:General , 6:HEMATOCRIT , 7:KETONE) : " + measureType.getValue());

        LabEntry result;
        if(isNewProtocol) {
            result = new GlucoseEntry(originalArray, measureDate, user, wasTransmitted, value, codeNo, measureMethod, measureType, ambient);
            return result;
        }
        // Reached only in the old protocol. A hematocrit entry always gets General as its method,
        // the other types keep the decoded method, and unmapped types fall to GlucoseEntry.
        switch(measureType) {
            case HEMATOCRIT:
                result = new HematocritEntry(originalArray, measureDate, user, wasTransmitted, value, codeNo, MeasureMethod.General, ambient);
                break;
            case KETONE:
                result = new KtvEntry(originalArray, measureDate, user, wasTransmitted, value, codeNo, measureMethod, ambient);
                break;
            case UA:
                result = new UricAcidEntry(originalArray, measureDate, user, wasTransmitted, value, codeNo, measureMethod, ambient);
                break;
            case CHOL:
                result = new CholesterolEntry(originalArray, measureDate, user, wasTransmitted, value, codeNo, measureMethod, ambient);
                break;
            case HB:
                result = new HemoglobinEntry(originalArray, measureDate, user, wasTransmitted, value, codeNo, measureMethod, ambient);
                break;
            case LACTATE:
                result = new LactateEntry(originalArray, measureDate, user, wasTransmitted, value, codeNo, measureMethod, ambient);
                break;
            case TG:
                result = new TriglycerideEntry(originalArray, measureDate, user, wasTransmitted, value, codeNo, measureMethod, ambient);
                break;
            default: result = new GlucoseEntry(originalArray, measureDate, user, wasTransmitted, value, codeNo, measureMethod, measureType, ambient);
        }
        return result;
    }

    /**
     * Old-protocol form of parseReadingAutoWith.
     */
    public static LabEntry parseReadingAuto(Sample user, int[] extraInfo, int[] readingData) {
        return parseReadingAutoWith(user, extraInfo, readingData, false);
    }

    // ❖ 解析自動管理回傳的藍牙資料作為血壓或是血糖值的 Result 物件
    public static LabEntry parseReadingAutoWith(Sample user, int[] extraInfo, int[] readingData, boolean isNewProtocol) {
        // Bit 7 of byte 4 in the extra-info frame selects blood pressure; when it is clear, the
        // pair is decoded as a reading and isNewProtocol is passed on.
        MeasureType type = MeasureType.BG;
       if( (extraInfo[4] >> 7) == 0x01 ) {
           type = MeasureType.BP;
       }

       if( type == MeasureType.BP )  {
           // Blood pressure always goes to parseBloodPressureFull, whatever isNewProtocol is.
           return parseBloodPressureFull(user, extraInfo, readingData);
       }
       else {
           return parseGlucoseReading(user, extraInfo, readingData, isNewProtocol);
       }
    }


    // 解析手動量測或是自動管理的回傳資料作為血壓或是血糖值的 result 物件
    public static LabEntry parseReadingForced(Sample user, int[] extraInfo, int[] readingData) {
        // Uses the same bit 7 test as parseReadingAutoWith, but blood pressure goes to
        // parseBloodPressureBasic with the arrhythmia bit read, and the other path always uses the
        // new protocol, so every non-pressure reading becomes a GlucoseEntry.
        MeasureType type = MeasureType.BG;
        if( (extraInfo[4] >> 7) == 0x01 ) {
            type = MeasureType.BP;
        }

        if( type == MeasureType.BP ) //# 01: Blood Pressure Value, 00: Blood Glucose Value
        {
            return parseBloodPressureBasic(user, extraInfo, readingData, true );
        }
        else {
            return parseGlucoseReading(user, extraInfo, readingData, true );
        }
    }

    //解析血壓並作為 result 物件回傳
    public static BloodPressureRecord parseBloodPressureFull(Sample user, int[] extraInfo, int[] pressureData) {
        // Decodes a 0x25/0x26 pair with all flags: arrhythmia from bit 6 of extra byte 4, and
        // evening, transmitted and average from bits 5, 6 and 7 of extra byte 5. Bytes 2 to 5 of
        // the pressure frame hold systolic, mean arterial, diastolic and pulse, one byte each.
        List<int[]> originalArray = new ArrayList<int[]>();
        originalArray.add(extraInfo);
        originalArray.add(pressureData);
        List<Integer> expectedCmdType = new ArrayList<Integer>();
        expectedCmdType.add(37);
        expectedCmdType.add(38);
        validateFrames(originalArray, expectedCmdType, false);

        Date measureDate = parseMeasureDate(extraInfo);

        boolean isArrhythmia = (((extraInfo[4] >> 6) & 0x01) == 0x01);
        boolean isEvening = (((extraInfo[5] >> 5) & 0x01) == 0x01);
        boolean wasTransmitted = (((extraInfo[5] >> 6) & 0x01) == 0x01);
        boolean isAverage = ((extraInfo[5] >> 7) == 0x01);

        int systolicValue = pressureData[2];
        int mapValue = pressureData[3];
        int diastolicValue = pressureData[4];
        int pulseValue = pressureData[5];//pulseValue

        Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
        Log.d("MeterCmdService", "Measure Time : " + measureDate);
        Log.d("MeterCmdService", "Is Arrhythmia or not(true:Arrhythmia , false:Normal) : " + isArrhythmia);
        Log.d("MeterCmdService", "Is evening time measurement(true:Evening time measurement, false:Day time measurement) : " + isEvening);
        Log.d("MeterCmdService", "The reading has been transmitted or not : " + wasTransmitted);
        Log.d("MeterCmdService", "Is average measurement reading(true:Average measurement reading, false:Single measurement reading) : " + isAverage);
        Log.d("MeterCmdService", "Systolic Value : " + systolicValue);
        Log.d("MeterCmdService", "MAP Value : " + mapValue);
        Log.d("MeterCmdService", "Diastolic Value : " + diastolicValue);
        Log.d("MeterCmdService", "Pulse Value : " + pulseValue);

        // The heart-rate index takes bits 5-6 of extra byte 5 (0..3). When arrhythmia is set, 0
        // becomes 1 and the others rise by one, so the index ranges 0..4 and HeartRateState needs
        // at least five constants. Example: byte 5 = 0x40 with arrhythmia gives 2 + 1 = 3.
        int ihbValue = (extraInfo[5] & 0x60) >> 5;
        if(isArrhythmia == true) {
            if(ihbValue == 0 )
            {
                ihbValue = 1;
            }
            else {
                ihbValue = ihbValue + 1;
            }
        }
        HeartRateState state =HeartRateState.values()[ihbValue];

        return new BloodPressureRecord(originalArray, measureDate, user, systolicValue, diastolicValue, mapValue, pulseValue, isArrhythmia, wasTransmitted, isAverage, isEvening, state);
    }

    // ❖ 解析血壓並作為 result 物件回傳
    public static BloodPressureRecord parseBloodPressureBasic(Sample user, int[] extraInfo, int[] pressureData, boolean isArrhythmia) {
        // Decodes the same pair but reports every flag as false. Only the heart-rate state is
        // read, and only when isArrhythmia is true, from bit 6 of extra byte 4, giving index 0 or
        // 1.
        List<int[]> originalArray = new ArrayList<int[]>();
        originalArray.add(extraInfo);
        originalArray.add(pressureData);
        List<Integer> expectedCmdType = new ArrayList<Integer>();
        expectedCmdType.add(37);
        expectedCmdType.add(38);
        validateFrames(originalArray, expectedCmdType, false);

        Date measureDate = parseMeasureDate(extraInfo);

        int systolicValue = pressureData[2];
        int mapValue = pressureData[3];
        int diastolicValue = pressureData[4];
        int pulseValue = pressureData[5];//pulseValue

        int heartRateState = 0;
        if(isArrhythmia == true) {
            heartRateState = (extraInfo[4] & 0x40) >> 6;
            if ( heartRateState == 1 )
            {
                heartRateState = 1;
            }
        }

        HeartRateState state =HeartRateState.values()[heartRateState];
        BloodPressureRecord result = new BloodPressureRecord(originalArray, measureDate, user,  systolicValue, diastolicValue, mapValue, pulseValue, false, false, false, false, state);
        return result;
    }

    /**
     * Shorthand for parseBloodPressureBasic with the arrhythmia bit read.
     */
    public static BloodPressureRecord parseBloodPressure(Sample user, int[] extraInfo, int[] pressureData) {
        return parseBloodPressureBasic(user, extraInfo, pressureData, true );
    }

    //解析血壓並作為 result 物件回傳
    public static BloodPressureRecord parseBloodPressureIhb(Sample user, int[] extraInfo, int[] pressureData) {
        // Decodes the pair, keeping only the average flag and a heart-rate index.
        List<int[]> originalArray = new ArrayList<int[]>();
        originalArray.add(extraInfo);
        originalArray.add(pressureData);
        List<Integer> expectedCmdType = new ArrayList<Integer>();
        expectedCmdType.add(37);
        expectedCmdType.add(38);
        validateFrames(originalArray, expectedCmdType, false);

        Date measureDate = parseMeasureDate(extraInfo);

        // Takes bits 6-7 of extra byte 4, so 0..3; nonzero values move up by one below, giving
        // HeartRateState index 0, 2, 3 or 4 and never 1.
        int ihbValue = (extraInfo[4] >> 6);
        boolean isAverage = ((extraInfo[5] >> 7) == 0x01);

        int systolicValue = pressureData[2];
        int mapValue = pressureData[3];
        int diastolicValue = pressureData[4];
        int pulseValue = pressureData[5];//pulseValue

        Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
        Log.d("MeterCmdService", "Measure Time : " + measureDate);
        Log.d("MeterCmdService", "IHB : " + ihbValue);
        Log.d("MeterCmdService", "Is average measurement reading(true:Average measurement reading, false:Single measurement reading) : " + isAverage);
        Log.d("MeterCmdService", "Systolic Value : " + systolicValue);
        Log.d("MeterCmdService", "MAP Value : " + mapValue);
        Log.d("MeterCmdService", "Diastolic Value : " + diastolicValue);
        Log.d("MeterCmdService", "Pulse Value : " + pulseValue);

        if(ihbValue > 0  )
        {
            ihbValue = ihbValue + 1;
        }

        HeartRateState state =HeartRateState.values()[ihbValue];
        BloodPressureRecord result = new BloodPressureRecord(originalArray, measureDate, user,  systolicValue, diastolicValue, mapValue, pulseValue, false, false, isAverage, false, state);
        return result;
    }

    //解析血壓並作為 result 物件回傳
    public static BloodPressureRecord parseBloodPressureFlagged(Sample user, int[] extraInfo, int[] pressureData) {
        // Decodes the pair with a heart-rate index and the user stored by the meter, using the
        // BloodPressureRecord constructor that takes that user in place of the transmitted and
        // evening flags.
        List<int[]> originalArray = new ArrayList<int[]>();
        originalArray.add(extraInfo);
        originalArray.add(pressureData);
        List<Integer> expectedCmdType = new ArrayList<Integer>();
        expectedCmdType.add(37);
        expectedCmdType.add(38);
        validateFrames(originalArray, expectedCmdType, false);

        Date measureDate = parseMeasureDate(extraInfo);

        // Bits 6-7 of extra byte 4 again, later shifted to 0, 2, 3 or 4.
        int ihbValue = (extraInfo[4] >> 6);
        // Bits 5-6 of extra byte 5 give 0..3. The record's user is Sample.values()[userValue + 1],
        // so 0 selects the second Sample constant, and Sample needs at least userValue + 2
        // constants.
        int userValue = (extraInfo[5] >> 5) & 0x03;
        boolean isAverage = ((extraInfo[5] >> 7) == 0x01);

        int systolicValue = pressureData[2];
        int mapValue = pressureData[3];
        int diastolicValue = pressureData[4];
        int pulseValue = pressureData[5];//pulseValue

        Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
        Log.d("MeterCmdService", "Measure Time : " + measureDate);
        Log.d("MeterCmdService", "IHB (0:Normal Heart Beats, 1:Tachycardia(>110) or Bradycardia(<50) , 2:Varied Heart Rate ( \u00b120%) , 3:Atrail Fibrillation (AF)) : " + ihbValue);
        Log.d("MeterCmdService", "User Number (0:User 1 , 1:User 2 , 2:User 3 , 3:User 4) : " + user);
        Log.d("MeterCmdService", "Is average measurement reading(true:Average measurement reading, false:Single measurement reading) : " + isAverage);
        Log.d("MeterCmdService", "Systolic Value : " + systolicValue);
        Log.d("MeterCmdService", "MAP Value : " + mapValue);
        Log.d("MeterCmdService", "Diastolic Value : " + diastolicValue);
        Log.d("MeterCmdService", "Pulse Value : " + pulseValue);

        if( ihbValue >  0 )
        {
            ihbValue = ihbValue + 1;
        }

        HeartRateState state =HeartRateState.values()[ihbValue];
        Sample sensorUser = Sample.values()[userValue + 1];
        BloodPressureRecord result = new BloodPressureRecord(originalArray, measureDate, user,  systolicValue, diastolicValue, mapValue, pulseValue,isAverage, state, sensorUser);
        return result;
    }

    //解析血氧並作為 result 物件回傳
    public static DatedCountResult parseSpO2Reading(Sample user, int[] extraInfo, int[] BloodoxygenData) {

        // Validates the 0x25/0x26 pair. The oxygen reading is the little-endian word at bytes 2-3
        // of the second frame and the pulse is byte 5; byte 4 is not read.
        List<int[]> originalArray = new ArrayList<int[]>();
        originalArray.add(extraInfo);
        originalArray.add(BloodoxygenData);
        List<Integer> expectedCmdType = new ArrayList<Integer>();
        expectedCmdType.add(37);
        expectedCmdType.add(38);
        validateFrames(originalArray, expectedCmdType, false);


        Date measureDate = parseMeasureDate(extraInfo);
        int Blvalue = (BloodoxygenData[3] << 8) + BloodoxygenData[2];
        int pulserate = BloodoxygenData[5];

        Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
        Log.d("MeterCmdService", "Measure Time : " + measureDate);
        Log.d("MeterCmdService", "spO2 Value : " + Blvalue);
        Log.d("MeterCmdService", "pulse Value : " + pulserate);

        return new DatedCountResult(originalArray,measureDate,Blvalue,pulserate);
    }

    /**
     * Decodes a temperature pair. The site comes from extra bytes 4 and 5 through
     * toTemperatureSite, and both temperatures are little-endian words in tenths, so raw 372
     * becomes about 37.2.
     */
    public static SpecimenResult parseEarTemperature(Sample user, int[] extraInfo, int[] tempData) {

        List<int[]> originalArray = new ArrayList<int[]>();
        originalArray.add(extraInfo);
        originalArray.add(tempData);
        List<Integer> expectedCmdType = new ArrayList<Integer>();
        expectedCmdType.add(37);
        expectedCmdType.add(38);
        validateFrames(originalArray, expectedCmdType, false);


        Date measureDate = parseMeasureDate(extraInfo);

        SpecimenType objectType = toTemperatureSite(extraInfo[4], extraInfo[5]);
        boolean wasTransmitted = (((extraInfo[5]   >> 6 ) & 0x01) == 0x01);
        double objectTemp = ((tempData[3] << 8) + tempData[2]) * 0.1;
        double ambiTemp = ((tempData[5] << 8) + tempData[4]) * 0.1;

        Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
        Log.d("MeterCmdService", "Measure Time : " + measureDate);
        Log.d("MeterCmdService", "ObjectType (0:Ear Temperature , 1:Forehead Ear Temperature , 4:Body) : " + objectType.getValue());
        Log.d("MeterCmdService", "The reading has been transmitted or not : " + wasTransmitted);
        Log.d("MeterCmdService", "Object Temperature Value : " + objectTemp);
        Log.d("MeterCmdService", "Ambient Temperature Value : " + ambiTemp);

        SpecimenResult result = new SpecimenResult(originalArray, measureDate, user, objectType, wasTransmitted, objectTemp, ambiTemp);
        return result;
    }

    public static SpecimenResult parseBodyTemperature(Sample user, int[] extraInfo, int[] tempData) {

        List<int[]> originalArray = new ArrayList<int[]>();
        originalArray.add(extraInfo);
        List<Integer> expectedCmdType = new ArrayList<Integer>();
        expectedCmdType.add(37);

        originalArray.add(tempData);
        expectedCmdType.add(38);
        validateFrames(originalArray, expectedCmdType, false);

        Date measureDate = parseMeasureDate(extraInfo);

        SpecimenType objectType = toTemperatureSite(extraInfo[4], extraInfo[5]);
        boolean wasTransmitted = (((extraInfo[5]   >> 6 ) & 0x01) == 0x01);
        // Both words are little-endian and scaled by 0.01, ten times finer than in
        // parseEarTemperature, so raw 3650 gives about 36.5.
        double objectTemp = ((tempData[3] << 8) + tempData[2]) * 0.01;
        double ambiTemp = ((tempData[5] << 8) + tempData[4]) * 0.01;

        Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
        Log.d("MeterCmdService", "Measure Time : " + measureDate);
        Log.d("MeterCmdService", "ObjectType (0:Ear Temperature , 1:Forehead Ear Temperature , 4:Body) : " + objectType.getValue());
        Log.d("MeterCmdService", "The reading has been transmitted or not : " + wasTransmitted);
        Log.d("MeterCmdService", "Object Temperature Value : " + objectTemp);
        Log.d("MeterCmdService", "Ambient Temperature Value : " + ambiTemp);

        // the raw data is replaced by the measure time as 8 big-endian bytes
        byte[] bytes1 = ByteBuffer.allocate(8).putLong(measureDate.getTime()).array();
        int[] res1 = new int[bytes1.length];
        for (int i=0;i<bytes1.length;i++){
            // The cast keeps the sign of each byte, so byte values above 127 are stored as
            // negative ints.
            res1[i] = (int)bytes1[i];
        }

        originalArray.clear();
        originalArray.add(res1);



        SpecimenResult result = new SpecimenResult(originalArray, measureDate, user, objectType, wasTransmitted, objectTemp, ambiTemp);
        return result;
    }

    /**
     * Decodes a temperature word and a total-time word, both unscaled little-endian values (byte 3
     * * 256 + byte 2 and byte 5 * 256 + byte 4); bytes 0x6E and 0x01 give 366. Like
     * parseBodyTemperature, it returns the measure time in place of the received frames.
     */
    public static DatedPairResult parseTimedTemperature(int[] extraInfo, int[] tempData) {

        List<int[]> originalArray = new ArrayList<int[]>();
        originalArray.add(extraInfo);
        List<Integer> expectedCmdType = new ArrayList<Integer>();
        expectedCmdType.add(37);

        originalArray.add(tempData);
        expectedCmdType.add(38);
        validateFrames(originalArray, expectedCmdType, false);

        Date measureDate = parseMeasureDate(extraInfo);

        int objectTemp = (tempData[3] * 256 + tempData[2]);
        int totalTime = (tempData[5] * 256 + tempData[4]);

        Log.d("MeterCmdService", "Object Temperature Value : " + objectTemp);
        Log.d("MeterCmdService", "totalTime Value : " + totalTime);

        // the raw data is replaced by the measure time as 8 big-endian bytes
        byte[] bytes1 = ByteBuffer.allocate(8).putLong(measureDate.getTime()).array();
        int[] res1 = new int[bytes1.length];
        for (int i=0;i<bytes1.length;i++){
            // Signed conversion as in parseBodyTemperature, so the eight ints may be negative.
            res1[i] = (int)bytes1[i];
        }

        originalArray.clear();
        originalArray.add(res1);



        DatedPairResult result = new DatedPairResult(originalArray, objectTemp, totalTime, measureDate);
        return result;
    }

    /**
     * Builds the serial number as 16 hex digits: bytes 5 down to 2 of the second frame, then bytes
     * 5 down to 2 of the first, each as two lower-case digits. Example: second-frame bytes 2-5 of
     * 0x01, 0x02, 0x03, 0x04 give "04030201" as the first eight digits.
     */
    public static TextResult parseSerialNumber(int[] part1, int[] part2) {
        List<int[]> responseArray = new ArrayList<int[]>();
        responseArray.add(part1);
        responseArray.add(part2);

        List<Integer> expectedCmdType = new ArrayList<Integer>();
        expectedCmdType.add(39);
        expectedCmdType.add(40);
        validateFrames(responseArray, expectedCmdType, false);

        StringBuilder serialNum = new StringBuilder();

        for(int i = 5; i >= 2; --i) {
            // Pads values below 16 so every byte takes exactly two digits; toHexString alone gives
            // a single digit for 0x0A.
            if (part2[i] < 16)
                serialNum.append("0");
            serialNum.append(Integer.toHexString(part2[i]));
        }

        for(int i = 5; i >= 2; --i) {
            if (part1[i] < 16)
                serialNum.append("0");
            serialNum.append(Integer.toHexString(part1[i]));
        }
        Log.d("MeterCmdService", "Serial Number : " + serialNum);
        return new TextResult(responseArray, serialNum.toString());
    }

    /**
     * Validates a 0x22 frame and forms a model code from byte 5 and then byte 4 in unpadded hex,
     * so 0x12 and 0x05 give "125". The revision is empty and the source is SingleUserTypeOne.
     */
    public static SampleResult parseMeterInfo(int[] response) {
        List<int[]> responseArray = new ArrayList<int[]>();
        responseArray.add(response);

        List<Integer> expectedCmdType = new ArrayList<Integer>();
        expectedCmdType.add(34);
        validateFrames(responseArray, expectedCmdType, false);

        String modelCode = Integer.toHexString(response[5]) + Integer.toHexString(response[4]);
        ResultSource version = ResultSource.SingleUserTypeOne;


        Log.d("MeterCmdService", "Project Code : " + modelCode);
        Log.d("MeterCmdService", "Revision No. : " + "");
        Log.d("MeterCmdService", "User(0:SingeUser , 1:SingleUser , 2: 2 Users , 4:4 Users) : " + version.getValue());
        return new SampleResult(responseArray, modelCode, "", version);
    }

    public static SampleResult parseProjectInfo(int[] response) {
        List<int[]> responseArray = new ArrayList<int[]>();
        responseArray.add(response);

        List<Integer> expectedCmdType = new ArrayList<Integer>();
        expectedCmdType.add(36);
        validateFrames(responseArray, expectedCmdType, false);

        // Bytes 3 then 2 are written as two upper-case hex digits each, so 0x12 and 0x05 give
        // "1205".
        String modelCode = String.format("%02X",response[3]) + String.format("%02X", response[2]);
        // Byte 4 counts letters from 1, so 1 gives 'A' and 3 gives 'C'; 0 gives the character just
        // before 'A'.
        int revisionNumber = response[4] + (int)'A' - 1;
        String revisionString = "" + (char)revisionNumber;
        ResultSource version = ResultSource.SingleUserTypeOne;

        // Byte 5 gives the user count; values other than 0, 1, 2 and 4 keep SingleUserTypeOne.
        switch(response[5]) {
            case 0: version = ResultSource.SingleUserTypeZero; break;
            case 1: version = ResultSource.SingleUserTypeOne; break;
            case 2: version = ResultSource.TwoUsers; break;
            case 4: version = ResultSource.FourUsers; break;
        }
        Log.d("MeterCmdService", "Project Code : " + modelCode);
        Log.d("MeterCmdService", "Revision No. : " + revisionString);
        Log.d("MeterCmdService", "User(0:SingeUser , 1:SingleUser , 2: 2 Users , 4:4 Users) : " + version.getValue());
        return new SampleResult(responseArray, modelCode, revisionString, version);
    }

    /**
     * Old-protocol form, which returns both words exactly as received.
     */
    public static TypedResult parseStorageIndex(Sample user, int[] response) {
        return parseStorageIndexAdvanced(user, response, false);
    }

    /**
     * Reads a 0x2B frame, in which bytes 2-3 and 4-5 are little-endian words for the storage
     * number and the newest index.
     */
    public static TypedResult parseStorageIndexAdvanced(Sample user, int[] response, boolean isNewProtocol) {
        List<int[]> responseArray = new ArrayList<int[]>();
        responseArray.add(response);

        List<Integer> expectedCmdType = new ArrayList<Integer>();
        expectedCmdType.add(43);
        validateFrames(responseArray, expectedCmdType, false);

        int storageNumber = (response[3] << 8) + response[2] ;
        int nextIndex = (response[5] << 8) + response[4];

        // In the new protocol, 0xFFFF in the storage word sets both values to 0; any other pair is
        // raised by one, so a stored 4 and 4 become 5 and 5.
        if(isNewProtocol) {
            if(storageNumber == 0xFFFF) {
                storageNumber = 0;
                nextIndex = 0;
            }
            else {
                storageNumber = storageNumber + 1;
                nextIndex = nextIndex + 1;
            }
        }

        Log.d("MeterCmdService", "User(0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
        Log.d("MeterCmdService", "Storage Number : " + storageNumber);
        Log.d("MeterCmdService", "Newest Index : " + nextIndex);
        return new TypedResult(responseArray, user, storageNumber, nextIndex);
    }

    /**
     * parseStorageIndex for the meter commands: a RecordPage with the newest index, the storage
     * number, that number as the count of records to read, and the index of the last of them.
     */
    public static RecordPage parseRecordPage(Sample user, int[] response) {
        return parsePageResult(user, response, false);
    }

    /**
     * parseStorageIndexAdvanced as a RecordPage, laid out as in parseRecordPage.
     */
    public static RecordPage parsePageResult(Sample user, int[] response, boolean isNewProtocol) {
        TypedResult result = parseStorageIndexAdvanced(user, response, isNewProtocol);
        return new RecordPage(result.getKind(), result.getIndex(), result.getIndex(), result.getIndex() - 1);
    }

    // 解析藍牙回傳作為 IndexRangeRecord 物件回傳
    public static IndexRangeRecord parseIndexRangeA(int[] intSet) {
        // Validates a 0x12 frame and reads the first and last index as little-endian words at
        // bytes 2-3 and 4-5; the frame itself is not kept in the record.
        List<int[]> responseArray = new ArrayList<int[]>();
        responseArray.add(intSet);
        List<Integer> expectedCmdType = new ArrayList<Integer>();
        expectedCmdType.add(18);
        validateFrames(responseArray, expectedCmdType, false);

        int firstIndex = (intSet[3] << 8) + intSet[2];
        int lastIndex = (intSet[5] << 8) + intSet[4];
        return new IndexRangeRecord(firstIndex, lastIndex);
    }

    // 解析藍牙回傳作為 IndexRangeRecord 物件回傳
    public static IndexRangeRecord parseIndexRangeB(int[] intSet) {
        // Same decoding as parseIndexRangeA, for a 0x13 frame.
        List<int[]> responseArray = new ArrayList<int[]>();
        responseArray.add(intSet);
        List<Integer> expectedCmdType = new ArrayList<Integer>();
        expectedCmdType.add(19);
        validateFrames(responseArray, expectedCmdType, false);

        int firstIndex = (intSet[3] << 8) + intSet[2];
        int lastIndex = (intSet[5] << 8) + intSet[4];
        return new IndexRangeRecord(firstIndex, lastIndex);
    }

    // 解析藍牙回傳作為 DeviceSettingsRecord 物件回傳
    public static DeviceSettingsRecord parseDeviceSettings(int[] intSet) {
        // Validates a 0x20 frame and passes bytes 2, 3 and 4 on as they are, as language, beep
        // type and beep time.
        List<int[]> responseArray = new ArrayList<int[]>();
        responseArray.add(intSet);
        List<Integer> expectedCmdType = new ArrayList<Integer>();
        expectedCmdType.add(32);
        validateFrames(responseArray, expectedCmdType, false);

        int language = intSet[2];
        int beepType = intSet[3];
        int beepTime = intSet[4];
        return new DeviceSettingsRecord(language, beepType, beepTime);
    }

    // ❖解析藍牙資訊的資料作為 MultiValueResult 物件回傳
    public static MultiValueResult parseProfileData(int[] intSet1, int[] intSet2, int[] intSet3, int[] intSet4, int[] intSet5) {
        // Validates five frames that must carry commands 0x15 to 0x19 in that order, the types
        // buildSetValueCommand writes. The date comes from the first frame with the 0x15 layout.
        // The second frame gives a little-endian word and two bytes, the third and fourth give two
        // words each, and the fifth gives bytes 2 and 3.
        List<int[]> responseArray = new ArrayList<int[]>();
        responseArray.add(intSet1); responseArray.add(intSet2); responseArray.add(intSet3); responseArray.add(intSet4); responseArray.add(intSet5);
        List<Integer> expectedCmdType = new ArrayList<Integer>();
        expectedCmdType.add(21);expectedCmdType.add(22);expectedCmdType.add(23);expectedCmdType.add(24);expectedCmdType.add(25);
        validateFrames(responseArray, expectedCmdType, false);

        Date measureDate = parseMeasureDate(intSet1);
        int primaryPart1Word = (intSet2[3] << 8) + intSet2[2];
        int primaryPart1Byte4 = intSet2[4];
        int primaryPart1Byte5 = intSet2[5];
        int primaryPart2Word1 = (intSet3[3] << 8) + intSet3[2];
        int primaryPart2Word2 = (intSet3[5] << 8) + intSet3[4];
        int secondaryPart1Word1 = (intSet4[3] << 8) + intSet4[2];
        int secondaryPart1Word2 = (intSet4[5] << 8) + intSet4[4];
        int secondaryPart2Byte2 = intSet5[2];
        int secondaryPart2Byte3 = intSet5[3];

        // only the first frame is kept as the raw data of the result
        List<int[]> rawData = new ArrayList<int[]>();
        rawData.add(intSet1);
        return new MultiValueResult(rawData, measureDate, primaryPart1Word, primaryPart1Byte4, primaryPart1Byte5,
                primaryPart2Word1, primaryPart2Word2, secondaryPart1Word1, secondaryPart1Word2,
                secondaryPart2Byte2, secondaryPart2Byte3);
    }

    /**
     * Validates a 0x71 frame (113), the code buildTemperatureRequest sends, and decodes it as body
     * composition without the fields that only 0x77 frames carry.
     */
    public static BodyCompositionRecord verifyReceivedFrame(int[] response) {
        List<int[]> responseBytes = new ArrayList<int[]>();
        responseBytes.add(response);

        List<Integer> expectedCommandType = new ArrayList<Integer>();
        expectedCommandType.add(113);

        Log.e("aaa111","17:verifyRxCmd before"); 
        validateFrames(responseBytes, expectedCommandType, false);
        Log.e("aaa111","17:verifyRxCmd after");

        return BodyComposition(responseBytes,response);
    }

    /**
     * Throws through validateFrames unless the frame passes the checksum and carries 51 (0x33),
     * the command of buildSetClockCommand; it never returns false.
     */
    public static boolean verifyAck(int[] response) {
        List<int[]> responseBytes = new ArrayList<int[]>();
        responseBytes.add(response);

        List<Integer> expectedCommandType = new ArrayList<Integer>();
        expectedCommandType.add(51);
        validateFrames(responseBytes, expectedCommandType, false);
        return true;
    }

    /**
     * Validates a 0x77 frame (119), the code buildTemperatureRequestFine sends, then decodes all
     * body composition fields, age, off-fat and AMR included.
     */
    public static BodyCompositionRecord parseBodyComposition(int[] response) {
        List<int[]> responseBytes = new ArrayList<int[]>();
        responseBytes.add(response);

        List<Integer> expectedCommandType = new ArrayList<Integer>();
        expectedCommandType.add(119);
        validateFrames(responseBytes, expectedCommandType, false);
        return BodyComposition(responseBytes,response);
    }


    /**
     * Shared decoder for 0x71 and 0x77 frames after validation; the date uses the
     * one-byte-per-field layout at indexes 4 to 8. Unlike the other decoders, two-byte values here
     * are big-endian: weight bytes 16-17 of 0x02 and 0xBC give 700, so 70.0.
     */
    private static BodyCompositionRecord BodyComposition(List<int[]> responseBytes ,int[] response){
        Date measureDate = parseMeasureDate(response);

        int userId = response[3] ;
        int bcCode = response[9];
        Gender gender = Gender.NotDefined;
        // A byte of 0 is Female, 1 is Male, and any other value is NotDefined.
        switch(response[10]) {
            case 0x00:
                gender = Gender.Female;
                break;
            case 0x01:
                gender = Gender.Male;
                break;
        }
        int height = response[11];
        double weight = ((response[16] << 8) + response[17]) * 0.1;
        int age = 0;
        // BMI and body fat are big-endian words in tenths; BMR is an unscaled big-endian word.
        double bmi = ((response[20] << 8) + response[21]) * 0.1;
        int bmr = (response[22] << 8) + response[23];
        double bf = ((response[24] << 8) + response[25]) * 0.1;
        int mm = (response[26] << 8) + response[27];
        int smm = response[28];

        // Muscle is the word at bytes 26-27 in tenths, bone is the single byte at 28 in tenths,
        // and bw is the word at bytes 29-30 in tenths.
        double muscle = mm * 0.1;
        int vf = (response[29] << 8) + response[30];
        double bone = smm * 0.1;
        double bw = vf * 0.1;

        // For 0x71 frames, age, AMR and off-fat stay 0 and the frame needs only 31 elements; a
        // 0x77 frame must reach index 36.
        int amr = 0;
        double offFat = 0.0;


        // only the 0x77 frame carries off-fat, AMR and age
        if (response[1] == 0x77){
            // Off-fat is byte 32 in tenths, AMR is the big-endian word at bytes 34-35, and age is
            // byte 36.
            offFat = response[32] * 0.1;
            age = response[36];
            amr = (response[34] << 8) + response[35];
        }

        Log.d("MeterCmdService", "Measure Time : " + measureDate);
        Log.d("MeterCmdService", "Code : " + bcCode);
        Log.d("MeterCmdService", "Gender : " + gender.toString());
        Log.d("MeterCmdService", "Height : " + height);
        Log.d("MeterCmdService", "Weight : " + weight);
        Log.d("MeterCmdService", "Age : " + age);
        Log.d("MeterCmdService", "BMI : " + bmi);
        Log.d("MeterCmdService", "BMR : " + bmr);
        Log.d("MeterCmdService", "BF : " + bf);
        Log.d("MeterCmdService", "muscle : " + muscle);
        Log.d("MeterCmdService", "bone : " + bone);
        Log.d("MeterCmdService", "bw : " + bw);
        Log.d("MeterCmdService", "offFat : " + offFat);
        Log.d("MeterCmdService", "amr" + amr);
        return new BodyCompositionRecord(responseBytes, userId, measureDate, bcCode, gender, height, weight, age, bmi, bmr, bf, muscle, bone, bw, offFat, amr);
    }
}
