/*
 * Checks deployTemplate: a preset template and implementation-item pair is copied only when its
 * source-system version matches the page and its sub-area belongs to a chosen group, and the
 * copied item's mid table is generated in the background. The templates helper saves such a pair
 * for one version and sub-area. The test deploys once, checks the copies, the item's mid-table
 * link and the recorded async task, then adds a third pair for the same version and deploys again.
 * The second deploy adds only that new pair, and a single deploy record remains.
 */
package kd.hdtc.hrdm.business.domain.shr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.PendingWork;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.shr.mulversion.IImplItemDeployDomainService;
import kd.hdtc.hrdm.business.testdata.SampleData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class ImplItemDeployDomainServiceTest {

    private static DynamicObject save(String entity, String number) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject obj = helper.generateEmptyDynamicObject();
        obj.set("number", number);
        helper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Saves a preset template and a preset item template that share the version and sub-area, with
     * the item pointing at the template through initimporttemplat and flagged as system preset.
     */
    private static DynamicObject templates(String midTable, DynamicObject version, DynamicObject subArea) {
        DynamicObject template = SampleData.personTemplate("hrdm_importtemptpl", midTable);
        template.set("bizsubarea", subArea);
        template.set("sourcesysversion", Arrays.asList(version));
        new HRBaseServiceHelper("hrdm_importtemptpl").save(new DynamicObject[]{template});
        DynamicObject item = new HRBaseServiceHelper("hrdm_implitemtpl").generateEmptyDynamicObject();
        item.set("number", "ITEM_" + midTable);
        item.set("bizsubarea", subArea);
        item.set("initimporttemplat", template);
        item.set("sourcesysversion", Arrays.asList(version));
        item.set("issyspreset", true);
        new HRBaseServiceHelper("hrdm_implitemtpl").save(new DynamicObject[]{item});
        return template;
    }

    @Test
    void deployCopiesTheTemplatesOfTheVersionOnceAndGeneratesTheirMidTables() {
        DynamicObject version = save("hbss_sourcesysversion", "V1");
        DynamicObject group = save("hbss_hrbusinessfield", "G1");
        DynamicObject subArea = save("hrdm_bizsubarea", "S1");
        subArea.set("group", group);
        new HRBaseServiceHelper("hrdm_bizsubarea").save(new DynamicObject[]{subArea});
        DynamicObject first = templates("hrdm_middeploya", version, subArea);
        // This pair belongs to version V2, which the page does not select, so it must not be
        // copied.
        templates("hrdm_middeployb", save("hbss_sourcesysversion", "V2"), subArea);

        DynamicObject page = new HRBaseServiceHelper("hrdm_implitemdeploy").generateEmptyDynamicObject();
        page.set("sourcesysversion", version);
        page.set("group", Arrays.asList(group));
        IImplItemDeployDomainService service = ServiceFactory.getService(IImplItemDeployDomainService.class);
        service.deployTemplate(page);
        assertTrue(PendingWork.awaitIdle(60_000L));

        DynamicObject[] copied = new HRBaseServiceHelper("hrdm_importtemp").query("intermediatetable,treeentryentity", null);
        assertEquals(1, copied.length);
        // The copy keeps the preset template's id and all eight of its tree entries.
        assertEquals(first.getLong("id"), copied[0].getLong("id"));
        assertEquals(8, copied[0].getDynamicObjectCollection("treeentryentity").size());
        DynamicObject item = new HRBaseServiceHelper("hrdm_implitem").queryOne("middletableconf,issyspreset", null);
        assertEquals("hrdm_middeploya", item.getString("middletableconf.id"));
        // The mid-table generation for the copied item is recorded as an async task, which must
        // end with status 20.
        assertEquals("20", new HRBaseServiceHelper("hrdm_asynchtask").queryOne("status",
                new QFilter("objnumber", "=", "hrdm_middeploya").toArray()).getString("status"));
        assertTrue(service.existImplItemDeploy());

        templates("hrdm_middeployc", version, subArea);
        service.deployTemplate(page);
        assertTrue(PendingWork.awaitIdle(60_000L));
        // After the second deploy there are two templates and two items, not three, since the V2
        // pair is still skipped; the deploy entity still holds one record.
        assertEquals(2, new HRBaseServiceHelper("hrdm_importtemp").query("id", null).length);
        assertEquals(2, new HRBaseServiceHelper("hrdm_implitem").query("id", null).length);
        assertEquals(1, new HRBaseServiceHelper("hrdm_implitemdeploy").query("id", null).length);
    }
}
