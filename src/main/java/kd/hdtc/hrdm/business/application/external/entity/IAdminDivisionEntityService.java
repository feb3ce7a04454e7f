/*
 * Declares a lookup of one administrative division record by its number.
 */
package kd.hdtc.hrdm.business.application.external.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 行政区划实体服务
 *
 */
public interface IAdminDivisionEntityService {

    DynamicObject queryAdminDivisionByNumber(String number);
}
