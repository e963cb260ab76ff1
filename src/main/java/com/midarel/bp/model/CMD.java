/*
 * Command codes and fixed frames of a packet protocol, plus helpers that build a time frame and
 * pull checked frames out of a receive buffer. Each frame is a first byte, a length byte counting
 * the payload bytes after it, the payload, and a checksum equal to the low 8 bits of the sum of
 * all earlier bytes. CS_TIME builds such a frame with calculationCRC, and verifyCRC checks the
 * frame at the head of a BPDU and moves it out.
 */
package com.midarel.bp.model;

import java.util.Calendar;

public class CMD {
    public static final byte CR_ID = 0x01;
    public static final byte CR_STATUS = 0x06;
    public static final byte CR_POWER = 0x05;
    public static final byte CR_TIME = 0x08;
    public static final byte CR_MEASURE = 0x03;
    public static final byte CR_MEASURE_DONE = 0x04;
    public static final byte CR_ERROR = 0x02;
    public static final byte CR_RSRV = 0x07;

    /**
     * Each fixed frame already carries its length byte and checksum; in CR_ACK, length 1 covers
     * one payload byte and 0x00+0x01+0x01 gives the checksum 0x02.
     */
    public static final byte[] CR_ACK = new byte[]{0x00, 0x01, 0x01, 0x02};
    public static final byte[] CR_NAK = new byte[]{0x00, 0x01, 0x00, 0x01};

    public static final byte[] CS_TEST = new byte[]{0x00, 0x01, 0x00, 0x01};
    public static final byte[] CS_ACK = new byte[]{0x02, 0x01, 0x01, 0x04};
    public static final byte[] CS_NAK = new byte[]{0x02, 0x01, 0x00, 0x03};
    public static final byte[] CG_ID = new byte[]{0x01, 0x01, 0x00, 0x02};
    public static final byte[] CG_STATUS = new byte[]{0x01, 0x01, 0x01, 0x03};
    public static final byte[] CG_POWER = new byte[]{0x01, 0x01, 0x02, 0x04};
    public static final byte[] CG_TIME = new byte[]{0x01, 0x01, 0x03, 0x05};

    public static final byte[] CS_CONN = new byte[]{0x03, 0x02, 0x03, 0x02, 0x0A};
    public static final byte[] CS_DISCONN = new byte[]{0x03, 0x02, 0x03, 0x00, 0x08};
    public static final byte[] CS_START = new byte[]{0x00, 0x02, 0x03, 0x40, 0x45};
    public static final byte[] CS_STOP = new byte[]{0x00, 0x02, 0x03, 0x44, 0x49};

    public static final int CR_ERROR_LEN = 4;
    public static final int CR_POWER_LEN = 4;
    public static final int CR_TIME_LEN = 9;
    public static final int CR_MEASURE_LEN = 6;
    public static final int CR_MEASURE_DONE_LEN = 9;

    /**
     * Fields come from a default-time-zone Calendar; the year is sent as its offset from 2000 and
     * the month as 1 to 12, since Calendar months start at 0. The result is 10 bytes: 0x00, 0x07,
     * 0x04, six time bytes, then the checksum.
     */
    public static byte[] CS_TIME() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR) - 2000;
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        BPDU tmp = new BPDU();
        tmp.Add((byte) 0x04);
        tmp.Add((byte) year);
        tmp.Add((byte) month);
        tmp.Add((byte) day);
        tmp.Add((byte) hour);
        tmp.Add((byte) minute);
        tmp.Add((byte) second);

        // The length is taken before the leading 0x00 goes in, so it counts only the seven payload
        // bytes; both inserts at 0 leave the order 0x00, length, payload.
        tmp.Insert(0, (byte) tmp.Count());
        tmp.Insert(0, (byte) 0x00);
        tmp.Add((byte) calculationCRC(tmp));

        return tmp.ToArray();
    }

    /**
     * Adds every byte as unsigned and keeps the low 8 bits; 0x80 + 0x90 = 0x110 gives 0x10.
     */
    private static int calculationCRC(BPDU v) {
        int crc = 0;
        for (int i = 0; i < v.Count(); i++) {
            crc += v.Peek(i) & 0xFF;
        }
        crc &= 0xFF;
        return crc;
    }

    public enum TYPE {
        NONE, DEVICE_CONNECT, DEVICE_DISCONNECT, DEVICE_ID, DEVICE_STATUS, DEVICE_POWER, DEVICE_TIME_GET, DEVICE_TIME_SET, DEVICE_ERROR, MEASURE_START, MEASURE_STARTING, MEASURE_STOP, MEASURE_DONE
    }

    /**
     * Returns null, leaving the buffer as it is, when fewer than two bytes are buffered, when the
     * buffer is shorter than the declared frame, or when the checksum doesn't match. On success,
     * the frame's bytes are dequeued into a new BPDU, so any bytes after the frame stay for the
     * next call.
     */
    public static BPDU verifyCRC(BPDU mbpdu) {
        int dataLen = mbpdu.Count();

        if (dataLen <= 1) {
            return null;
        }

        int len = mbpdu.Peek(1) & 0xFF;
        // Start byte, length byte, len payload bytes and checksum; a length byte of 1 gives 4, as
        // in CS_ACK.
        int packageLen = len + 3;

        if (dataLen >= packageLen) {
            int crc = 0;

            for (int i = 0; i < packageLen - 1; i++) {
                crc += mbpdu.Peek(i) & 0xFF;
            }
            crc &= 0xFF;

            if (crc == (mbpdu.Peek(packageLen - 1) & 0xFF)) {
                BPDU tmp = new BPDU();
                for (int i = 0; i < packageLen; i++) {
                    tmp.Add(mbpdu.Dequeue());
                }
                return tmp;
            } else {
                return null;
            }

        } else {
            return null;
        }

    }

}
