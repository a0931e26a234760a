/*
 * Checks how CalHelper.initCalFormulaGradeInfo snapshots and compares the formula, data-grade and
 * tax-scheme versions used by a task's calculation rule. A task with no calversionno gets a new
 * 17-digit number and a set of hsas_calversion rows, and the method returns null. A task whose
 * stored rows still match the versions in effect for its period keeps its number. When a newer
 * version is in effect, the method returns a confirm message naming the changed elements, keeps
 * both snapshots in the versionData map and writes no rows; showChangeConfirm turns such a message
 * into a confirm dialog.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.form.FormView;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/** Formula and data-grade versions of a task's calculation: the version snapshot and the confirm on changes. */
class CalHelperVersionTest extends StandInTest {

    /**
     * A calversionno already held by the seeded task; seedStoredVersion writes its three snapshot
     * rows.
     */
    private static final String STORED = "20240401000000000";

    /**
     * Rule version 3000000202 calculating formula F1 (using data grade G1) then F2; task 3000001001
     * (calversionno as given); the formula and grade versions in effect from 2024-01-01.
     */
    private static void seedRule(String calVersionNo) {
        // Rule entries reference formulas by boid (3000007001, 3000007002), while the snapshot
        // records the version row in effect, 3000007011 or 3000007021.
        seed("{'store':{'hsbs_salaryitem':[{'id':3000008001,'name':'基本工资'},{'id':3000008002,'name':'奖金'}],"
                + "'hsas_calrule':[{'id':3000000202,'boid':3000000201,'calruleitementry':["
                + "{'formula':3000007001,'seq':1},{'formula':3000007002,'seq':2}]}],"
                + "'hsas_formula':[" + formula(3000007011L, 3000007001L, "F1", "基本工资公式", "2024-01-01", 3000008001L, "G1")
                + "," + formula(3000007021L, 3000007002L, "F2", "奖金公式", "2024-01-01", 3000008002L, "") + "],"
                + "'hsas_datagrade':[" + grade(3000009011L, "2024-01-01") + "],"
                + "'hsbs_taxprojscheme':[{'id':3000009501,'name':'专项附加','bsed':'2024-01-01'}],"
                + "'hsas_calpayrolltask':[{'id':3000001001,'number':'T001','calversionno':'" + calVersionNo + "'}]}}");
    }

    /**
     * One formula version row, open-ended to 2999-12-31; grades holds the uniquecode of the data
     * grade the formula depends on, empty for none.
     */
    private static String formula(long id, long boid, String number, String name, String bsed, long item, String grades) {
        return "{'id':" + id + ",'boid':" + boid + ",'number':'" + number + "','name':'" + name + "','bsed':'" + bsed
                + "','bsled':'2999-12-31','datastatus':'1','iscurrentversion':'0','salaryitem':" + item
                + ",'dependondatagrade':'" + grades + "','originalexp':'1'}";
    }

    /**
     * Every grade version shares boid 3000009001 and uniquecode G1, so only bsed tells the
     * versions apart.
     */
    private static String grade(long id, String bsed) {
        return "{'id':" + id + ",'boid':3000009001,'uniquecode':'G1','number':'DG1','name':'职级表','bsed':'" + bsed
                + "','bsled':'2999-12-31','datastatus':'1','iscurrentversion':'0'}";
    }

    /** The snapshot rows of calversionno STORED: F1 and F2 with G1, as first in effect. */
    private static void seedStoredVersion() {
        seed("{'store':{'hsas_calversion':["
                + "{'id':3000009901,'calversionno':'" + STORED + "','calrulev':3000000202,'datatype':'1','formulav':3000007011,'salaryitemname':'基本工资'},"
                + "{'id':3000009902,'calversionno':'" + STORED + "','calrulev':3000000202,'datatype':'1','formulav':3000007021,'salaryitemname':'奖金'},"
                + "{'id':3000009903,'calversionno':'" + STORED + "','calrulev':3000000202,'datatype':'2','formulav':3000007011,'datagradev':3000009011}]}}");
    }

    /**
     * The period is May 2024, so a version starting 2024-05-10 counts as in effect for it.
     */
    private static CalPayRollTask task() {
        CalPayRollTask task = new CalPayRollTask();
        task.setCalPayRollTaskId(3000001001L);
        Map<String, String> param = new HashMap<>();
        param.put("calRuleHisId", "3000000202");
        param.put("calType", "cal");
        param.put("startdate", "2024-05-01");
        param.put("enddate", "2024-05-31");
        task.setOperationParam(param);
        return task;
    }

    /**
     * Ordered by datatype then index, so the tax-scheme row (0) comes before formula rows (1) and
     * grade rows (2).
     */
    private static List<DynamicObject> versions(String calVersionNo) {
        return new ArrayList<>(new SWCDataServiceHelper("hsas_calversion").queryOriginalCollection(
                "datatype,index,showname,salaryitemname,formulav.id,datagradev.id,taxprojschemev.id",
                new QFilter[] {new QFilter("calversionno", "=", calVersionNo)}, "datatype asc,index asc"));
    }

