/*
 * Stand-in for the host platform's resource texts; the stand-in holds one language, so the given
 * text is the text, formatted with its arguments.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
