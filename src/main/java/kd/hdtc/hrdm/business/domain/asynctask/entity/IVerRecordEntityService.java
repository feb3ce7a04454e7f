/*
 * Declares base-entity access to stored version records, with no extra methods.
 */
package kd.hdtc.hrdm.business.domain.asynctask.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface IVerRecordEntityService extends IBaseEntityService {
}
