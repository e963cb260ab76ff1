package com.midarel.bp.ble.exception;

/**
 * A failed scan, connection or GATT operation: an error code and a description.
 */
public class BleException {
    public static final int ERROR_CODE_NOT_FOUND = -1;

    private final int code;
    private final String description;

    /**
     * code is ERROR_CODE_NOT_FOUND or the GATT status reported by the stack.
     */
    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "BleException{code=" + code + ", description='" + description + "'}";
    }
}
