/*
 * Declares a batch lookup of integration schema records by a set of full names.
 */
package kd.hdtc.hrdm.business.application.external.entity;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface IIscSchemaEntityService {

    DynamicObject[] querySchemaByNumbers(Set<String> numberSet);
}
