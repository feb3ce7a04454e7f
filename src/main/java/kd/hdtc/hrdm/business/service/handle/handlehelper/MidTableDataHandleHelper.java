/*
 * Checks that the effective-date history of mid-table rows is continuous. valiDateHisContinuity
 * groups rows by business key through distributeMainEntity and sorts each group by bsed. It then
 * compares each row's bsled with the next row's bsed. When a pair breaks, the earlier row gets
 * error text appended to initerrormsg and its initstatus set to the operation's error status, and
 * that row is returned.
 */
package kd.hdtc.hrdm.business.service.handle.handlehelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.config.IInitBaseConfigDomainService;
import kd.hdtc.hrdm.common.baseconfig.CurrAndHisEntity;
import kd.hdtc.hrdm.common.enums.OperateEnum;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 基础初始化校验服务帮助类
 */
public class MidTableDataHandleHelper extends AbstractDataHandleHelper {

    /**
     * 历史记录连续性校验提示
     */
    private final String bsedDateNotContinuityMsg = ResManager.loadKDString("中间表数据%1$s失效日期%2$s和下一个版本数据%3$s的生效日期%4$s不连续，请确认是否填写正确。",
            "InitValidateServiceHandle_20", "hdtc-hrdm-business", new Object[0]);

    /**
     * Config for the entity, and it may be null; in that case a missing bsled on an earlier row is
     * not treated as a break.
     */
    private final CurrAndHisEntity currAndHisEntity;

    private final IInitBaseConfigDomainService baseConfigDomainService = ServiceFactory.getService(IInitBaseConfigDomainService.class);

    /**
     * 中间表字段属性Map
     */
    private final Map<String, IDataEntityProperty> midTablePropertyMap;

    public MidTableDataHandleHelper(String midTableNumber, String entityCode, String bussinessKey) {
        super(midTableNumber, entityCode, bussinessKey);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(midTableNumber);
        // Maps each property name to its property so the presence of bsed and bsled can be
        // checked; on a duplicate name the later property wins.
        midTablePropertyMap = dataEntityType.getProperties().stream()
                .collect(Collectors.toMap(IMetadata::getName, pro -> pro, (v1, v2) -> v2));
        this.currAndHisEntity = this.baseConfigDomainService.getCurrAndHisEntity(entityCode);
    }

    /**
     * 校验中间表数据历史连续性
     *
     * @param dys         数据集合
     * @param operateEnum 校验数据并填充校验结果的操作
     * @return List<DynamicObject>
     */
    public List<DynamicObject> valiDateHisContinuity(DynamicObject[] dys, OperateEnum operateEnum) {
        if (dys == null || dys.length == 0) {
            return Collections.emptyList();
        }
        IDataEntityProperty bsledProp = midTablePropertyMap.get("bsled");
        IDataEntityProperty bsedProp = midTablePropertyMap.get("bsed");
        // A mid table without either date field has nothing to check, so no row is flagged.
        if (bsedProp == null || bsledProp == null) {
            return Collections.emptyList();
        }

        // 历史连续性
        // 1. 按照业务唯一标识分组
        // 2. 校验日期连续性，数据集合需要按照生效日期正序
        Map<String, List<DynamicObject>> midTableDataMap = Maps.newHashMap();
        // Fills midTableDataMap in place; the returned map is the same object, so it is not kept.
        Stream.of(dys).forEach(dy -> this.distributeMainEntity(dy, midTableDataMap));

        List<DynamicObject> errorDys = Lists.newArrayListWithExpectedSize(dys.length);
        midTableDataMap.forEach((key, dyList) -> {
            this.doCheckWithBo(dyList, errorDys, operateEnum);
        });

        // Holds only the earlier row of each broken pair, and those rows were already modified in
        // place.
        return errorDys;
    }

    /**
     * 在同一个业务对象进行校验
     *
     * @param dyList      中间表数据
     * @param errDys      错误数据
     * @param operateEnum 操作枚举
     */
    private void doCheckWithBo(List<DynamicObject> dyList, List<DynamicObject> errDys, OperateEnum operateEnum) {
        // 历史连续性暂时只需要考虑日期合法性
        dyList.sort(Comparator.comparing(dy -> dy.getDate("bsed"), Comparator.nullsLast(Comparator.naturalOrder())));
        // The sort reorders dyList in place with rows lacking bsed last. Once such a row becomes
        // the later row of a pair, every following pair fails too.
        DynamicObject pre = null;
        for (int index = 0; index < dyList.size(); index++) {
            DynamicObject currDy = dyList.get(index);
            if (pre == null) {
                pre = currDy;
                continue;
            }
            Date currBsed = currDy.getDate("bsed");
            Date prevBsled = pre.getDate("bsled");
            // A pair breaks in three cases. The later row has no bsed. Or the config reserves
            // bsled and the earlier row has none. Or the earlier bsled is not one day before the
            // later bsed at day precision; if one row ends on day D, the next must start on D+1.
            // Without the reserved setting, an earlier row lacking bsled passes.
            if (currBsed == null|| ((currAndHisEntity != null && currAndHisEntity.getReservedBsled())&&prevBsled == null)||prevBsled != null && DateUtils.truncatedCompareTo(DateUtils.addDays(currBsed, -1), prevBsled, Calendar.DAY_OF_MONTH) != 0) {
                this.valiDateHisContinuityFail(pre, currDy, operateEnum);
                errDys.add(pre);
            }
            // pre advances even after a failure, so each row is compared only with its direct
            // successor.
            pre = currDy;
        }
    }

    /**
     * 给数据打上历史记录连续性校验失败的错误信息
     * @param dy 数据
     * @param curDy 当前数据
     * @param operateEnum 操作类型
     */
    private void valiDateHisContinuityFail(DynamicObject dy, DynamicObject curDy, OperateEnum operateEnum) {
        // 中间表数据%1$s失效日期%2$s和下一个版本数据%3$s的生效日期%4$s不连续，请确认是否填写正确。
        String bsledStr = dy.getDate("bsled") == null ? "" : HRDateTimeUtils.format(dy.getDate("bsled"), "yyyy-MM-dd");
        // Missing dates appear as empty strings in the message.
        String bsed = curDy.getDate("bsed") == null ? "" : HRDateTimeUtils.format(curDy.getDate("bsed"), "yyyy-MM-dd");
        String currErrmsg = String.format(bsedDateNotContinuityMsg, dy.get("number"), bsledStr, curDy.getString("number"),
                bsed);
        String errorMsg = HrdmDynamicObjectUtils.getBigText(dy, "initerrormsg");
        // The new message is appended straight after any earlier error text, so several failures
        // on one row accumulate.
        HrdmDynamicObjectUtils.setBigText(dy, "initerrormsg", errorMsg + currErrmsg);
        dy.set("initstatus", operateEnum.getErrorStatus());
    }

}
