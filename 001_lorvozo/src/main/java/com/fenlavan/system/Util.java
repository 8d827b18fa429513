package com.fenlavan.system;

/**
 * Checks made before a native method touches an array.
 */
public class Util {

    /**
     * Throws an ArrayIndexOutOfBoundsException (or a NullPointerException for a null array)
     * when <code>array[offset, offset + length)</code> falls outside the array.
     * Like APDU.receiveBytes, it lets the array access itself throw.
     *
     * @param array the array the native will touch
     * @param offset the first index touched
     * @param length the number of bytes touched
     */
    public static void boundsCheck(byte[] array, short offset, short length) {
        byte first = array[offset];
        byte last = array[offset + length - 1];
    }
}
