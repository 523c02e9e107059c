/*
 * Each case runs against both draft import plug-ins through ImportExample.run, which opens the
 * pages, fills the in-memory stored rows and loads the plug-in from the JSON input. input builds
 * the base case, and each test changes that input before running it. Each test then reads the
 * per-row messages, along with the fields that the plug-in wrote into the input's own row objects.
 */
package kd.tmc.mrm.opplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import kd.tmc.mrm.example.ImportExample;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** Runs each case through both plug-ins, the way the example plays the platform. */
class DraftImportOpTest {

    /**
     * link is used in three places: as the custom parameter name on the draft page, as a key field
     * name, and as the detail row's field that points at the draft.
     */
    record Plugin(String className, String draftEntity, String dataEntity, String link) {
    }

    /**
     * Each parameterized test runs once per plug-in listed here.
     */
    static Stream<Plugin> plugins() {
        return Stream.of(
                new Plugin(ExRateDraftDetailImportOp.class.getName(), "mrm_exrate_draft", "mrm_exrate_draft_data", "exratedraft"),
                new Plugin(RateDraftImportOp.class.getName(), "mrm_rate_draft", "mrm_rate_draft_data", "ratedraft"));
    }

    /**
     * This is the message expected whenever the draft id cannot be read from the page that opened
     * the import.
     */
    private static final String REFRESH = "页面底稿不存在，请刷新页面后重试。";
    /**
     * This is the link value expected as JSON: the draft id 100 plus importprop "id".
     */
    private static final JSONObject JSON_LINK = JSON.parseObject("{\"id\": 100, \"importprop\": \"id\"}");

    /** Draft 100 (billno D1) is stored; one row B1 of org 1 is to be imported from the draft page. */
    private static JSONObject input(Plugin p, String importType) {
        // For the exchange-rate plug-in this gives customParams {"exratedraft": 100} and keyFields
        // ["billno", "exratedraft"]. Draft 100 is stored under mrm_exrate_draft, and
        // mrm_exrate_draft_data starts empty.
        return JSON.parseObject("""
                {"plugin": "%s", "parentPageId": "draft", "customParams": {"%s": 100},
                 "importType": "%s", "keyFields": ["billno", "%s"], "importDataSave": true,
                 "stored": {"%s": [{"id": 100, "billno": "D1"}], "%s": []},
                 "rows": [{"billno": "B1", "org": 1}]}
                """.formatted(p.className, p.link, importType, p.link, p.draftEntity, p.dataEntity));
    }

    /**
     * Stores detail row B1 under draft 100 with the given data source. "import" lets an override
     * proceed, and "manual" makes the test expect a refusal.
     */
    private static void storeDetail(JSONObject input, Plugin p, String bizdatasource) {
        input.getJSONObject("stored").getJSONArray(p.dataEntity)
                .add(JSON.parseObject("{\"billno\": \"B1\", \"%s\": 100, \"bizdatasource\": \"%s\"}".formatted(p.link, bizdatasource)));
    }

    /** The first row's message, or null when it passed. */
    private static String run(JSONObject input) throws Exception {
        // ImportExample.run gives one message per row, in row order.
        return ImportExample.run(input).get(0);
    }

    /**
     * ImportExample hands these same JSONObjects to the plug-in, so reading the row after run
     * shows what the plug-in prepared.
     */
    private static JSONObject row(JSONObject input) {
        return input.getJSONArray("rows").getJSONObject(0);
    }

    @ParameterizedTest
    @MethodSource("plugins")
    void newRowIsLinkedToTheDraft(Plugin p) throws Exception {
        JSONObject input = input(p, "new");
        assertNull(run(input));
        assertEquals("import", row(input).get("bizdatasource"));
        assertEquals(JSON_LINK, row(input).get(p.link));
    }

    @ParameterizedTest
    @MethodSource("plugins")
    void overrideWithImportDataSaveLinksTheRawId(Plugin p) throws Exception {
        // importDataSave stays true from input, so the save API here is ImportDataSave.
        JSONObject input = input(p, "override");
        storeDetail(input, p, "import");
        assertNull(run(input));
        assertEquals("import", row(input).get("bizdatasource"));
        assertEquals(100, row(input).get(p.link));
    }

