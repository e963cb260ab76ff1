/*
 * Checks CMD's fixed command frames and its verifyCRC parser against one frame layout. A frame is
 * a type byte, a length byte, that many payload bytes, and a checksum equal to the low byte of the
 * sum of all earlier bytes. verifyCRC takes a BPDU queue and removes one complete, valid frame
 * from its front, returning it. Otherwise it returns null and leaves the queue as it was. The last
 * test pins BPDU's own queue operations.
 */
package com.midarel.bp.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Calendar;

/**
 * The frame rules of the BP2941 protocol: type, length, payload, checksum.
 */
public class CmdFrameTest {

    /**
     * Concatenates the frames into one queue in the given order.
     */
    private static BPDU bpdu(byte[]... frames) {
        BPDU data = new BPDU();
        for (byte[] frame : frames) {
            data.AddRange(frame);
        }
        return data;
    }

    @Test
    public void everyFixedCommandIsAValidFrame() {
        byte[][] commands = {CMD.CR_ACK, CMD.CR_NAK, CMD.CS_TEST, CMD.CS_ACK, CMD.CS_NAK, CMD.CG_ID,
                CMD.CG_STATUS, CMD.CG_POWER, CMD.CG_TIME, CMD.CS_CONN, CMD.CS_DISCONN, CMD.CS_START, CMD.CS_STOP};
        for (byte[] command : commands) {
            BPDU frame = CMD.verifyCRC(bpdu(command));
            assertArrayEquals(command, frame.ToArray());
        }
    }

    @Test
    public void verifyCrcTakesOneFrameFromTheFrontAndLeavesTheRest() {
        // Length 1, payload 0x50, checksum 0x05 + 0x01 + 0x50 = 0x56.
        byte[] power = {0x05, 0x01, 0x50, 0x56};
        BPDU data = bpdu(CMD.CR_ACK, power);

        assertArrayEquals(CMD.CR_ACK, CMD.verifyCRC(data).ToArray());
        // Only the first four-byte frame was taken; the power frame is still queued.
        assertEquals(4, data.Count());
        assertArrayEquals(power, CMD.verifyCRC(data).ToArray());
        assertEquals(0, data.Count());
    }

    @Test
    public void verifyCrcRefusesShortIncompleteAndBadFramesUntouched() {
        // A single byte cannot hold both type and length.
        assertNull(CMD.verifyCRC(bpdu(new byte[]{0x00})));

        // Length 1 needs four bytes in all; only three are there, so the bytes are kept for more
        // to arrive.
        BPDU incomplete = bpdu(new byte[]{0x00, 0x01, 0x01});
        assertNull(CMD.verifyCRC(incomplete));
        assertEquals(3, incomplete.Count());

        // 0x00 + 0x01 + 0x01 is 0x02, not 0x03.
        BPDU badChecksum = bpdu(new byte[]{0x00, 0x01, 0x01, 0x03});
        assertNull(CMD.verifyCRC(badChecksum));
        assertEquals(4, badChecksum.Count());
    }

    @Test
    public void checksumIsTheByteSumModulo256() {
        // 0x08 + 0x06 + 0xFF + 0xFF + ... overflows a byte
        byte[] frame = {0x08, 0x06, (byte) 0xFF, (byte) 0xFF, 0x01, 0x02, 0x03, 0x04, 0x16};
        assertArrayEquals(frame, CMD.verifyCRC(bpdu(frame)).ToArray());
    }

    @Test
    public void csTimeCarriesTheLocalClock() {
        Calendar before = Calendar.getInstance();
        byte[] frame = CMD.CS_TIME();

        // Type, length 7, seven payload bytes and the checksum make ten.
        assertEquals(10, frame.length);
        assertEquals(0x00, frame[0]);
        assertEquals(7, frame[1]);
        assertEquals(0x04, frame[2]);
        // Year as an offset from 2000, month 1-based; an hour or day boundary passing between
        // before and CS_TIME would make these differ.
        assertEquals(before.get(Calendar.YEAR) - 2000, frame[3]);
        assertEquals(before.get(Calendar.MONTH) + 1, frame[4]);
        assertEquals(before.get(Calendar.DATE), frame[5]);
        assertEquals(before.get(Calendar.HOUR_OF_DAY), frame[6]);
        assertArrayEquals(frame, CMD.verifyCRC(bpdu(frame)).ToArray());
    }

    @Test
    public void bpduQueueRules() {
        BPDU data = new BPDU();
        // Dequeue on an empty queue returns 0 rather than throwing.
        assertEquals(0, data.Dequeue());
        assertEquals("", data.ToString());

        data.Add((byte) 0x0A);
        data.InsertRange(0, new byte[]{0x01, 0x02});
        // After the insert at 0 the queue holds three bytes, so index 3 is its end and the byte is
        // appended.
        data.Insert(3, (byte) 0xFF);
        assertEquals("{ 0x01 0x02 0x0A 0xFF }", data.ToString());
        assertEquals(0x01, data.Dequeue());
        assertArrayEquals(new byte[]{0x02, 0x0A, (byte) 0xFF}, data.ToArray());
    }
}
