/*
 * Tests the implementation-item domain service against saved data. The item helper writes each
 * item to hrdm_implitem before returning, so the service's later queries can find it. The first
 * test reads an item back three ways: by id, as a map of items with their front items, and by a
 * filter that loads one property. The second test checks the operation choices offered for an
 * entity's combo field.
 */
package kd.hdtc.hrdm.business.domain.implitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.testdata.SampleData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class ImplItemDomainServiceTest {

    /**
     * Looked up by interface from ServiceFactory, so the test runs against whatever implementation
     * the factory returns.
     */
    private final IImplItemDomainService service = ServiceFactory.getService(IImplItemDomainService.class);

    /**
     * Copies the template's intermediatetable string into middletableconf, which is why the test
     * later expects middletableconf.id to equal the mid table number. The front varargs become the
     * mulfrontimpl collection, so calling without front items gives an empty collection.
     */
    private static DynamicObject item(String number, DynamicObject template, DynamicObject... front) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrdm_implitem");
        DynamicObject item = helper.generateEmptyDynamicObject();
        item.set("number", number);
        item.set("entityobjscope", SampleData.BIZ_ENTITY);
        item.set("initimporttemplat", template);
        item.set("middletableconf", template.getString("intermediatetable"));
        item.set("writeinoperate", "save");
        item.set("mulfrontimpl", List.of(front));
        // The item must be saved here: without a saved id, getImplItemByIds and the filters in the
        // test would find nothing.
        helper.save(new DynamicObject[]{item});
        return item;
    }

    @Test
    void findsMigrationObjectsWithTheirFrontObjects() {
        DynamicObject template = SampleData.personTemplate(SampleData.MID_TABLE);
        DynamicObject front = item("ITEM_FRONT", template);
        DynamicObject item = item("ITEM_MAIN", template, front);

        DynamicObject found = service.getImplItemByIds(List.of(item.getLong("id")))[0];
        assertEquals("ITEM_MAIN", found.getString("number"));
        assertEquals(SampleData.MID_TABLE, found.getString("initimporttemplat.intermediatetable"));
        assertEquals(SampleData.MID_TABLE, found.getString("middletableconf.id"));
        // Each row of the multi-basedata collection holds the referenced item's id in
        // fbasedataid_id.
        assertEquals(front.getLong("id"), found.getDynamicObjectCollection("mulfrontimpl").get(0).getLong("fbasedataid_id"));

        // The pattern ITEM_% matches both items, and the returned map is keyed by item id.
        Map<Object, DynamicObject> fronts = service.getAllFrontImplItem(new QFilter("number", "like", "ITEM_%").toArray());
        assertEquals(0, fronts.get(front.getLong("id")).getDynamicObjectCollection("mulfrontimpl").size());
        assertEquals(1, fronts.get(item.getLong("id")).getDynamicObjectCollection("mulfrontimpl").size());
        assertEquals("save", service.getImplitemByQfilter("writeinoperate",
                new QFilter("number", "=", "ITEM_FRONT").toArray())[0].getString("writeinoperate"));
    }

    @Test
    void operationChoicesAreTheEntitysDataOperationsWithoutTheAndNewOnes() {
        // Each combo item becomes a "caption=value" string, so one list comparison checks both
        // caption and value.
        List<String> captions = service.initComboFieldVal(SampleData.BIZ_ENTITY).stream()
                .map(c -> c.getCaption().getLocaleValue() + "=" + c.getValue()).collect(Collectors.toList());
        assertEquals(List.of("保存(save)=save"), captions);
        // An empty entity number gives an empty list, not an exception, and so does test_bizdept.
        assertTrue(service.initComboFieldVal("").isEmpty());
        assertTrue(service.initComboFieldVal("test_bizdept").isEmpty());
    }
}
