/**
 * Fixed point arithmetic with 16 fraction bits.
 */
public final class MathUtil {
    private static final int SHIFT = 16;

    public static final int toFixed(int i) {
        return i << SHIFT;
    }

    /** a + b / 100, as in toFixedFraction(9, 50) = 9.5. */
    public static final int toFixedFraction(int a, int b) {
        return (a << SHIFT) + (b << SHIFT) / 100;
    }

    public static final int toInt(int f) {
        return f >> SHIFT;
    }

    public static final int mul(int a, int b) {
        return (int) (((long) a * b) >> SHIFT);
    }

    public static final int div(int a, int b) {
        return (int) (((long) a << SHIFT) / b);
    }

    public static final int square(int a) {
        return mul(a, a);
    }

    public static final int abs(int a) {
        return a < 0 ? -a : a;
    }

    /** Square root of a non-negative fixed point value; negative values give 0. */
    public static final int sqrt(int f) {
        if (f <= 0) {
            return 0;
        }
        long n = (long) f << SHIFT;
        long r = n;
        long last;
        // Newton steps from above until the root stops falling.
        do {
            last = r;
            r = (r + n / r) >> 1;
        } while (r < last);
        return (int) last;
    }
}
