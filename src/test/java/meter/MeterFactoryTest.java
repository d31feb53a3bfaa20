package meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.labresult.CholesterolEntry;
import app.meter.command.CommandFormatter;
import app.labresult.GlucoseEntry;
import app.labresult.KtvEntry;
import app.model.MeasureMethod;
import app.model.Sample;
import app.transport.MeterBluetoothConnection;
import bluetooth.BluetoothUtil;
import exception.NoResponseException;
import factory.MeterConnectionFactory;
import glucometer.StandInMeter;
import meter.protocol.MeterCommand;
import meter.protocol.MultiParamCommand;

/**
 * Import from the stand-in meter over Robolectric's Bluetooth: detect the model, pick its command
 * class, and read serial number, memory, every reading and set the clock.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterFactoryTest {

    private static final String ADDRESS = "00:11:22:AA:BB:CC";

    private StandInMeter standIn;
    private MeterBluetoothConnection connection;

    /**
     * Builds a Date with zero seconds and milliseconds: clear() resets every field, and Calendar
     * months count from zero, hence month - 1. The meter sends only the hour and minute of a
     * reading and sets its clock with zero seconds, so the dates compare equal only because of
     * this.
     */
    private static Date at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTime();
    }

    @Before
    public void connectToStandIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        standIn = new StandInMeter(ADDRESS, "0123456789abcdef");
        // addReading inserts at the front, so after these three the glucose reading is index 0,
        // ketone 1 and cholesterol 2, the order in which the test reads them.
        standIn.addReading(new StandInMeter.Reading(180, StandInMeter.CHOLESTEROL, 0, at(2026, 3, 1, 8, 5)));
        standIn.addReading(new StandInMeter.Reading(15, StandInMeter.KETONE, 0, at(2026, 3, 2, 12, 40)));
        standIn.addReading(new StandInMeter.Reading(123, StandInMeter.GLUCOSE, 1, at(2026, 11, 30, 7, 30)));
        standIn.pair(adapter);
        standIn.start();

        connection = MeterConnectionFactory.create(null);
        connection.connect(app, BluetoothUtil.findRemoteDevice(ADDRESS.toLowerCase()));
    }

    @After
    public void stopStandIn() {
        connection.disconnect();
        standIn.stop();
    }

    @Test
    public void importsFromTheStandInMeter() {
        assertTrue(connection.connected);
        assertEquals(StandInMeter.NAME, connection.getDeviceName());

        MeterCommand meter = MeterFactory.createMeter(connection);
        assertTrue(meter instanceof MultiParamCommand);
        assertEquals("4279", meter.readMeterInfo().getLabel());
        assertEquals("0123456789abcdef", meter.readSettingSnapshot().getText());

        // Three readings are stored, so the memory reply carries a count of 3.
        assertEquals(3, meter.readParamCount(Sample.CurrentUser).getCount());
        GlucoseEntry glucose = (GlucoseEntry) meter.executeCommand(0, Sample.CurrentUser);
        assertEquals(123, glucose.getValue());
        // Meal code 1 on the glucose reading means before a meal, read back as AC.
        assertEquals(MeasureMethod.AC, glucose.getPrimaryCategory());
        assertEquals(at(2026, 11, 30, 7, 30), glucose.getDate());
        KtvEntry ketone = (KtvEntry) meter.executeCommand(1, Sample.CurrentUser);
        assertEquals(15, ketone.getDoubleValue(), 0);
        assertEquals(at(2026, 3, 2, 12, 40), ketone.getDate());
        CholesterolEntry cholesterol = (CholesterolEntry) meter.executeCommand(2, Sample.CurrentUser);
        assertEquals(180, cholesterol.getIntValue());
        assertEquals(at(2026, 3, 1, 8, 5), cholesterol.getDate());

        Date now = at(2026, 12, 18, 13, 5);
        assertTrue(meter.setTime(now));
        assertEquals(now, standIn.getClock());
    }

    @Test
    public void frameWithBadSumGetsNoAnswer() {
        connection.setMode(200);
        int[] frame = CommandFormatter.buildStorageIndexRequest(Sample.CurrentUser);
        frame[7]++;
        try {
            connection.exchange(frame);
            fail();
        } catch (NoResponseException expected) {
        }
    }
}