    @ParameterizedTest
    @MethodSource("plugins")
    void overridenewWithAnotherSaveApiLinksAsJson(Plugin p) throws Exception {
        JSONObject input = input(p, "overridenew");
        // With false, ImportExample passes a bare AbstractOperateWebApi, and the link is expected
        // as JSON again.
        input.put("importDataSave", false);
        storeDetail(input, p, "import");
        assertNull(run(input));
        assertEquals(JSON_LINK, row(input).get(p.link));
    }

    @ParameterizedTest
    @MethodSource("plugins")
    void noDraftIdFromTheOpeningPage(Plugin p) throws Exception {
        // The case has no parent page id, so the page lookup gets null.
        JSONObject noParent = input(p, "new");
        noParent.remove("parentPageId");
        JSONObject parentClosed = input(p, "new");
        // The session only has "draft" open, so "closed" finds no page.
        parentClosed.put("parentPageId", "closed");
        JSONObject notLong = input(p, "new");
        // ImportExample turns only Numbers into Long, so the String "100" stays a String.
        notLong.getJSONObject("customParams").put(p.link, "100");
        for (JSONObject input : List.of(noParent, parentClosed, notLong)) {
            assertEquals(REFRESH, run(input));
        }
    }

    @ParameterizedTest
    @MethodSource("plugins")
    void draftThatIsNotStored(Plugin p) throws Exception {
        JSONObject input = input(p, "new");
        // With the draft entity gone, the stub's lookup scans an empty list and finds no draft
        // 100.
        input.getJSONObject("stored").remove(p.draftEntity);
        assertEquals("底稿不存在。", run(input));
    }

    @ParameterizedTest
    @MethodSource("plugins")
    void newWithABillnoAlreadyUnderTheDraft(Plugin p) throws Exception {
        JSONObject input = input(p, "new");
        storeDetail(input, p, "import");
        assertEquals("单据“B1”，底稿“D1”已存在，不能新增。", run(input));
    }

    @ParameterizedTest
    @MethodSource("plugins")
    void overrideNeedsBillnoAndLinkAmongKeyFields(Plugin p) throws Exception {
        // A key field list holding only billno, or only the link, is refused both times.
        for (String keyField : List.of("billno", p.link)) {
            JSONObject input = input(p, "override");
            storeDetail(input, p, "import");
            input.put("keyFields", new JSONArray(List.of(keyField)));
            assertEquals("条件应包括单据编号和底稿编号。", run(input));
        }
    }

    @ParameterizedTest
    @MethodSource("plugins")
    void overrideOfARowNotStoredOrNotImported(Plugin p) throws Exception {
        // No detail B1 is stored yet, so there is no row to update.
        assertEquals("数据更新失败，系统找不到单据编号为“B1”且底稿编号为“D1”的数据行。", run(input(p, "override")));
        JSONObject input = input(p, "override");
        storeDetail(input, p, "manual");
        assertEquals("单据“B1”，底稿“D1”：数据来源为“数据导入”的数据才允许更新导入。", run(input));
    }

    @ParameterizedTest
    @MethodSource("plugins")
    void rowWithoutOrg(Plugin p) throws Exception {
        JSONObject input = input(p, "new");
        row(input).remove("org");
        assertEquals("组织未填写。", run(input));
    }

    @ParameterizedTest
    @MethodSource("plugins")
    void counterpartyIsClearedOnlyForTypeFbdOther(Plugin p) throws Exception {
        JSONObject input = input(p, "new");
        input.getJSONArray("rows").add(JSON.parseObject("{\"billno\": \"B2\", \"org\": 1, \"counterpartytype\": \"bd_customer\", \"counterparty\": 7}"));
        row(input).putAll(JSON.parseObject("{\"counterpartytype\": \"fbd_other\", \"counterparty\": 7}"));
        // Both rows are expected to pass. Arrays.asList is used because List.of rejects null
        // elements.
        assertEquals(Arrays.asList(null, null), ImportExample.run(input));
        assertNull(row(input).get("counterparty"));
        assertEquals(7, input.getJSONArray("rows").getJSONObject(1).get("counterparty"));
    }

    @ParameterizedTest
    @MethodSource("plugins")
    void anotherImportTypePassesWithoutLink(Plugin p) throws Exception {
        // "update" is none of new, override or overridenew, so the row is expected to pass with
        // its data source set and no link field added.
        JSONObject input = input(p, "update");
        assertNull(run(input));
        assertEquals("import", row(input).get("bizdatasource"));
        assertFalse(row(input).containsKey(p.link));
    }
}
