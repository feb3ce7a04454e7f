/*
 * Runs as an async task that takes a template id, generates the intermediate table for that import
 * template, then builds the HR import template, and records when this happened. exec pulls
 * templateId from the parameter map and hands it to doGenerate. doGenerate loads the record with
 * the fields in GEN_MIDDLE_TABLE_FIELD and asks the mid-table domain service to generate. It then
 * saves the stamped record back through the import-template domain service.
 */
package kd.hdtc.hrdm.business.domain.asynctask.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.asynctask.IAsyncTaskService;
import kd.hdtc.hrdm.business.domain.importtemp.IImportTempDomainService;
import kd.hdtc.hrdm.business.domain.importtemp.helper.GenerateImportTempateHelper;
import kd.hdtc.hrdm.business.domain.midtable.IMidTableDomainService;
import kd.hdtc.hrdm.common.exception.KDHrdmException;
import kd.hdtc.hrdm.common.util.ConvertUtils;

public class MidTableGenerateTaskServiceImpl implements IAsyncTaskService {

    private static Log LOG = LogFactory.getLog(MidTableGenerateTaskServiceImpl.class);

    /**
     * Comma-separated property list passed to the query as the fields to load, covering the
     * template header and its treeentryentity rows.
     */
    private static final String GEN_MIDDLE_TABLE_FIELD = "id, name, number, entityobjscope, intermediatetable, generatetabletime, modifytime, ispublish, uniquestring,"
            + " importtempnumber, " + "treeentryentity.id, treeentryentity.pid, treeentryentity.entityname, treeentryentity.entitynumber, "
            + "treeentryentity.numberalias,  treeentryentity.isimport, treeentryentity.ismustinput, treeentryentity.isfield,"
            + "treeentryentity.importprop, treeentryentity.isbasedata, treeentryentity.istablehead, treeentryentity.entitydescription, "
            + "treeentryentity.defaultvalue," + "treeentryentity.seq";

    private IMidTableDomainService iInitMidTableDomainService = ServiceFactory.getService(IMidTableDomainService.class);

    private IImportTempDomainService importTempDomainService = ServiceFactory.getService(IImportTempDomainService.class);

    @Override
    public boolean exec(Map<String, Object> paramMap) {
        doGenerate(ConvertUtils.toLong(paramMap.get("templateId")));
        // Always true once doGenerate returns; every failure surfaces as an exception instead.
        return true;
    }


    public void doGenerate(long id) {
        DynamicObject[] dynamicObjects = importTempDomainService.getNeedGenerateMiddleTableInfo(GEN_MIDDLE_TABLE_FIELD, Lists.newArrayList(id));
        // Only the first result is used, and there is no length check, so an id that matches
        // nothing throws ArrayIndexOutOfBoundsException here.
        DynamicObject midTblTemp = dynamicObjects[0];
        List<String> errorMsgList = iInitMidTableDomainService.generate(midTblTemp);
        // Any error message aborts before the import template is built or the record saved. All
        // messages are joined by commas into the exception text, so [a, b] becomes "a,b".
        if (CollectionUtils.isNotEmpty(errorMsgList)) {
            LOG.warn("Unable to generate midtable。reason is ：{}", errorMsgList);
            throw new KDHrdmException(Joiner.on(",").join(errorMsgList));
        }
        new GenerateImportTempateHelper().generateHrImportTemplate(midTblTemp);
        midTblTemp.set("generatetabletime", new Date());
        // modifytime copies the same Date instance, so both fields show the identical instant.
        midTblTemp.set("modifytime", midTblTemp.get("generatetabletime"));
        importTempDomainService.saveOne(midTblTemp);
    }
}
