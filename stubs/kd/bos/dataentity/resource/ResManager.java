/* Stand-in for the host platform: no translations are loaded, so the text comes back as given. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project) {
        return text;
    }
}
