package mobi.zennotix.utils;

/**
 * Treats null as empty; text of spaces only, such as " ", counts as not empty.
 */
public class StringUtils {

    /**
     * @param text the text to check.
     * @return true when the text is null or has no characters.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
