/*
 * Validates and prepares each imported spreadsheet row of exchange-rate draft detail data
 * (mrm_exrate_draft_data) before the batch import saves it. For every row, beforeImportOp gets the
 * draft id from the parent page that opened the import view and confirms that the draft exists.
 * Depending on the import type, it then either rejects a duplicate row or requires an existing
 * imported row to update. It checks the org and marks the row as imported. The draft id is cached
 * in a field, so later rows reuse it. Any failed check stops the row with a KDBizException
 * carrying a formatted localized message.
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

public class ExRateDraftDetailImportOp extends AbstractTmcBatchImportPlugin {

    /**
     * Caches the draft id for this plugin instance; it stays null until the parent page supplies a
     * value, and while it is null each row retries the lookup.
     */
    private Long exratedraftId;

    @Override
    protected void beforeImportOp(Map<String, Object> rowdata, Map<String, Object> option) throws ParseException {
        // The order matters: the draft check fails before the org check, and setData runs last, so
        // only rows that passed both checks are tagged as imported.
        this.checkImportType(rowdata);
        this.checkImportOrg(rowdata);
        this.setData(rowdata);
    }

    @Override
    protected void afterImportOp(List<Map<String, Object>> datas) {

    }

    private void setData(Map<String, Object> rowdata) {
        // The override path only accepts rows whose stored bizdatasource is "import", so a row
        // saved here can be updated by a later re-import.
        rowdata.put("bizdatasource", "import");
        // With counterparty type fbd_other, any counterparty in the row is cleared, so the row is
        // saved without a linked counterparty.
        if("fbd_other".equals(rowdata.get("counterpartytype"))){
            rowdata.put("counterparty", null);
        }
    }

    private void checkImportOrg(Map<String, Object> rowdata) {
        Object org = rowdata.get("org");
        // A missing "org" key and a null value both fail here with the message that the
        // organization is not filled in.
        if (EmptyUtil.isEmpty(org)) {
            this.throwException(ResManager.loadKDString("组织未填写。", "ExRateDraftImportOp_5", "tmc-mrm-opplugin"));
        }
    }

    private void checkImportType(Map<String, Object> data) {
        String importType = this.getCurrentImportType();
        // The id is resolved once and then reused; an empty result means the import view was not
        // opened from a page carrying a draft id.
        Long exratedraftId = this.getExrateDraftId();

        if (EmptyUtil.isEmpty(exratedraftId)) {
            this.throwException(ResManager.loadKDString("页面底稿不存在，请刷新页面后重试。", "ExRateDraftImportOp_3", "tmc-mrm-opplugin"));
        }

        QFilter filter = new QFilter("id", "=", exratedraftId);
        // Confirms that the draft still exists and loads its billno for error messages; queryOne
        // returns null when no row matches.
        DynamicObject draft = QueryServiceHelper.queryOne("mrm_exrate_draft", "id,billno", new QFilter[]{filter});
        if (EmptyUtil.isEmpty(draft)) {
            this.throwException(ResManager.loadKDString("底稿不存在。", "ExRateDraftImportOp_0", "tmc-mrm-opplugin"));
        }

        // A null import type matches neither branch, so for any other type the row passes through
        // without a draft link.
        if ("new".equals(importType)) {
            // For type new, a row whose billno already exists under this draft is rejected; for
            // example, billno D001 already stored under draft 100 fails here.
            boolean exist = this.checkRepeatExRateDraft(data, draft);
            if (exist) {
                this.throwException(ResManager.loadKDString("单据“%1$s”，底稿“%2$s”已存在，不能新增。", "ExRateDraftImportOp_1", "tmc-mrm-opplugin"), data.get("billno"), draft.get(
                        "billno"));
            }
            // Links the row to the draft as a JSON lookup value that holds the draft id, with
            // importprop "id".
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", draft.get("id"));
            jsonObject.put("importprop", "id");
            data.put("exratedraft", jsonObject);
        } else if ("override".equals(importType) || "overridenew".equals(importType)) {
            List<String> selectKeyFields = this.getSelectKeyFields();
            // Both keys are required because the existence check below matches the target row on
            // exactly billno and the draft link.
            if (!selectKeyFields.contains("exratedraft") || !selectKeyFields.contains("billno")) {
                this.throwException(ResManager.loadKDString("条件应包括单据编号和底稿编号。", "ExRateDraftImportOp_4", "tmc-mrm-opplugin"));
            }
            QFilter dataSourceFilter = new QFilter("billno", "=", data.get("billno"));
            dataSourceFilter.and("exratedraft", "=", draft.get("id"));
            // Loads only bizdatasource. When no row is found, there is nothing to update; a row
            // from any other source is refused by this import.
            DynamicObject draftDetail = QueryServiceHelper.queryOne("mrm_exrate_draft_data", "bizdatasource", new QFilter[]{dataSourceFilter});
            if(EmptyUtil.isEmpty(draftDetail)) {
                this.throwException(ResManager.loadKDString("数据更新失败，系统找不到单据编号为“%1$s”且底稿编号为“%2$s”的数据行。", "ExRateDraftImportOp_6", "tmc-mrm-opplugin"), data.get("billno"), draft.get(
                        "billno"));
            }else if(!"import".equals(draftDetail.get("bizdatasource"))){
                this.throwException(ResManager.loadKDString("单据“%1$s”，底稿“%2$s”：数据来源为“数据导入”的数据才允许更新导入。", "ExRateDraftImportOp_2", "tmc-mrm-opplugin"), data.get("billno"), draft.get(
                        "billno"));
            }
            AbstractOperateWebApi saveWebApi = this.getSaveWebApi();
            // With ImportDataSave, the draft link is stored as the raw id; any other save API gets
            // the same JSON lookup object used for new rows.
            if (saveWebApi instanceof ImportDataSave) {
                data.put("exratedraft", draft.get("id"));
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", draft.get("id"));
                jsonObject.put("importprop", "id");
                data.put("exratedraft", jsonObject);
            }
        }

    }

    private Long getExrateDraftId(){

        // Only a non-empty id is cached; a null result leaves the field empty, so the next row
        // tries again.
        if(EmptyUtil.isEmpty(this.exratedraftId)){

            try {
                // read the draft id from the custom params of the parent page that opened the import view
                Field viewField = this.ctx.getClass().getDeclaredField("view");
                ReflectionUtils.makeAccessible(viewField);
                FormView view = (FormView)viewField.get(this.ctx);
                String parentPageId = view.getFormShowParameter().getParentPageId();
                if(!EmptyUtil.isEmpty(parentPageId)){
                    // If the parent view is no longer in the session, the id stays null and the
                    // caller reports the missing draft.
                    IFormView viewNoPlugin = SessionManager.getCurrent().getViewNoPlugin(parentPageId);
                    if(viewNoPlugin!=null){
                        // A custom param that is not a Long raises ClassCastException, which is
                        // caught below.
                        this.exratedraftId = (Long)viewNoPlugin.getFormShowParameter().getCustomParam("exratedraft");
                    }
                }
            } catch (Exception e) {
                // Every failure here, from a missing field to a bad cast, gives the same message
                // asking the user to refresh the page.
                this.throwException(ResManager.loadKDString("页面底稿不存在，请刷新页面后重试。", "ExRateDraftImportOp_3", "tmc-mrm-opplugin"));

            }

        }

        return this.exratedraftId;
    }

    private boolean checkRepeatExRateDraft(Map<String, Object> rowData, DynamicObject draft) {
        QFilter filter = new QFilter("billno", "=", rowData.get("billno"));
        filter.and("exratedraft", "=", draft.get("id"));
        // This only tests for existence and loads no fields.
        return QueryServiceHelper.exists("mrm_exrate_draft_data", new QFilter[]{filter});
    }

    private void throwException(String format, Object... args) {
        // The args fill the %1$s and %2$s placeholders in order; for example, the row billno goes
        // into the first and the draft billno into the second.
        throw new KDBizException(String.format(format, args));
    }

}
