/*
 * Checks and prepares each imported row of interest-rate draft detail data (mrm_rate_draft_data)
 * before the batch import saves it. For each row, beforeImportOp takes the draft id from the page
 * that opened the import view and verifies that mrm_rate_draft holds that draft. For new imports
 * it refuses duplicates; for override imports it requires an existing imported row to update. It
 * then checks the org and tags the row as imported. The id is kept in a field across rows, and
 * every failed check throws a KDBizException. Messages reuse the ExRateDraftImportOp resource
 * keys.
 */
package kd.tmc.mrm.opplugin.draft;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.impt.ImportDataSave;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.opplugin.sysimport.AbstractTmcBatchImportPlugin;

public class RateDraftImportOp extends AbstractTmcBatchImportPlugin {

    /**
     * Shared by all rows of this plugin instance; it stays null until the parent page provides the
     * id, so the lookup repeats until it succeeds.
     */
    private Long ratedraftId;

    @Override
    protected void beforeImportOp(Map<String, Object> rowdata, Map<String, Object> option) throws ParseException {
        // The draft check runs before the org check, and setData runs only after both have passed,
        // because a failed check throws.
        this.checkImportType(rowdata);
        this.checkImportOrg(rowdata);
        this.setData(rowdata);
    }

    private void checkImportOrg(Map<String, Object> rowdata) {
        Object org = rowdata.get("org");
        // A row with no "org" entry or a null one is rejected with the message that the
        // organization is not filled in.
        if (EmptyUtil.isEmpty(org)) {
            this.throwException(ResManager.loadKDString("组织未填写。", "ExRateDraftImportOp_5", "tmc-mrm-opplugin"));
        }
    }

    @Override
    protected void afterImportOp(List<Map<String, Object>> datas) {

    }

    private void setData(Map<String, Object> rowdata) {
        // Tagging the row as "import" is what later allows an override import to update it.
        rowdata.put("bizdatasource", "import");
        // Rows of counterparty type fbd_other lose any counterparty value before saving.
        if("fbd_other".equals(rowdata.get("counterpartytype"))){
            rowdata.put("counterparty", null);
        }
    }

