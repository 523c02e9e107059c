/* Stand-in for the host platform: the context of one import, holding the import view. */
package kd.bos.form.impt;

import kd.bos.mvc.form.FormView;

public class ImportContext {

    // read by the plug-ins through reflection
    private final FormView view;

    public ImportContext(FormView view) {
        this.view = view;
    }
}
