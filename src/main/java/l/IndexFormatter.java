package l;

public final class IndexFormatter {

    private IndexFormatter() {}

    // The carousel position, for example format(2, 3, " ", "/") gives " 2/3".
    public static String format(int position, int count, String prefix, String separator) {
        return prefix + position + separator + count;
    }
}
