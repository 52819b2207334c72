package v.common.helper;

public final class NumberHelper {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private NumberHelper() {
    }

    /**
     * Appends the 32 bits of value as eight hexadecimal digits.
     */
    public static void to32Str(StringBuilder b, int value) {
        for (int shift = 28; shift >= 0; shift -= 4) {
            b.append(HEX_DIGITS[(value >>> shift) & 0xf]);
        }
    }
}
