/*
 * Splits the mid-table rows matched by a data comparison filter into comparison execution task
 * records. The constructor reads the keys and the total count and settles the batch size. paginate
 * then reads the rows in large coarse pages sorted by group or business key, cuts each page into
 * batch-sized chunks and feeds them into a shared buffer, which becomes a task whenever it is
 * complete. When entry business keys or group-by keys exist, rows of one group stay in one task,
 * so a task can exceed the batch size. The task records are built and returned here, not saved.
 */
package kd.hdtc.hrdm.business.service.datacomparison;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.hdtc.hrdbs.common.util.LogUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.datacomparison.IDataComparisonDomainService;
import kd.hdtc.hrdm.business.domain.importtemp.helper.ImportTempHelper;
import kd.hdtc.hrdm.business.domain.midtable.IMidTableDomainService;
import kd.hdtc.hrdm.business.factory.BaseConfigServiceHelper;
import kd.hdtc.hrdm.common.bean.DataCpInfo;
import kd.hdtc.hrdm.common.exception.KDHrdmException;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 对比分页服务类
 */
public class PaginationService {

    private static final Log LOG = LogFactory.getLog(PaginationService.class);

    private static final int DEFAULT_NORMAL_PAGE_SIZE = 50000;

    private final IMidTableDomainService midTableDomainService = ServiceFactory.getService(IMidTableDomainService.class);

    private final IDataComparisonDomainService dataComparisonDomainService =
        ServiceFactory.getService(IDataComparisonDomainService.class);

    private String midTableNumber;

    private String entityNumber;

    private String businessKey;

    private String groupByKey;

    private Set<String> billHeadBizKeySet;

    /**
     * Business keys that are not head fields. When both this set and groupByKeySet are empty, rows
     * are batched with no group handling.
     */
    private Set<String> billEntryBizKeySet;

    private Set<String> groupByKeySet;

    private int pageSize;

    /**
     * The total number of matching rows, fixed in the constructor. It drives the page count and is
     * stored as allcount on every task.
     */
    private int count;

    private String qFilter;

    private boolean mainEntity;

    private List<String> subEntityNumbers;

    private DataCpInfo dataCpInfo;

    private static final int DEFAULT_PAGESIZE = 10000;

    public PaginationService(DataCpInfo dataCpInfo) {
        this.midTableNumber = dataCpInfo.getMidTableNumber();
        entityNumber = dataCpInfo.getEntityNumber();
        businessKey = dataCpInfo.getBussinessKey();
        groupByKey = dataCpInfo.getGroupByKey();
        billHeadBizKeySet = midTableDomainService.getBillHeadNumberAlias(midTableNumber);
        Set<String> businessKeySet = businessKey == null ? Sets.newHashSet()
            : Splitter.on("|").trimResults().omitEmptyStrings().splitToStream(businessKey).collect(Collectors.toSet());
        billEntryBizKeySet = Sets.difference(businessKeySet, billHeadBizKeySet);

        groupByKeySet = groupByKey == null ? Sets.newHashSet()
            : Splitter.on("|").trimResults().omitEmptyStrings().splitToStream(groupByKey).collect(Collectors.toSet());

        qFilter = dataCpInfo.getqFilter();
        mainEntity = dataCpInfo.isMainEntity();
        subEntityNumbers = dataCpInfo.getSubEntityNumbers();
        this.dataCpInfo = dataCpInfo;
        count = LogUtils.printTimeCostLog(ResManager.loadKDString("数据对比已找到符合条件的结果总数。",
                "PaginationService_0", "hdtc-hrdm-business", new Object[0]),
                () -> midTableDomainService.queryCount(dataCpInfo.getMidTableNumber(),
                        QFilter.fromSerializedString(dataCpInfo.getqFilter()).toArray()));
        String dataCpBatchCount = BaseConfigServiceHelper.get("datacp.batch.count");
        // A setting of 30000 is used as given, while 200000 or no setting gives 10000. A
        // non-numeric value makes parseInt throw.
        if (dataCpBatchCount == null || Integer.parseInt(dataCpBatchCount) > DEFAULT_PAGESIZE * 10) {
            pageSize = DEFAULT_PAGESIZE;
        } else {
            pageSize = Integer.parseInt(dataCpBatchCount);
        }
    }

