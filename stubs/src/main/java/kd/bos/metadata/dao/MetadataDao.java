// Stand-in for the platform API.
package kd.bos.metadata.dao;

import kd.bos.stub.MetaStore;

/** Reads the designer-metadata store; a form and its entity share one id here. */
public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return MetaStore.idByNumber(number);
    }
}
