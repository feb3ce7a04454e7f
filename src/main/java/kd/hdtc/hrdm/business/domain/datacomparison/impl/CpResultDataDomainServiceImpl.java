/*
 * Persists comparison result rows and counts them per data comparison. Every count filters on the
 * datacomparison reference. The diff and same counts also filter cpresult to "0" or "1", and the
 * total count does not. Once a comparison's tasks all finish, these three counts are what it
 * stores.
 */
package kd.hdtc.hrdm.business.domain.datacomparison.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.datacomparison.ICpResultDataDomainService;
import kd.hdtc.hrdm.business.domain.datacomparison.entity.ICpResultDataEntityService;

/**
 * 数据比对结果领域服务实现类
 **/
public class CpResultDataDomainServiceImpl implements ICpResultDataDomainService {

    /**
     * 数据比对结果实体服务
     */
    private final ICpResultDataEntityService cpResultDataEntityService = ServiceFactory.getService(ICpResultDataEntityService.class);

    /**
     * 批量保存数据比对结果
     *
     * @param resultList 数据比对结果列表
     */
    @Override
    public void batchSave(List<DynamicObject> resultList) {
        // A null or empty list returns without calling save, so a batch with no results writes
        // nothing.
        if (resultList == null || resultList.isEmpty()) {
            return;
        }
        cpResultDataEntityService.save(resultList.toArray(new DynamicObject[0]));
    }

    /**
     * 差异数量
     *
     * @param dataComparisonId 数据比对 id
     */
    @Override
    public int countDiff(Long dataComparisonId) {
        // Both filters in the array apply together, so only this comparison's rows whose cpresult
        // is "0" are counted.
        return cpResultDataEntityService.count(new QFilter[]{
                new QFilter("datacomparison", QCP.equals, dataComparisonId),
                new QFilter("cpresult", QCP.equals, "0")
        });
    }

    /**
     * 相同数量
     *
     * @param dataComparisonId 数据比对 id
     */
    @Override
    public int countSame(Long dataComparisonId) {
        // Same shape as countDiff, with cpresult "1" in place of "0".
        return cpResultDataEntityService.count(new QFilter[]{
                new QFilter("datacomparison", QCP.equals, dataComparisonId),
                new QFilter("cpresult", QCP.equals, "1")
        });
    }

    /**
     * Counts every result row of the comparison regardless of cpresult. It is stored as cpcount
     * next to the diff and same counts when the comparison completes.
     */
    @Override
    public int countTotal(Long dataComparisonId) {
        return cpResultDataEntityService.count(new QFilter[]{
                new QFilter("datacomparison", QCP.equals, dataComparisonId)
        });
    }

}
