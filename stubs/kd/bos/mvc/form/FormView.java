/* Stand-in for the host platform: an open page and the parameter it was shown with. */
package kd.bos.mvc.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;

    public FormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
