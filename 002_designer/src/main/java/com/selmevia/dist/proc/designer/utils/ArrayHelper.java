/*
 * Supplies new empty arrays and joins two byte or char arrays into a new one.
 */
package com.selmevia.dist.proc.designer.utils;

public class ArrayHelper {

    public static byte[] emptyByteArray() {
        return new byte[0];
    }

    public static char[] emptyCharArray() {
        return new char[0];
    }

    /**
     * Copies first and then second into a new array; for example, {1,2} and {3} give {1,2,3}. A
     * null input throws, and lengths summing past Integer.MAX_VALUE overflow to a negative array
     * size.
     */
    public static byte[] concat(byte[] first, byte[] second) {
        byte[] retVal = new byte[first.length + second.length];
        for(int i=0;i<first.length;i++) {
            retVal[i] = first[i];
        }
        for(int i=0;i<second.length;i++) {
            retVal[first.length + i] = second[i];
        }

        return retVal;
    }

    public static char[] concat(char[] first, char[] second) {
        char[] retVal = new char[first.length + second.length];
        for(int i=0;i<first.length;i++) {
            retVal[i] = first[i];
        }
        for(int i=0;i<second.length;i++) {
            retVal[first.length + i] = second[i];
        }

        return retVal;
    }
}
