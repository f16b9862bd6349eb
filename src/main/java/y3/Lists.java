package y3;

import java.util.Arrays;
import java.util.List;

public final class Lists {

    private Lists() {}

    // The array as a fixed-size List, backed by the array.
    public static <T> List<T> listOf(T[] items) {
        return Arrays.asList(items);
    }
}