    private void checkImportType(Map<String, Object> data) {
        String importType = this.getCurrentImportType();
        // Returns the cached id if one is present; empty means the opening page gave no draft id.
        Long ratedraftId = this.getRateDraftId();

        if (EmptyUtil.isEmpty(ratedraftId)) {
            this.throwException(ResManager.loadKDString("页面底稿不存在，请刷新页面后重试。", "ExRateDraftImportOp_3", "tmc-mrm-opplugin"));
        }

        QFilter filter = new QFilter("id", "=", ratedraftId);
        // Loads id and billno; null means the draft was deleted or never existed.
        DynamicObject draft = QueryServiceHelper.queryOne("mrm_rate_draft", "id,billno", new QFilter[]{filter});
        if (EmptyUtil.isEmpty(draft)) {
            this.throwException(ResManager.loadKDString("底稿不存在。", "ExRateDraftImportOp_0", "tmc-mrm-opplugin"));
        }

        // A null or any other import type matches no branch, so such rows get no ratedraft value.
        if ("new".equals(importType)) {
            // For example, importing billno R001 as new when draft 200 already has an R001 row
            // fails here.
            boolean exist = this.checkRepeatRateDraft(data, draft);
            if (exist) {
                this.throwException(ResManager.loadKDString("单据“%1$s”，底稿“%2$s”已存在，不能新增。", "ExRateDraftImportOp_1", "tmc-mrm-opplugin"), data.get("billno"), draft.get(
                        "billno"));
            }
            // Sets ratedraft as a JSON lookup value that holds the draft id, with importprop "id".
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", draft.get("id"));
            jsonObject.put("importprop", "id");
            data.put("ratedraft", jsonObject);
        } else if ("override".equals(importType) || "overridenew".equals(importType)) {
            List<String> selectKeyFields = this.getSelectKeyFields();
            // The check below finds the target row by billno and ratedraft, so both must be
            // selected as key fields.
            if (!selectKeyFields.contains("ratedraft") || !selectKeyFields.contains("billno")) {
                this.throwException(ResManager.loadKDString("条件应包括单据编号和底稿编号。", "ExRateDraftImportOp_4", "tmc-mrm-opplugin"));
            }
            QFilter dataSourceFilter = new QFilter("billno", "=", data.get("billno"));
            dataSourceFilter.and("ratedraft", "=", draft.get("id"));
            // Only rows previously saved with bizdatasource "import" may be updated; a missing row
            // and a row from another source each get their own message.
            DynamicObject draftDetail = QueryServiceHelper.queryOne("mrm_rate_draft_data", "bizdatasource", new QFilter[]{dataSourceFilter});
            if(EmptyUtil.isEmpty(draftDetail)) {
                this.throwException(ResManager.loadKDString("数据更新失败，系统找不到单据编号为“%1$s”且底稿编号为“%2$s”的数据行。", "ExRateDraftImportOp_6", "tmc-mrm-opplugin"), data.get("billno"), draft.get(
                        "billno"));
            }else if(!"import".equals(draftDetail.get("bizdatasource"))){
                this.throwException(ResManager.loadKDString("单据“%1$s”，底稿“%2$s”：数据来源为“数据导入”的数据才允许更新导入。", "ExRateDraftImportOp_2", "tmc-mrm-opplugin"), data.get("billno"), draft.get(
                        "billno"));
            }
            AbstractOperateWebApi saveWebApi = this.getSaveWebApi();
            // ImportDataSave receives the draft id directly; other save APIs receive the JSON
            // lookup form.
            if (saveWebApi instanceof ImportDataSave) {
                data.put("ratedraft", draft.get("id"));
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", draft.get("id"));
                jsonObject.put("importprop", "id");
                data.put("ratedraft", jsonObject);
            }
        }

    }

    private Long getRateDraftId(){

        // A failed or empty lookup leaves the field null and is retried on the next row.
        if(EmptyUtil.isEmpty(this.ratedraftId)){

            try {
                // read the draft id from the custom params of the parent page that opened the import view
                Field viewField = this.ctx.getClass().getDeclaredField("view");
                ReflectionUtils.makeAccessible(viewField);
                FormView view = (FormView)viewField.get(this.ctx);
                String parentPageId = view.getFormShowParameter().getParentPageId();
                if(!EmptyUtil.isEmpty(parentPageId)){
                    // A closed parent page yields null here, leaving the id empty for the caller
                    // to report.
                    IFormView viewNoPlugin = SessionManager.getCurrent().getViewNoPlugin(parentPageId);
                    if(viewNoPlugin!=null){
                        // Any value that is not a Long fails the cast and is handled by the catch.
                        this.ratedraftId = (Long)viewNoPlugin.getFormShowParameter().getCustomParam("ratedraft");
                    }
                }
            } catch (Exception e) {
                // Reflection errors and cast errors alike end in the refresh-the-page message.
                this.throwException(ResManager.loadKDString("页面底稿不存在，请刷新页面后重试。", "ExRateDraftImportOp_3", "tmc-mrm-opplugin"));

            }

        }

        return this.ratedraftId;
    }

    private boolean checkRepeatRateDraft(Map<String, Object> rowData, DynamicObject draft) {
        QFilter filter = new QFilter("billno", "=", rowData.get("billno"));
        filter.and("ratedraft", "=", draft.get("id"));
        // Only asks whether a match exists; nothing is loaded.
        return QueryServiceHelper.exists("mrm_rate_draft_data", new QFilter[]{filter});
    }

    private void throwException(String format, Object... args) {
        // For example, a row billno of R001 and a draft billno of D9 fill %1$s and %2$s in that
        // order.
        throw new KDBizException(String.format(format, args));
    }

}
