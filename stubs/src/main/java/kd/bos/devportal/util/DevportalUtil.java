// Stand-in for the platform API.
package kd.bos.devportal.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.stub.MetaStore;

/** The developer portal: pages (form metadata) of the applications. */
public class DevportalUtil {

    /** Deletes the page's metadata and its unit relation; the data table stays. */
    public static void deletePage(String formId, String bizUnitId, boolean isExtend, String bizAppId, String status,
                                  String pageType, String formEntity) {
        String number = MetaStore.numberById(formId);
        MetaStore.delete(formId);
        DeleteServiceHelper.delete("bos_devportal_unitrelform", new QFilter("form", "=", formId).toArray());
        if (number != null) {
            DeleteServiceHelper.delete("bos_entityobject", new QFilter("id", "=", number).toArray());
            EntityMetadataCache.removeDataEntityTypeLocalCache(number);
        }
    }
}