    @Test
    void aTaskNeverCalculatedGetsASnapshotOfTheVersionsInEffectAndNoConfirm() {
        seedRule("");
        CalPayRollTask task = task();
        // TAXITEMSCHEMEVID names the tax-scheme version that becomes the datatype 0 row.
        task.getOperationParam().put("TAXITEMSCHEMEVID", "3000009501");
        Map<String, Object> versionData = new HashMap<>();

        assertNull(CalHelper.initCalFormulaGradeInfo(task, versionData));

        String no = (String) versionData.get("calVersionNo");
        assertTrue(no.matches("\\d{17}"));
        List<DynamicObject> rows = versions(no);
        // There are four rows: the tax scheme, one row per formula indexed by its entry seq, and
        // one grade row for F1 only, because F2 depends on no grade. Each showname is the name
        // plus a space and bsed as yyyyMMdd.
        assertEquals(4, rows.size());
        assertEquals("0|0|专项附加 20240101|3000009501", rows.get(0).getString("datatype") + "|" + rows.get(0).getInt("index")
                + "|" + rows.get(0).getString("showname") + "|" + rows.get(0).getLong("taxprojschemev.id"));
        assertEquals("1|1|基本工资公式 20240101|基本工资|3000007011", formulaRow(rows.get(1)));
        assertEquals("1|2|奖金公式 20240101|奖金|3000007021", formulaRow(rows.get(2)));
        // The grade row keeps the formula version it belongs to beside the grade version.
        assertEquals("2|1|职级表 20240101|3000007011|3000009011", rows.get(3).getString("datatype") + "|"
                + rows.get(3).getInt("index") + "|" + rows.get(3).getString("showname") + "|"
                + rows.get(3).getLong("formulav.id") + "|" + rows.get(3).getLong("datagradev.id"));
    }

    private static String formulaRow(DynamicObject row) {
        return row.getString("datatype") + "|" + row.getInt("index") + "|" + row.getString("showname") + "|"
                + row.getString("salaryitemname") + "|" + row.getLong("formulav.id");
    }

    @Test
    void aTaskWhoseVersionsAreStillInEffectKeepsItsSnapshot() {
        seedRule(STORED);
        seedStoredVersion();
        Map<String, Object> versionData = new HashMap<>();

        assertNull(CalHelper.initCalFormulaGradeInfo(task(), versionData));

        assertEquals(STORED, versionData.get("calVersionNo"));
        // Still three rows, because keeping the snapshot writes nothing.
        assertEquals(3, new SWCDataServiceHelper("hsas_calversion").count(null));
    }

    @Test
    void aNewFormulaVersionAsksWhetherToUseIt() {
        seedRule(STORED);
        seedStoredVersion();
        seed("{'store':{'hsas_formula':[" + formula(3000007012L, 3000007001L, "F1", "基本工资公式2", "2024-05-10",
                3000008001L, "G1") + "]}}");
        Map<String, Object> versionData = new HashMap<>();

        // F1's new version starts 2024-05-10, inside the May period. It therefore replaces
        // 3000007011 as the version in effect, and its name is listed after the formula label.
        String msg = CalHelper.initCalFormulaGradeInfo(task(), versionData);

        assertEquals("有如下计算元素产生新版本，是否应用新版本参与计算。计算公式：基本工资公式2", msg);
        // Both maps still carry STORED as calVersionNo; no new number is made and no rows are
        // written at this point.
        Map<?, ?> latest = (Map<?, ?>) versionData.get("formula_grade_cachekey");
        assertEquals(STORED, latest.get("calVersionNo"));
        assertEquals(STORED, ((Map<?, ?>) versionData.get("formula_grade_verionold")).get("calVersionNo"));
        assertEquals(3, new SWCDataServiceHelper("hsas_calversion").count(null));
    }

    @Test
    void newFormulaAndGradeVersionsAreNamedTogether() {
        seedRule(STORED);
        seedStoredVersion();
        seed("{'store':{'hsas_formula':[" + formula(3000007022L, 3000007002L, "F2", "奖金公式2", "2024-05-10",
                3000008002L, "") + "],'hsas_datagrade':[" + grade(3000009012L, "2024-05-20") + "]}}");

        String msg = CalHelper.initCalFormulaGradeInfo(task(), new HashMap<>());

        // The message lists the changed formula's name behind the formula label, then a comma,
        // then the changed grade's name behind the data-grade label.
        assertEquals("有如下计算元素产生新版本，是否应用新版本参与计算。计算公式：奖金公式2,数据分级：职级表", msg);
    }

    @Test
    void theChangeConfirmOffersNotUsingOrUsingTheNewVersions() {
        FormView view = new FormView(null, null);
        AbstractFormPlugin plugin = new AbstractFormPlugin();

        // The confirm is recorded on the view with Save type and OKCancel options. Its listener
        // carries the given callback id and the same plugin instance.
        CalHelper.showChangeConfirm(view, plugin, "calVersionChange", "有新版本");

        Map<String, Object> confirm = view.getConfirms().get(0);
        assertEquals("有新版本", confirm.get("message"));
        assertEquals(MessageBoxOptions.OKCancel, confirm.get("options"));
        assertEquals(ConfirmTypes.Save, confirm.get("confirmType"));
        ConfirmCallBackListener callBack = (ConfirmCallBackListener) confirm.get("callBack");
        assertEquals("calVersionChange", callBack.getCallBackId());
        assertSame(plugin, callBack.getPlugin());
        // Captions are keyed by MessageBoxResult values: Cancel for not using the new versions and
        // Yes for using them.
        Map<?, ?> captions = (Map<?, ?>) confirm.get("buttonCaptions");
        assertEquals("不使用", captions.get(MessageBoxResult.Cancel.getValue()));
        assertEquals("确定使用", captions.get(MessageBoxResult.Yes.getValue()));
    }
}
