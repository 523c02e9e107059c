/* Stand-in for the host platform: the import's own save API. */
package kd.bos.form.impt;

import kd.bos.form.operate.webapi.AbstractOperateWebApi;

public class ImportDataSave extends AbstractOperateWebApi {
}
