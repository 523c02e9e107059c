/*
 * Plays the host platform's part so that a user can run an import. It reads the JSON input file named
 * on the command line, opens the draft page under page id "draft" and, from the page named by
 * parentPageId, the import view in a new session, stores the given rows, and runs the spreadsheet
 * rows through one instance of the named plug-in. It prints each row prepared for saving as JSON,
 * or the message that refused it.
 */
package kd.tmc.mrm.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.impt.ImportContext;
import kd.bos.form.impt.ImportDataSave;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.opplugin.sysimport.AbstractTmcBatchImportPlugin;

public class ImportExample {

    public static void main(String[] args) throws Exception {
        JSONObject input = JSON.parseObject(Files.readString(Path.of(args[0])), Feature.OrderedField);
        List<String> messages = run(input);
        JSONArray rows = input.getJSONArray("rows");
        for (int i = 0; i < rows.size(); i++) {
            String result = messages.get(i) == null
                    ? JSON.toJSONString(rows.get(i), SerializerFeature.WriteMapNullValue)
                    : "refused: " + messages.get(i);
            System.out.println("row " + (i + 1) + ": " + result);
        }
    }

    /**
     * Runs the input's rows through its plug-in, which prepares them in place. Gives back, per row,
     * the message that refused it, or null.
     */
    public static List<String> run(JSONObject input) throws Exception {
        FormShowParameter draftPage = new FormShowParameter();
        JSONObject customParams = input.getJSONObject("customParams");
        for (String name : customParams.keySet()) {
            Object value = customParams.get(name);
            // the platform's pages hold ids as Long
            draftPage.setCustomParam(name, value instanceof Number ? ((Number) value).longValue() : value);
        }
        SessionManager.setCurrent(new SessionManager());
        SessionManager.getCurrent().openView("draft", new FormView(draftPage));
        FormShowParameter importPage = new FormShowParameter();
        importPage.setParentPageId(input.getString("parentPageId"));

        QueryServiceHelper.clear();
        JSONObject stored = input.getJSONObject("stored");
        for (String entity : stored.keySet()) {
            JSONArray storedRows = stored.getJSONArray(entity);
            for (int i = 0; i < storedRows.size(); i++) {
                QueryServiceHelper.store(entity, storedRows.getJSONObject(i));
            }
        }

        AbstractTmcBatchImportPlugin plugin = (AbstractTmcBatchImportPlugin) Class.forName(input.getString("plugin"))
                .getDeclaredConstructor().newInstance();
        AbstractOperateWebApi saveWebApi = input.getBooleanValue("importDataSave") ? new ImportDataSave() : new AbstractOperateWebApi() {
        };
        plugin.init(new ImportContext(new FormView(importPage)), input.getString("importType"),
                input.getJSONArray("keyFields").toJavaList(String.class), saveWebApi);
        JSONArray rows = input.getJSONArray("rows");
        List<Map<String, Object>> spreadsheetRows = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            spreadsheetRows.add(rows.getJSONObject(i));
        }
        return plugin.importRows(spreadsheetRows);
    }
}
