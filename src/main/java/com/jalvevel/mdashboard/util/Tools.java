package com.jalvevel.mdashboard.util;

import android.util.Patterns;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.UUID;

public class Tools {

    /**
     * A mainland China mobile number: 11 digits starting with 1.
     */
    public static boolean isMobileNumber(String number) {
        return number.matches("1\\d{10}");
    }

    public static boolean isEmailNumber(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The service UUIDs listed in a BLE advertisement: 16-bit ones (AD types 0x02/0x03) on the
     * Bluetooth base UUID, 128-bit ones (0x06/0x07) as sent, little-endian. Never null.
     */
    public static ArrayList<UUID> parseAdvertisementPacket(byte[] scanRecord) {
        ArrayList<UUID> uuids = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xFF;
            if (length == 0 || length > buffer.remaining()) break;
            int type = buffer.get() & 0xFF;
            length--;
            if (type == 0x02 || type == 0x03) {
                for (; length >= 2; length -= 2) {
                    uuids.add(new UUID(((long) (buffer.getShort() & 0xFFFF) << 32) | 0x1000L, 0x800000805F9B34FBL));
                }
            } else if (type == 0x06 || type == 0x07) {
                for (; length >= 16; length -= 16) {
                    long leastSigBits = buffer.getLong();
                    uuids.add(new UUID(buffer.getLong(), leastSigBits));
                }
            }
            buffer.position(buffer.position() + length);
        }
        return uuids;
    }
}
