// Stand-in for the host platform (kd.bos): user messages in one language, the text itself.
package kd.bos.dataentity.resource;

public class ResManager {

    /** The text, String.format-ted only when arguments are given. */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
