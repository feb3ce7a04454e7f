/*
 * Checks how admin-org version rows in the mid table get their end dates before becoming business
 * data. The task helper saves an item in a given history mode and creates a manual task. version
 * writes rows for that task, and rows reloads them with every page field. After handleData, ends
 * reads the same in-memory objects, so the end dates compared are the ones the handler set on
 * them. In mode 2, each open version is closed on the day before the next version of the same
 * number starts, while explicit ends, equal start dates, mode 0 and another entity's handler leave
 * rows open.
 */
package kd.hdtc.hrdm.business.domain.specialscene;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrdm.business.domain.specialscene.beforeMidTableOp.BeforeMidTableHandlerFactory;
import kd.hdtc.hrdm.business.service.middyctranhandle.InitMidOpHandleFactory;
import kd.hdtc.hrdm.business.testdata.SampleData;
import kd.hdtc.hrdm.common.enums.OperateEnum;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Mid rows of admin-org versions (mid table hrdm_midorgdetail, test metadata) before they become business data. */
class BeforeMidTableHandlerFactoryTest {

    private static final String MID = "hrdm_midorgdetail";
    private static final String ORG = "haos_adminorgdetail";

    /** A manual task whose migration object imports the given history mode into the admin-org mid table. */
    private static long task(DynamicObject template, String importHisVersion) {
        DynamicObject implItem = SampleData.implItem(template, "A");
        implItem.set("importhisversion", importHisVersion);
        new HRBaseServiceHelper("hrdm_implitem").save(new DynamicObject[]{implItem});
        return SampleData.initTask(implItem, "0").getLong("id");
    }

    /**
     * Each row is saved already in status B1, with its name equal to its number; a null bsled
     * leaves the version open.
     */
    private static void version(long taskId, String number, String bsed, String bsled) throws ParseException {
        SampleData.save(MID, "hrdmtaskid", taskId, "initstatus", "B1", "number", number, "name", number,
                "bsed", day(bsed), "bsled", bsled == null ? null : day(bsled));
    }

    /**
     * Parses in the default time zone, so every date compared in this class uses that same zone.
     */
    private static Date day(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    private static DynamicObject[] rows(long taskId) {
        // Loads every field shown on the page, so the handler sees bsed and bsled along with the
        // rest.
        return BusinessDataServiceHelper.load(MID, HrdmDynamicObjectUtils.getFieldByPage(MID),
                new QFilter("hrdmtaskid", "=", taskId).toArray());
    }

    /** Turns the rows into admin-org business data, as the business check and the sync do. */
    private static void toBusinessData(DynamicObject[] rows) {
        Map<Boolean, Map<String, String>> notTree = new HashMap<>();
        notTree.put(false, null);
        // handleData runs the SYNCBIZ operation for admin-org detail data, keyed by number.
        InitMidOpHandleFactory.getInitMidOpHandle(ORG, "number", MID, new HashMap<>(), notTree, 0)
                .handleData(rows, OperateEnum.SYNCBIZ, "2");
    }

    /** "number@bsed" → bsled ("-" when open). */
    private static Map<String, String> ends(DynamicObject[] rows) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, String> ends = new TreeMap<>();
        // merge joins the end dates of rows with the same number and start date using a comma. Two
        // open duplicates therefore give -,-, and the TreeMap keeps the keys sorted so the maps
        // can be compared directly.
        Arrays.stream(rows).forEach(row -> ends.merge(row.getString("number") + "@" + format.format(row.getDate("bsed")),
                row.getDate("bsled") == null ? "-" : format.format(row.getDate("bsled")), (a, b) -> a + "," + b));
        return ends;
    }

    @Test
    void olderVersionsEndTheDayBeforeTheNextVersionStarts() throws ParseException {
        // The history mode is 2. The ORG1 rows are saved out of date order, so the handler has to
        // sort versions by start date before closing each one.
        long taskId = task(SampleData.template(MID, ORG, "number", "name", "bsed", "bsled"), "2");
        version(taskId, "ORG1", "2022-01-01", null);
        version(taskId, "ORG1", "2020-01-01", null);
        version(taskId, "ORG1", "2021-03-01", null);
        // The earlier ORG2 version already has an explicit end, which is expected to stay as it
        // was.
        version(taskId, "ORG2", "2019-01-01", "2019-06-30");
        version(taskId, "ORG2", "2020-01-01", null);
        // Two ORG3 versions share a start date, and both are expected to stay open.
        version(taskId, "ORG3", "2020-01-01", null);
        version(taskId, "ORG3", "2020-01-01", null);
        DynamicObject[] rows = rows(taskId);

        toBusinessData(rows);

        Map<String, String> expected = new TreeMap<>();
        expected.put("ORG1@2020-01-01", "2021-02-28");
        // Each older ORG1 version ends one day before the next start, so a version followed by one
        // starting on the first of a month ends on the last day of the previous month.
        expected.put("ORG1@2021-03-01", "2021-12-31");
        expected.put("ORG1@2022-01-01", "-");
        expected.put("ORG2@2019-01-01", "2019-06-30");
        expected.put("ORG2@2020-01-01", "-");
        expected.put("ORG3@2020-01-01", "-,-");
        assertEquals(expected, ends(rows));
    }

    @Test
    void currentDataOnlyAndOtherEntitiesAreLeftAsTheyAre() throws ParseException {
        DynamicObject template = SampleData.template(MID, ORG, "number", "name", "bsed", "bsled");
        // Mode 0 leaves both ORG5 versions open, even though they have different start dates.
        long currentOnly = task(template, "0");
        version(currentOnly, "ORG5", "2020-01-01", null);
        version(currentOnly, "ORG5", "2021-01-01", null);
        DynamicObject[] rows = rows(currentOnly);
        toBusinessData(rows);
        Map<String, String> open = new TreeMap<>();
        open.put("ORG5@2020-01-01", "-");
        open.put("ORG5@2021-01-01", "-");
        assertEquals(open, ends(rows));

        long history = task(template, "2");
        version(history, "ORG6", "2020-01-01", null);
        version(history, "ORG6", "2021-01-01", null);
        DynamicObject[] other = rows(history);
        // Rows saved in mode 2 are given to the handler for the sample business entity instead of
        // the admin-org one, and both ORG6 versions are expected to stay open.
        BeforeMidTableHandlerFactory.getBeforeMidTableOpHandler(SampleData.BIZ_ENTITY).handle(other);
        open.clear();
        open.put("ORG6@2020-01-01", "-");
        open.put("ORG6@2021-01-01", "-");
        assertEquals(open, ends(other));
    }
}
