/*
 * Runs a paged initialization. doHandle counts the mid-table rows matching the filters, records
 * that count and splits it into pages of pageSize. It builds one parent task, lets a subclass
 * append page tasks synchronously, starts the whole list, and then hands the parent task to an
 * asynchronous subclass hook. pageSize is set in init from the batch volume and holds 1000 until
 * then.
 */
package kd.hdtc.hrdm.business.service.handle;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.hdtc.hrdbs.common.util.LogUtils;
import kd.hdtc.hrdm.business.domain.importtemp.helper.ImportTempHelper;

/**
 * 分页处理初始化数据
 */
public abstract class AbstractInitPageHandle extends AbstractInitHandle {

    private final static Log LOG = LogFactory.getLog(AbstractInitPageHandle.class);

    /**
     * 默认的批处理数量
     */
    private static final int INIT_DEFAULT_SIZE = 1000;

    private int pageSize = INIT_DEFAULT_SIZE;
    private int pageIndex = 0;


    public AbstractInitPageHandle(MidTableHandleInfo handleInfo) {
        super(handleInfo);
    }

    @Override
    protected void doHandle() {

        // 获取任务总数
        int count = LogUtils.printTimeCostLog(
                ResManager.loadKDString("已找到符合条件的结果总数。", "AbstractInitHandle_2", "hdtc-hrdm-business", new Object[0]),
                () -> midTableDomainService.queryCount(getMidTableNumber(), getQFilters()));

        // 设置数据总数
        setCount(count);
        // 取得页面数
        long pageCount = (int) Math.ceil((double) count / pageSize);

        // pageCount above rounds up. For example, 2500 rows with pageSize 1000 give ceil(2.5) = 3
        // pages, and 0 rows give 0 pages.
        if (LOG.isInfoEnabled()) {
            LOG.info(ResManager.loadKDString("结果总是为{}，共分{}页，每页{}条。",
                    "AbstractInitPageHandle_0", "hdtc-hrdm-business", new Object[0]), count, pageCount, pageSize);
        }

        //定义第一个父任务
        List<DynamicObject> taskList = new ArrayList<>();
        //初始化父任务
        DynamicObject pTask = buildTask(count, getQFilter(), 0, pageSize);
        // The parent task is built from the total count and the filter, and it is always the first
        // entry of taskList, so it starts together with any page tasks a subclass appends.
        taskList.add(pTask);

        List<DynamicObject> actualPageList = Lists.newArrayList();
        // Empty here; subclasses override it to append child tasks to taskList before startTask
        // runs.
        distributeTaskSync(pageCount, taskList, pTask, actualPageList);

        //启动任务
        startTask(taskList);

        // Runs only after startTask; empty here, and subclasses override it to dispatch further
        // work for the parent task.
        distributeTaskAsyncHandle(pTask);
    }

    protected void distributeTaskAsyncHandle(DynamicObject pTask) {
        // 子类实现
    }

    protected void distributeTaskSync(long pageCount, List<DynamicObject> taskList, DynamicObject pTask, List<DynamicObject> actualPageList) {
        // 子类实现
    }

    /**
     * Gives a fixed sort order for paged reads so rows don't shift between pages. A group-by key
     * "a|b" becomes "a,b,id"; otherwise the business key's field set is joined by commas, then
     * "id"; otherwise "id" is used.
     */
    protected String getOrderByKeyWnenQueyData() {
        if (StringUtils.isNotEmpty(getGroupByKey())) {
            return getGroupByKey().replaceAll("\\|", ",") + ",id";
        }
        // 查询数据的时候需要排序，防止数据查询未变化
        String bussinessKey = getBussinessKey();
        if (StringUtils.isNotEmpty(bussinessKey)) {
            return Joiner.on(",").join(Sets.union(ImportTempHelper.getBusinessKeySet(getEntityCode(), bussinessKey), Sets.newHashSet("id")));
        }
        return "id";
    }

    @Override
    protected void init() {
        super.init();
        // A batch volume of 0 means unset and falls back to the default of 1000.
        pageSize = getBatchDataVolume() == 0 ? INIT_DEFAULT_SIZE : getBatchDataVolume();
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
