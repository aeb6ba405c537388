import java.util.Random;

public final class RandomUtil {
    private static final Random random = new Random();

    /**
     * A random int from min up to, not including, max.
     */
    public static int between(int min, int max) {
        return min + random.nextInt(max - min);
    }
}
