/* Stand-in for the host platform: an open page. */
package kd.bos.form;

public interface IFormView {

    FormShowParameter getFormShowParameter();
}
