package util;

/**
 * Joins a label and a count, e.g. "Новых сообщений: 3".
 */
public final class StringHelper {
    private StringHelper() {
    }

    public static String withPrefix(int count, String prefix) {
        // Nothing is put between prefix and count, so the prefix carries its own separator: "Новых
        // сообщений: " and 3 give "Новых сообщений: 3".
        return prefix + count;
    }

    public static String concat(int count, String prefix) {
        return withPrefix(count, prefix);
    }
}
