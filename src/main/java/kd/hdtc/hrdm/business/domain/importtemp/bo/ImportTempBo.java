/*
 * Wraps an initial import template row, its id, intermediate table number and tree entries, and
 * reduces the imported entries to an MD5 digest so templates can be compared by content.
 */
package kd.hdtc.hrdm.business.domain.importtemp.bo;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 初始导入模板 数据包
 *
 */
public class ImportTempBo {

    private Long id;

    /**
     * 中间表
     */
    private String midtableNumber;

    /**
     * 分录
     */
    private List<ImportTempEntryBo> entryList = Lists.newArrayList();

    /**
     * Copies id and intermediatetable, then wraps every treeentryentity row as an
     * ImportTempEntryBo in stored order.
     */
    public ImportTempBo(DynamicObject dy) {
        id = dy.getLong("id");
        midtableNumber = dy.getString("intermediatetable");
        DynamicObjectCollection coll = dy.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject entry : coll) {
            entryList.add(new ImportTempEntryBo(entry));
        }
    }

    /**
     * 转为摘要字符串
     *
     * @return 导入分录拼接后的MD5值
     */
    public String convertToString() {
        // 排序
        Collections.sort(entryList, (e1, e2) -> {
            // Sorting by alias makes the digest independent of row order; every alias must be
            // non-null or compareTo throws, and entryList is reordered in place.
            return e1.getAliasNumber().compareTo(e2.getAliasNumber());
        });
        // 只收集 【是否导入】= 是的数据
        List<ImportTempEntryBo> entryBoList = entryList.stream().filter(ImportTempEntryBo::isImpt).collect(Collectors.toList());
        // Non-imported rows are dropped, so edits to them leave the digest unchanged; rows are
        // joined with commas via ImportTempEntryBo.toString, e.g. "{a|1|1|p|d},{b|0|1|q|e}".
        return DigestUtils.md5Hex(StringUtils.join(entryBoList, ","));
    }

    public Long getId() {
        return id;
    }

    public String getMidtableNumber() {
        return midtableNumber;
    }
}
