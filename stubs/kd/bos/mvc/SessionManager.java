/* Stand-in for the host platform: the pages open in the current user session, by page id. */
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class SessionManager {

    private static SessionManager current = new SessionManager();

    private final Map<String, IFormView> views = new HashMap<>();

    public static SessionManager getCurrent() {
        return current;
    }

    public static void setCurrent(SessionManager session) {
        current = session;
    }

    public void openView(String pageId, IFormView view) {
        views.put(pageId, view);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return views.get(pageId);
    }
}