    public List<DynamicObject> paginate() {
        List<DynamicObject> taskList = new ArrayList<>();
        List<DynamicObject> actualPageList = new ArrayList<>();
        int coarseningPageSize = calcCoarseningPageSize(pageSize);
        // Example: 25000 rows with a coarse page of 50000 need one query; 120000 rows need three,
        // the last holding 20000.
        long pageCount = (long)Math.ceil((double)count / coarseningPageSize);
        String orderBy = getOrderByKey();
        String selectProperties = getBusinessKeyQuery();
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            DynamicObject[] dys = midTableDomainService.queryPageCollection(midTableNumber, selectProperties,
                QFilter.fromSerializedString(qFilter).toArray(), orderBy, pageIndex, coarseningPageSize);
            boolean lastCoarseningPage = pageIndex == pageCount - 1;
            distributePage(actualPageList, dys, taskList, lastCoarseningPage, pageSize);
        }
        return taskList;
    }

    /**
     * Takes half of global.default.pagesize, or 50000 if that setting is missing or unparsable,
     * and rounds it up to a whole number of batches. Example: a global size of 30000 with batches
     * of 10000 gives 15000, which rounds up to two batches, so 20000.
     */
    private int calcCoarseningPageSize(int pageSize) {
        int normalPageSize = DEFAULT_NORMAL_PAGE_SIZE;
        try {
            int globalPageSize = Integer.parseInt(BaseConfigServiceHelper.get("global.default.pagesize"));
            normalPageSize = globalPageSize / 2;
        } catch (Exception ex) {
            LOG.error("read global page size fail", ex);
        }
        int mayPageCount = (int)Math.ceil((double)normalPageSize / pageSize);

        return mayPageCount * pageSize;
    }

    /**
     * Sorting by the group-by keys, or else by the business keys, keeps the rows of one group
     * adjacent. The grouping depends on this, because each row is compared only with the row that
     * opened the current group. The id comes last, so rows with equal keys keep one order across
     * pages.
     */
    private String getOrderByKey() {
        if (HRStringUtils.isNotEmpty(groupByKey)) {
            return groupByKey.replaceAll("\\|", ",") + ",id";
        }
        if (HRStringUtils.isNotEmpty(businessKey)) {
            return Joiner.on(",").join(Sets.union(ImportTempHelper.getBusinessKeySet(entityNumber, businessKey), Sets.newHashSet("id")));
        }
        return "id";
    }

    /**
     * Selects the union of the business and group-by keys so the grouping comparisons have their
     * values. The field order follows a HashSet and is not fixed.
     */
    private String getBusinessKeyQuery() {
        Set<String> set = Sets.newHashSet(
                Splitter.on("|").trimResults().omitEmptyStrings().splitToList(businessKey == null ? "" : businessKey));
        if (HRStringUtils.isNotEmpty(groupByKey)) {
            set.addAll(Splitter.on("|").trimResults().omitEmptyStrings().splitToList(groupByKey));
        }
        return Joiner.on(",").join(set);
    }

    /**
     * Cuts a coarse page into batch-sized chunks; for example, 25000 rows at 10000 give 10000,
     * 10000 and 5000. Only the last chunk of the last coarse page is flagged as final, so the
     * buffer is flushed exactly once at the end.
     */
    private void distributePage(List<DynamicObject> actualPageList, DynamicObject[] dys,
        List<DynamicObject> taskList, boolean lastCoarseningPage, int pageSize) {
        if (HRArrayUtils.isEmpty(dys)) {
            return;
        }
        int index = 0;
        while (index < dys.length) {
            int remainIndex = dys.length - index;
            int subDySize = Math.min(remainIndex, pageSize);
            DynamicObject[] subDynamicObjects = new DynamicObject[subDySize];
            System.arraycopy(dys, index, subDynamicObjects, 0, subDynamicObjects.length);
            index += subDySize;
            addOnOrDistributeTask(actualPageList, subDynamicObjects, taskList,
                lastCoarseningPage && index == dys.length, pageSize);
        }
    }

    private void addOnOrDistributeTask(List<DynamicObject> actualPageList, DynamicObject[] dynamicObjects,
        List<DynamicObject> taskList, boolean lastPage, int pageSize) {
        // Without entry keys or group-by keys, each chunk becomes its own task at once.
        if (billEntryBizKeySet.isEmpty() && groupByKeySet.isEmpty()) {
            Stream.of(dynamicObjects).forEach(actualPageList::add);
            appendTask(actualPageList, taskList);
        } else if (actualPageList.isEmpty()) {
            // An empty buffer takes the whole chunk without group checks, and it becomes a task
            // here only if this is the final chunk.
            Stream.of(dynamicObjects).forEach(actualPageList::add);
            if (lastPage) {
                appendTask(actualPageList, taskList);
            }
        } else {
            // Only the row that opened the current group is kept as the reference, so later rows
            // of the same group are compared with it rather than with each other.
            DynamicObject lastest = actualPageList.get(actualPageList.size() - 1);
            // 同组数据不拆分到不同任务，组切换且已满一页时才生成任务
            for (DynamicObject dy : dynamicObjects) {
                if (isInOneGroupEqual(lastest, dy)) {
                    actualPageList.add(dy);
                } else {
                    // A task is cut only at a group change, and only once the buffer holds at
                    // least a full batch. Example with a batch of 3 and groups of 2, 2 and 1 rows:
                    // the first task gets 4 rows and the last gets 1.
                    if (actualPageList.size() >= pageSize) {
                        appendTask(actualPageList, taskList);
                    }
                    actualPageList.add(dy);
                    lastest = dy;
                }
            }
            // Whatever remains after the final chunk becomes the last task, even if it is smaller
            // than a batch.
            if (lastPage && actualPageList.size() > 0) {
                appendTask(actualPageList, taskList);
            }
        }
    }

    /**
     * Group-by keys take precedence over the head business keys. If the chosen set is empty, every
     * row counts as the same group.
     */
    private boolean isInOneGroupEqual(DynamicObject lastest, DynamicObject dy) {
        if (lastest == null) {
            return true;
        }
        if (!groupByKeySet.isEmpty()) {
            return checkAllFieldEqual(lastest, dy, groupByKeySet);
        }
        return checkAllFieldEqual(lastest, dy, billHeadBizKeySet);
    }

    private boolean checkAllFieldEqual(DynamicObject lastest, DynamicObject dy, Set<String> fieldSet) {
        for (String key : fieldSet) {
            if (!checkFieldEqual(lastest, dy, key)) {
                return false;
            }
        }
        return true;
    }

    private boolean checkFieldEqual(DynamicObject lastest, DynamicObject dy, String key) {
        // Two nulls are equal, and multilingual values are compared by their current-locale text
        // only.
        Object value = dy.get(key), lastestValue = lastest.get(key);
        if (value == null && lastestValue == null) {
            return true;
        } else if (value instanceof OrmLocaleValue && lastestValue instanceof OrmLocaleValue) {
            return Objects.equals(((OrmLocaleValue)value).getLocaleValue(),
                ((OrmLocaleValue)lastestValue).getLocaleValue());
        } else {
            return Objects.equals(value, lastestValue);
        }
    }

    private void appendTask(List<DynamicObject> actualPageList, List<DynamicObject> taskList) {
        taskList.add(buildTask(actualPageList));
        // Clearing here does not affect the built task, because buildTask has already copied the
        // ids into a new list.
        actualPageList.clear();
    }

    private DynamicObject buildTask(List<DynamicObject> actualPageList) {
        List<Long> midTblIdList = actualPageList.stream().map(dyc -> dyc.getLong("id")).collect(Collectors.toList());
        // Creates a new hrdm_cpexectask record. Its number is its generated id, its status is A,
        // and it holds both the overall row count and this task's own row count.
        DynamicObject dy = new HRBaseServiceHelper("hrdm_cpexectask").generateEmptyDynamicObject();
        long id = ORM.create().genLongId(dy.getDataEntityType());
        dy.set("id", id);
        dy.set("number", String.valueOf(id));
        dy.set("taskstatus", "A");
        dy.set("allcount", count);
        dy.set("count", midTblIdList.size());
        dy.set("datacptask", dataComparisonDomainService.queryById(dataCpInfo.getDataComparisonId()));
        dy.set("entityobjscope", entityNumber);
        dy.set("entitytype", mainEntity ? 1 : 0);
        try {
            // dataCpInfo is shared by all tasks. Its id list is overwritten for each task and
            // serialized immediately, so each task's taskinfo holds only its own ids.
            dataCpInfo.setMidTblIds(midTblIdList);
            HrdmDynamicObjectUtils.setBigText(dy, "taskinfo", JSONUtils.toString(dataCpInfo));
        } catch (IOException e) {
            // A serialization failure is logged and rethrown as KDHrdmException, which ends
            // paginate.
            LOG.error(e);
            throw new KDHrdmException(ResManager.loadKDString("构建对比任务异常", "PaginationService_1", "hdtc-hrdm-business", new Object[0]));
        }
        return dy;
    }

    public int getCount() {
        return this.count;
    }

}
