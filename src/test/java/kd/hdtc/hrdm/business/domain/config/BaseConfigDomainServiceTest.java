/*
 * Writes rows into hrdm_baseconfig and reads them through the base config service and
 * BaseConfigServiceHelper. Values are looked up by number and an optional config type, and the
 * encrypted column is used when useenc is set. Once a value has been read, it is served from a
 * cache even after the stored row changes. The tree-model and current/history lookups read JSON
 * config keyed by entity, and they also match an entity through the entity it inherits from.
 */
package kd.hdtc.hrdm.business.domain.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.factory.BaseConfigServiceHelper;
import kd.hdtc.hrdm.common.baseconfig.CurrAndHisEntity;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class BaseConfigDomainServiceTest {

    private final IInitBaseConfigDomainService service = ServiceFactory.getService(IInitBaseConfigDomainService.class);
    private final HRBaseServiceHelper configs = new HRBaseServiceHelper("hrdm_baseconfig");

    /**
     * Saves an enabled config row holding both a plain and an encrypted value. useEnc decides
     * which one get returns.
     */
    private void config(String number, String type, String value, String valueEnc, boolean useEnc) {
        DynamicObject config = configs.generateEmptyDynamicObject();
        config.set("number", number);
        config.set("configtype", type);
        config.set("value", value);
        config.set("valueenc", valueEnc);
        config.set("useenc", useEnc);
        config.set("enable", "1");
        configs.save(new DynamicObject[]{config});
    }

    @Test
    void valuesAreReadByNumberAndTypeAndThenCached() {
        config("test.key", "a", "plain-a", "", false);
        // The two rows share the number test.key and differ by type, so the type picks the row.
        // Type a returns its plain value; type b has useenc set and returns valueenc.
        config("test.key", "b", "plain-b", "secret-b", true);

        assertEquals("plain-a", service.get("test.key", "a"));
        assertEquals("secret-b", service.get("test.key", "b"));
        assertEquals("100000", service.get("global.default.pagesize"));
        assertEquals("100000", BaseConfigServiceHelper.get("global.default.pagesize"));
        assertNull(service.get("no.such.key"));

        // The stored page size is changed to 5 after it has been read, yet both readers still
        // return 100000.
        DynamicObject stored = configs.queryOne("value", new QFilter("number", "=", "global.default.pagesize").toArray());
        stored.set("value", "5");
        configs.save(new DynamicObject[]{stored});
        assertEquals("100000", service.get("global.default.pagesize"));
        assertEquals("100000", BaseConfigServiceHelper.get("global.default.pagesize"));
    }

    @Test
    void treeModelNeedsAMatchingEntityAndBothLayerFieldsOnTheMidTable() {
        setConfig("tree.model.entity", "");
        assertFalse(service.isTreeModel("test_childentity", "test_childentity").containsKey(true));

        // The config is keyed by the base model, and test_childentity matches it through
        // inheritance. The true entry of the result holds the layer field names.
        setConfig("tree.model.entity", "{\"test_basemodel\":{\"curentlayer\":\"number\",\"parentlayer\":\"parentnumber\"}}");

        Map<Boolean, Map<String, String>> inherited = service.isTreeModel("test_childentity", "test_childentity");
        assertEquals("parentnumber", inherited.get(true).get("parentlayer"));
        // hrdm_verrecord gives no true entry when used as the mid table, and none when used as the
        // entity.
        assertFalse(service.isTreeModel("test_childentity", "hrdm_verrecord").containsKey(true));
        assertFalse(service.isTreeModel("hrdm_verrecord", "test_childentity").containsKey(true));
    }

    @Test
    void currentAndHistoryEntityMatchesByNumberFirstThenByInheritance() {
        setConfig("currandhis.entity", "[{\"entityId\":\"test_basemodel\",\"hisVersionInBatches\":true},"
                + "{\"entityId\":\"test_childentity\",\"reservedBsled\":true}]");

        // test_childentity has its own entry, and that entry wins over the inherited base-model
        // entry. So hisVersionInBatches is false even though the base model sets it to true.
        CurrAndHisEntity exact = service.getCurrAndHisEntity("test_childentity");
        assertTrue(exact.getReservedBsled());
        assertFalse(exact.getHisVersionInBatches());
        assertTrue(service.getCurrAndHisEntity("test_otherchild").getHisVersionInBatches());
        assertNull(service.getCurrAndHisEntity("hrdm_verrecord"));
    }

    /**
     * Overwrites the value of an existing config row; queryOne has to find a row for the number.
     */
    private void setConfig(String number, String value) {
        DynamicObject stored = configs.queryOne("value", new QFilter("number", "=", number).toArray());
        stored.set("value", value);
        configs.save(new DynamicObject[]{stored});
    }
}
