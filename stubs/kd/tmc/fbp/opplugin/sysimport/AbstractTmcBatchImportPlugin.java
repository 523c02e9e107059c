/*
 * Stand-in for the treasury base library of the host platform: a batch import plug-in. The
 * platform sets up the import with init and hands each batch of spreadsheet rows to importRows.
 */
package kd.tmc.fbp.opplugin.sysimport;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.form.impt.ImportContext;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;

public abstract class AbstractTmcBatchImportPlugin {

    protected ImportContext ctx;
    private String importType;
    private List<String> selectKeyFields;
    private AbstractOperateWebApi saveWebApi;

    public void init(ImportContext ctx, String importType, List<String> selectKeyFields, AbstractOperateWebApi saveWebApi) {
        this.ctx = ctx;
        this.importType = importType;
        this.selectKeyFields = selectKeyFields;
        this.saveWebApi = saveWebApi;
    }

    protected String getCurrentImportType() {
        return importType;
    }

    protected List<String> getSelectKeyFields() {
        return selectKeyFields;
    }

    protected AbstractOperateWebApi getSaveWebApi() {
        return saveWebApi;
    }

    protected abstract void beforeImportOp(Map<String, Object> rowdata, Map<String, Object> option) throws ParseException;

    protected abstract void afterImportOp(List<Map<String, Object>> datas);

    /**
     * Runs each row through beforeImportOp in turn, then afterImportOp with the rows that passed.
     * Gives back, per row, the message of the KDBizException that refused it, or null.
     */
    public List<String> importRows(List<Map<String, Object>> rows) throws ParseException {
        List<String> messages = new ArrayList<>();
        List<Map<String, Object>> passed = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            try {
                beforeImportOp(row, new HashMap<>());
                passed.add(row);
                messages.add(null);
            } catch (KDBizException e) {
                messages.add(e.getMessage());
            }
        }
        afterImportOp(passed);
        return messages;
    }
}
