/*
 * One step that turns a meta node map into its converted form.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.convert;

import java.util.Map;

public interface IMetaNodeConvert {
    Map<String, Object> convert();
}
