package com.elrimex.sensorapi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class for converting sensor velocity data into velocity- and status data
 */
public class VelocitySet {
    int timestamp = 0;
    Vector3 velocity = new Vector3();
    int statusFlags = 0;

    /**
     * Update this class instance from incoming raw data
     * @param sensorData Velocity data
     */
    public void update(final byte[] sensorData) {
        // The velocity object is the lock for all three fields, and the getters take the same
        // lock, so a reader sees timestamp, velocity and flags from one update.
        synchronized (velocity) {
            boolean[] statusBits = new boolean[8];
            // Expects at least 16 bytes: x, y, z as little-endian floats in bytes 0-11, a 3-byte
            // timestamp in 12-14, and flags in byte 15. Shorter input throws
            // BufferUnderflowException with the fields partly updated.
            ByteBuffer bb = ByteBuffer.wrap(sensorData);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            float x = bb.getFloat();
            float y = bb.getFloat();
            float z = bb.getFloat();
            velocity.setX(x);
            velocity.setY(y);
            velocity.setZ(z);

            byte[] timestamp = new byte[4];

            for (int i = 0; i < 3; i++) {
                timestamp[i] = bb.get();
            }
            // A zero top byte makes the 24-bit timestamp read as a non-negative int, e.g. bytes 01
            // 02 03 give 0x030201 = 197121.
            timestamp[3] = 0;

            byte flags = bb.get();

            bb = ByteBuffer.wrap(timestamp);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            this.timestamp = bb.getInt();

            for (int i = 0; i < 8; i++) {
                // Stores the highest bit first, which ConvertBooleanArrayToInt expects. The result
                // equals the flags byte read unsigned, e.g. 0x85 gives 133, not -123.
                statusBits[7 - i] = ((1 << i) & flags) > 0;
            }

            statusFlags = this.ConvertBooleanArrayToInt(statusBits);
        }
    }

    /**
     * Get timestamp of the velocity set
     * @return Timestamp of the set
     */
    public int getTimestamp() {
        synchronized (velocity) {
            return timestamp;
        }
    }

    /**
     * Get the velocity as {@link Vector3}
     * @return The velocity
     */
    public Vector3 getVelocity() {
        synchronized (velocity) {
            // Returns a new Vector3 built from the field, not the field itself, which is also the
            // lock.
            return new Vector3(velocity);
        }
    }

    /**
     * Get the special state flags from the velocity set
     * @return The state flags
     */
    public int getStatusFlags() {
        synchronized (velocity) {
            return statusFlags;
        }
    }

    /**
     * Converts a boolean array to an integer
     * @param statusBits Bit array
     * @return Integer with each bit representing one array element
     */
    private int ConvertBooleanArrayToInt(final boolean[] statusBits) {
        int result = 0;
        for (boolean b : statusBits) {
            // The first element becomes the highest bit, so eight elements give a value from 0 to
            // 255.
            result = (result << 1) + (b ? 1 : 0);
        }
        return result;
    }
}
