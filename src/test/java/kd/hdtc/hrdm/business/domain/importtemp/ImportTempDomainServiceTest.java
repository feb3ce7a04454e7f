/*
 * Tests the import-template domain service and two helpers that read entity metadata. Templates
 * come from SampleData, are edited through their treeentryentity rows and are written back with
 * saveOne before each read. The tests cover lookups by id, by mid table number and by application
 * scope. They also check the digest key built from the imported rows, the field, keep-original and
 * default-value maps, and business-key parsing. The last test checks the field tree and field
 * descriptions that QueryEntityParser builds for a plain entity, a date-range entity and the
 * template form itself.
 */
package kd.hdtc.hrdm.business.domain.importtemp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.importtemp.helper.ImportTempHelper;
import kd.hdtc.hrdm.business.domain.importtemp.helper.QueryEntityParser;
import kd.hdtc.hrdm.business.task.MidTableAutoGenerateTask;
import kd.hdtc.hrdm.business.testdata.SampleData;
import kd.hdtc.hrdm.common.bean.bo.QueryFieldBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class ImportTempDomainServiceTest {

    private final IImportTempDomainService service = ServiceFactory.getService(IImportTempDomainService.class);

    /**
     * orElseThrow makes a missing row fail the test with NoSuchElementException instead of
     * returning null.
     */
    private static DynamicObject row(DynamicObject template, String number) {
        return template.getDynamicObjectCollection("treeentryentity").stream()
                .filter(r -> number.equals(r.getString("entitynumber"))).findFirst().orElseThrow();
    }

    /**
     * The mid table numbers are sorted, so the assertions do not depend on the order in which the
     * service returns templates.
     */
    private static List<String> mids(DynamicObject[] templates) {
        return Arrays.stream(templates).map(t -> t.getString("intermediatetable")).sorted().collect(Collectors.toList());
    }

    @Test
    void findsTemplatesByIdAndMidTableNumberAndSavesThem() {
        // The one-argument form yields a template the service can already find by id, with no save
        // in this test.
        DynamicObject template = SampleData.personTemplate("hrdm_midlookup");
        long id = template.getLong("id");

        // queryOne is overloaded: a long argument looks up by id, a String argument looks up by
        // intermediatetable.
        assertEquals("hrdm_midlookup", service.queryOne("intermediatetable", id).getString("intermediatetable"));
        assertEquals(id, service.queryOne("id", "hrdm_midlookup").getLong("id"));
        // An unknown mid table number gives null rather than an exception.
        assertNull(service.queryOne("id", "hrdm_nosuch"));
        assertEquals(1, service.queryByIds("id", Collections.singleton(id)).size());
        assertEquals(List.of("hrdm_midlookup"), mids(service.getMidTableField(List.of(id))));
        DynamicObject full = service.getInitTemplateByMidNumber("hrdm_midlookup");
        // Loading by mid number brings the full tree entry, all eight rows of the sample template.
        assertEquals(8, full.getDynamicObjectCollection("treeentryentity").size());
        // With the hrdm_implitem form the lookup reads hrdm_importtemp; the second test shows the
        // tpl form reads hrdm_importtemptpl instead.
        assertEquals(id, service.getInitTemplateOrTplByMidNumber("hrdm_implitem", "hrdm_midlookup").getLong("id"));

        full.set("groupfield", "gender");
        // Saving the changed groupfield and querying it again checks that saveOne writes header
        // fields.
        service.saveOne(full);
        assertEquals("gender", service.queryOne("groupfield", id).getString("groupfield"));

        assertTrue(service.isExists(new QFilter("intermediatetable", "=", "hrdm_midlookup")));
        // The three calls differ only in the last two arguments. With 0L and "1" a match is
        // expected. With the template's own id and null, or with no id and "0", none is expected.
        assertTrue(service.isInDb("number", "TPL_hrdm_midlookup", 0L, "1"));
        assertFalse(service.isInDb("number", "TPL_hrdm_midlookup", id, null));
        assertFalse(service.isInDb("number", "TPL_hrdm_midlookup", null, "0"));
    }

    @Test
    void scopeListsHoldTheEnabledTemplatesOfTheFormsOwnEntity() {
        DynamicObject on = SampleData.personTemplate("hrdm_importtemp", "hrdm_midscopeon");
        // Both templates share the scope test_bizdept, and only off is disabled, so any result
        // holding hrdm_midscopeoff would show the enable filter is missing.
        on.set("entityobjscope", "test_bizdept");
        DynamicObject off = SampleData.personTemplate("hrdm_importtemp", "hrdm_midscopeoff");
        off.set("entityobjscope", "test_bizdept");
        off.set("enable", "0");
        new HRBaseServiceHelper("hrdm_importtemp").save(new DynamicObject[]{on, off});
        DynamicObject tpl = SampleData.personTemplate("hrdm_importtemptpl", "hrdm_midscopetpl");
        tpl.set("entityobjscope", "test_bizdept");
        new HRBaseServiceHelper("hrdm_importtemptpl").save(new DynamicObject[]{tpl});

        // The form number picks the table: hrdm_implitem reads the enabled hrdm_importtemp
        // templates and hrdm_implitemtpl reads hrdm_importtemptpl.
        assertEquals(List.of("hrdm_midscopeon"), mids(service.getDataByAppScopeNumber("hrdm_implitem", "test_bizdept")));
        assertEquals(List.of("hrdm_midscopetpl"), mids(service.getDataByAppScopeNumber("hrdm_implitemtpl", "test_bizdept")));
        DynamicObject[] listed = service.getTemplateListByAppScope("hrdm_implitem", "test_bizdept");
        assertEquals(List.of("hrdm_midscopeon"), mids(listed));
        // Templates listed by scope come with their full tree entries, unlike the header-only
        // reads above.
        assertEquals(8, listed[0].getDynamicObjectCollection("treeentryentity").size());
        assertEquals(List.of("hrdm_midscopetpl"), mids(service.getTemplateListByAppScope("hrdm_implitemtpl", "test_bizdept")));
        assertEquals(tpl.getLong("id"), service.getInitTemplateOrTplByMidNumber("hrdm_implitemtpl", "hrdm_midscopetpl").getLong("id"));
        // hrdm_midscopetpl exists only as a tpl, so looking it up through the plain form finds
        // nothing.
        assertNull(service.getInitTemplateOrTplByMidNumber("hrdm_implitem", "hrdm_midscopetpl"));
    }

    @Test
    void generateKeyIsTheDigestOfTheImportedRowsSortedByAlias() {
        DynamicObject template = SampleData.personTemplate("hrdm_midkey");
        // The remark row is added with the flag false, and the expected string has no remark
        // entry, so rows with that flag off are left out of the key.
        DynamicObject remark = SampleData.row(template.getDynamicObjectCollection("treeentryentity"),
                SampleData.headId(template), "remark", "备注", false);
        remark.set("entitydescription", "not imported");
        service.saveOne(template);

        // Six entries sorted by name, birthday first and salary last, joined with commas and
        // hashed with MD5; only number carries 1 in the second position and only dept has a value,
        // number, in the fourth.
        String expected = DigestUtils.md5Hex("{birthday|0|1||},{dept|0|1|number|},{gender|0|1||},{name|0|1||},"
                + "{number|1|1||},{salary|0|1||}");
        // The result maps each template's mid table number to its key.
        assertEquals(Map.of("hrdm_midkey", expected), service.getGenerateFieldTemplateKey(List.of(template.getLong("id"))));
    }

    @Test
    void fieldMapsComeFromTheImportedRowsOfTheEnabledTemplate() {
        String mid = "hrdm_midmaps";
        DynamicObject template = SampleData.personTemplate(mid);
        Map<String, Object> params = new HashMap<>();
        params.put("need_generate_template_id", String.valueOf(template.getLong("id")));
        // The task reads the template id from the need_generate_template_id parameter as a string
        // and is run here with a null context.
        new MidTableAutoGenerateTask().execute(null, params);

        // The template is reloaded by mid number before the edits below, so they apply to the
        // stored tree entries.
        template = service.getInitTemplateByMidNumber(mid);
        row(template, "name").set("iskeeporiginalvalue", true);
        row(template, "gender").set("defaultvalue", "2");
        // The remark row is given basedata, import-property and keep settings but is added with
        // the flag false. The maps below leave it out, which shows only flagged rows count.
        DynamicObject remark = SampleData.row(template.getDynamicObjectCollection("treeentryentity"),
                SampleData.headId(template), "remark", "备注", false);
        remark.set("isbasedata", true);
        remark.set("importprop", "name");
        remark.set("iskeeporiginalvalue", true);
        // initerrormsg is a large-text column of every mid table: a long default keeps 255 characters and the full text in _tag
        String longText = StringUtils.repeat("错", 300);
        SampleData.row(template.getDynamicObjectCollection("treeentryentity"), SampleData.headId(template),
                "initerrormsg", "错误信息", false).set("defaultvalue", longText);
        service.saveOne(template);

        // dept is the only row with an import property, so the import map holds just dept to
        // number.
        assertEquals(Map.of("dept", "number"), service.getImportFieldMap(mid));
        assertEquals(Map.of("name", true), service.getIsKeepOriginalValueMap(mid));
        assertEquals(Map.of("gender", "2", "initerrormsg", longText.substring(0, 255), "initerrormsg_tag", longText),
                service.getInitTempDefaultValueMap(mid));
        // Each map is empty, not null, for an unknown mid table.
        assertTrue(service.getImportFieldMap("hrdm_nosuch").isEmpty());
        assertTrue(service.getIsKeepOriginalValueMap("hrdm_nosuch").isEmpty());
        assertTrue(service.getInitTempDefaultValueMap("hrdm_nosuch").isEmpty());

        // Disabling this template and saving a new enabled one for the same mid table shows the
        // maps come only from the enabled template. gender then reads 1, and initerrormsg is gone
        // because the new template has no such row.
        template.set("enable", "0");
        service.saveOne(template);
        DynamicObject enabled = SampleData.personTemplate(mid);
        row(enabled, "gender").set("defaultvalue", "1");
        service.saveOne(enabled);
        assertEquals(Map.of("gender", "1"), service.getInitTempDefaultValueMap(mid));
    }

    @Test
    void businessKeysAreHeadFieldsOfTheEntityWithoutTheStartDateOfHistoryModels() {
        // Segments are split on "|" and trimmed. Empty segments and names that are not head fields
        // of the entity are dropped, so " bsed " and "nosuch" add nothing for test_bizperson.
        assertEquals(Set.of("number", "name"), ImportTempHelper.getBusinessKeySet("test_bizperson", "number| bsed ||nosuch|name"));
        assertEquals(Set.of("number", "bsed"), ImportTempHelper.getBusinessKeySet("haos_adminorgdetail", "number|bsed"));
        // test_hisdept has a bsed field, as the parser test shows, yet bsed is dropped here while
        // haos_adminorgdetail keeps it.
        assertEquals(Set.of("number"), ImportTempHelper.getBusinessKeySet("test_hisdept", "number|bsed"));
        assertTrue(ImportTempHelper.getBusinessKeySet("test_bizperson", "nosuch").isEmpty());
    }

    @Test
    void parserGivesTheFieldTreeOfTheHeadAndOfEachEntry() {
        QueryEntityParser person = new QueryEntityParser("test_bizperson");
        // The map is keyed by entity number, and each node id is the entity number, a dot, then
        // the field key.
        List<TreeNode> nodes = person.getEntityNumberAndFieldTreeNodeListMap().get("test_bizperson");
        assertEquals(List.of("number", "name", "gender", "birthday", "salary", "dept", "remark"),
                nodes.stream().map(n -> StringUtils.removeStart(n.getId(), "test_bizperson.")).collect(Collectors.toList()));
        assertTrue(nodes.stream().allMatch(n -> "test_bizperson".equals(n.getParentid())));
        // A must-input field's text ends with "*", matching isMustInput below.
        assertEquals("工号*", nodes.get(0).getText());
        Map<String, QueryFieldBo> fields = person.getQueryFieldBoMap();
        // The full name joins the entity caption and the field caption with a dot.
        assertEquals("测试人员.工号", fields.get("test_bizperson.number").getFullFieldName());
        assertTrue(fields.get("test_bizperson.number").isMustInput());
        assertEquals("1", fields.get("test_bizperson.gender").getComboItemList().get(0).getString("value"));
        assertEquals("BasedataProp", fields.get("test_bizperson.dept").getFieldType());
        assertEquals("test_bizdept", fields.get("test_bizperson.dept").getBaseEntityName());

        // the two dates of a date range are fields of their own
        List<String> rangeIds = new QueryEntityParser("test_hisdept").getEntityNumberAndFieldTreeNodeListMap()
                .get("test_hisdept").stream().map(TreeNode::getId).collect(Collectors.toList());
        assertTrue(rangeIds.containsAll(List.of("test_hisdept.bsed", "test_hisdept.bsled")), rangeIds.toString());

        QueryEntityParser template = new QueryEntityParser("hrdm_importtemp");
        TreeNode entry = template.getEntityNumberAndFieldTreeNodeListMap().get("hrdm_importtemp").stream()
                .filter(n -> "hrdm_importtemp.treeentryentity".equals(n.getId())).findFirst().orElseThrow();
        assertEquals("字段树", entry.getText());
        // An entry is one node whose children are its fields, each with the entry node's id as
        // parent id, and the full name then has three dotted parts.
        assertEquals(14, entry.getChildren().size());
        assertEquals("hrdm_importtemp.treeentryentity", entry.getChildren().get(0).getParentid());
        assertEquals("缓存表配置.字段树.字段标识", template.getQueryFieldBoMap()
                .get("hrdm_importtemp.treeentryentity.entitynumber").getFullFieldName());
    }
}
