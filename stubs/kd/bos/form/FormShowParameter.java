/* Stand-in for the host platform: how a page was opened, by which page and with which custom params. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {

    private String parentPageId;
    private final Map<String, Object> customParams = new HashMap<>();

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public Object getCustomParam(String name) {
        return customParams.get(name);
    }

    public void setCustomParam(String name, Object value) {
        customParams.put(name, value);
    }
}
