/*
 * Checks CommandFormatter's frame building and reply parsing on literal int arrays, where each int
 * holds one byte, and MessageTransport's retry count using an anonymous transport that never
 * answers. The tests share no state and can run in any order.
 */
package app.meter.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.Sample;
import app.transport.MessageTransport;
import exception.ChecksumException;
import exception.CommandLengthException;
import exception.NoResponseException;

/**
 * The frame rules the meter import rests on: the request layout with its 8-bit sum, the checks on
 * a reply (sum, command) and the retries when the meter does not answer.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandFormatterTest {

    /**
     * The expected sum 0x47 is the low byte of 0x51 + 0x25 + 0x2C + 0x01 + 0 + 1 + 0xA3 = 327, and
     * 327 − 256 = 71 = 0x47.
     */
    @Test
    public void requestFramesCarryIndexUserAndSum() {
        // index 300 = 0x012C, low byte first; user in byte 5; sum of the seven bytes
        assertArrayEquals(new int[]{0x51, 0x25, 0x2C, 0x01, 0, 1, 0xA3, 0x47},
                CommandFormatter.buildReadingRequest(300, Sample.User1));
        Calendar c = Calendar.getInstance();
        // Only year, month, day, hour and minute are set; the other Calendar fields keep the
        // current time's values.
        c.set(2026, Calendar.OCTOBER, 15, 9, 41);
        int[] setClock = CommandFormatter.buildSetClockCommand(c.getTime());
        // Only the first seven bytes are compared literally; the eighth, the sum, is checked by
        // isChecksumValid on the next line.
        assertArrayEquals(new int[]{0x51, 0x33, 79, 26 * 2 + 1, 41, 9, 0xA3}, java.util.Arrays.copyOf(setClock, 7));
        assertEquals(true, CommandFormatter.isChecksumValid(setClock));
    }

    @Test
    public void repliesWithABadSumOrAnotherCommandAreRefused() {
        // appendChecksum adds the eighth byte so the frame starts out valid; the label "4279" is
        // byte 5 then byte 4 written as hex.
        int[] info = CommandFormatter.appendChecksum(new int[]{0x51, 0x22, 0, 0, 0x79, 0x42, 0xA3});
        assertEquals("4279", CommandFormatter.parseMeterInfo(info).getLabel());
        // Changing one byte without recomputing the sum must make parsing fail with
        // ChecksumException.
        info[4]++;
        try {
            CommandFormatter.parseMeterInfo(info);
            fail();
        } catch (ChecksumException expected) {
        }
        // A well-formed frame whose command byte is 0x24 instead of 0x22 is refused as the wrong
        // command.
        int[] other = CommandFormatter.appendChecksum(new int[]{0x51, 0x24, 0x79, 0x42, 1, 1, 0xA3});
        try {
            CommandFormatter.parseMeterInfo(other);
            fail();
        } catch (CommandLengthException expected) {
        }
    }

    @Test
    public void silentMeterIsAskedAgainThenGivesNoResponse() {
        final int[] sent = {0};
        // receive returns null on every call, acting as a meter that never answers; send only
        // counts the frames.
        MessageTransport silent = new MessageTransport() {
            @Override
            public int[] receive(int count) {
                return null;
            }

            @Override
            public void send(int[] data) {
                sent[0]++;
            }
        };
        silent.setRetryCount(3);
        try {
            silent.exchange(CommandFormatter.buildProjectInfoRequest());
            fail();
        } catch (NoResponseException expected) {
        }
        // Four sends are the first try plus the three retries set above, after which exchange
        // throws NoResponseException.
        assertEquals(4, sent[0]);
    }
}
