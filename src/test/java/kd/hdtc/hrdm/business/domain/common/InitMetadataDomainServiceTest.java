/*
 * Uses the test metadata (test_bizperson, test_basemodel and its children) to check the init
 * metadata service. It covers binding a form to apps per business unit, existence checks, metadata
 * loading, the latest modification time along an inheritance path, and deleting metadata together
 * with its related records. It also reads entity objects by number through the entity object
 * service. Unknown numbers such as test_nosuch are passed alongside real ones, and the checks show
 * they are left out instead of causing an error.
 */
package kd.hdtc.hrdm.business.domain.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.midtable.middle.util.MetadataUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class InitMetadataDomainServiceTest {

    private final IInitMetadataDomainService service = ServiceFactory.getService(IInitMetadataDomainService.class);
    private final IBosEntityObjectDomainService entityObjects = ServiceFactory.getService(IBosEntityObjectDomainService.class);
    private final HRBaseServiceHelper unitRelations = new HRBaseServiceHelper("bos_devportal_unitrelform");

    /**
     * Lists a form's unit bindings as sorted "unit/app" strings, so the assertions do not depend
     * on row order.
     */
    private List<String> relations(String formId) {
        return Arrays.stream(unitRelations.query("bizunit,bizapp", new QFilter("form", "=", formId).toArray()))
                .map(r -> r.getString("bizunit") + "/" + r.getString("bizapp")).sorted().collect(Collectors.toList());
    }

    @Test
    void bindsAFormToOneAppPerUnitAndReadsItsMetadata() {
        service.saveAppUnit("test_bizperson", "UNIT1", "APP1");
        // Binding UNIT1 again with APP2 replaces its APP1 binding. UNIT2 keeps its own binding to
        // APP1, which leaves two rows.
        service.saveAppUnit("test_bizperson", "UNIT1", "APP2");
        service.saveAppUnit("test_bizperson", "UNIT2", "APP1");
        assertEquals(List.of("UNIT1/APP2", "UNIT2/APP1"), relations("test_bizperson"));

        assertTrue(service.isExists("test_bizperson"));
        assertTrue(service.isNotExists("test_nosuch"));
        assertEquals("test_bizperson", service.loadMeta("test_bizperson").getKey());
        // getMetadataBoMap is keyed by entity number, and each value carries the metadata id, here
        // TESTCHILD/+M for test_childentity.
        assertEquals("TESTCHILD/+M", service.getMetadataBoMap(Set.of("test_childentity", "test_nosuch"))
                .get("test_childentity").getId());
    }

    @Test
    void latestModifyTimeIsTheLatestAlongTheInheritPath() {
        Map<String, Date> before = service.getMetadataLastestModifyTime(Set.of("test_childentity", "test_otherchild", "test_nosuch"));
        // test_nosuch has no metadata, so it is left out of the result map.
        assertEquals(Set.of("test_childentity", "test_otherchild"), before.keySet());

        // Saving the base model after this moment must move test_childentity's time to this moment
        // or later. test_bizperson is expected to keep an older time.
        Date saved = new Date();
        assertEquals(true, service.save(MetadataUtils.getDesignerMetadata("test_basemodel")).get("success"));
        Map<String, Date> after = service.getMetadataLastestModifyTime(Set.of("test_childentity", "test_bizperson"));
        assertFalse(after.get("test_childentity").before(saved), after.toString());
        assertTrue(after.get("test_bizperson").before(saved), after.toString());
    }

    @Test
    void deletedMetadataLosesItsUnitBindingAndEntityObject() {
        // A minimal metadata map with an id and one BaseEntity item holding a key and a name. This
        // is enough for save to report success and to create the entity object checked below.
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("id", "TESTDEL/+M");
        meta.put("entitymeta", Map.of("Items", List.of(Map.of("_Type_", "BaseEntity", "Key", "test_delentity", "Name", "待删除"))));
        assertEquals(true, service.save(meta).get("success"));
        service.saveAppUnit("TESTDEL/+M", "UNIT1", "APP1");
        assertEquals("待删除", entityObjects.queryOneByNumber("test_delentity").getString("name"));

        // One call removes the metadata, its unit binding and its entity object.
        service.deleteMetadata("TESTDEL/+M", "APP1", "UNIT1");
        assertTrue(service.isNotExists("test_delentity"));
        assertTrue(relations("TESTDEL/+M").isEmpty());
        assertNull(entityObjects.queryOneByNumber("test_delentity"));
    }

    @Test
    void entityObjectsAreFoundByNumber() {
        DynamicObject person = entityObjects.queryOneByNumber("test_bizperson");
        assertNotNull(person);
        assertEquals("测试人员", person.getString("name"));
        // Unknown numbers are left out of the returned map rather than mapped to null.
        Map<String, DynamicObject> found = entityObjects.queryOneByNumberList(List.of("test_bizperson", "test_bizdept", "test_nosuch"));
        assertEquals(Set.of("test_bizperson", "test_bizdept"), found.keySet());
        assertEquals("测试部门", found.get("test_bizdept").getString("name"));
    }
}
