/*
 * Fills missing end dates (bsled) on historical versions of administrative organization detail
 * rows, in place, before they go to the mid table. It works only when the init task's
 * implementation item has importhisversion "2". It resolves the entity's unique key fields, groups
 * rows by their values, and walks each group from newest to oldest effective date (bsed). Each
 * older version is closed the day before the next one starts.
 */
package kd.hdtc.hrdm.business.domain.specialscene.beforeMidTableOp.impl;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.importtemp.IImportTempDomainService;
import kd.hdtc.hrdm.business.domain.importtemp.helper.ImportTempHelper;
import kd.hdtc.hrdm.business.domain.inittask.IInitTaskDomainService;
import kd.hdtc.hrdm.common.util.DateUtils;

/** 行政组织详情入中间表前处理类
 *
 */
public class HaosAdminOrgDetailBeforeMidTableOpHandle extends AbstractBeforeMidTableOpHandler {
    private static final Log LOG = LogFactory.getLog(HaosAdminOrgDetailBeforeMidTableOpHandle.class);

    /**
     * Both services are fetched once per handler instance, when it is constructed.
     */
    private final IInitTaskDomainService taskDomainService = ServiceFactory.getService(IInitTaskDomainService.class);
    private final IImportTempDomainService importTempDomainService = ServiceFactory.getService(IImportTempDomainService.class);

    @Override
    public void handle(DynamicObject[] midDyns) {
        // 查询任务
        DynamicObject initTask = taskDomainService.getTask(midDyns[0].getLong("hrdmtaskid"));
        // The task id is read from the first row only, so all rows are taken to belong to one init
        // task.
        DynamicObject implItem = initTask.getDynamicObject("implitemrel");
        String importHisVersion = implItem.getString("importhisversion");
        if (!"2".equals(importHisVersion)) {
            // 非导入历史版本
            return;
        }
        // 获取唯一键
        List<String> uniqueFields = this.getUniqueFields(midDyns);
        for (String uniqueField : uniqueFields) {
            // One missing key field skips the whole batch rather than grouping rows on absent
            // values.
            if (!midDyns[0].containsProperty(uniqueField)) {
                LOG.info("dy not contains field :{}, will not set bsled.", uniqueField);
                return;
            }
        }

        // 根据唯一键分组，组内按生效日期降序排序
        Map<String, List<DynamicObject>> groupedByUnique = Arrays.stream(midDyns)
                .collect(Collectors.groupingBy(midDyn ->{
                    // The key appends each unique field's value and "|" in uniqueFields order, so
                    // values A and B give "A|B|"; rows group together only when every value's
                    // string form matches.
                    StringBuilder sb = new StringBuilder();
                    for (String uniqueField : uniqueFields) {
                        sb.append(midDyn.get(uniqueField)).append("|");
                    }
                    return sb.toString();
                }, Collectors.collectingAndThen(Collectors.toList(),
                        list->list.stream().sorted(Comparator.comparing((DynamicObject dyn) -> dyn.getDate("bsed")).reversed()).collect(Collectors.toList()))));
        // 每个组内部数据已按生效日期降序排序，设置失效日期
        groupedByUnique.forEach((key, dys) -> {
            if (dys.size() <= 1) {
                return;
            }
            DynamicObject nextVersion = dys.get(0);
            for (int index = 1; index < dys.size(); index++) {
                DynamicObject currVersion = dys.get(index);
                // A row starting on or after its successor, such as two versions with equal bsed,
                // stops this group only: rows already handled keep their new end dates, the rest
                // stay untouched, and other groups still run, since return exits just this lambda
                // call.
                if (currVersion.getDate("bsed").compareTo(nextVersion.getDate("bsed")) >= 0) {
                    // 组内数据不符合预期
                    return;
                }
                // 设置失效日期
                if (currVersion.getDate("bsled") == null) {
                    // An existing bsled is kept. For versions starting on days 1, 10 and 20,
                    // sorted as 20, 10, 1, the day-10 row gets day 19 and the day-1 row gets day
                    // 9, while the newest stays open.
                    currVersion.set("bsled", DateUtils.addDay(nextVersion.getDate("bsed"), -1));
                }
                nextVersion = currVersion;
            }
        });


    }

    /**
     * 获取唯一键
     * @param midDyns 动态对象
     * @return 唯一键
     *
     */
    private List<String> getUniqueFields(DynamicObject[] midDyns) {
        // 获取业务实体
        DynamicObjectType dynamicObjectType = midDyns[0].getDynamicObjectType();
        String midTabEntityNumber = dynamicObjectType.getName();
        DynamicObject midTableConfigDyn = importTempDomainService.queryOne("entityobjscope,uniquestring", midTabEntityNumber);
        String entity = midTableConfigDyn.getDynamicObject("entityobjscope").getString("number");
        // 获取唯一键，需要转为组内的编码
        // 组装待查询参数
        List<String> numberList = Lists.newArrayList(Splitter.on(",").trimResults().omitEmptyStrings().splitToList(midTableConfigDyn.getString("uniquestring")));
        String businessKey = Joiner.on("|").skipNulls().join(numberList);
        Set<String> entityOnlyKeySet = ImportTempHelper.getBusinessKeySet(entity, businessKey);
        return Lists.newArrayList(entityOnlyKeySet);
    }


    @Override
    protected Set<String> getCheckFields() {
        return ImmutableSet.of("bsed", "bsled");
    }
}
