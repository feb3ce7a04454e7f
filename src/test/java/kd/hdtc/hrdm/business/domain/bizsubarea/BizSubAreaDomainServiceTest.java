/*
 * Saves business fields and sub-areas with different enable flags, then checks three things: which
 * sub-areas the domain service returns, the left tree built from them, and the duplicate check
 * isInDb. Only enabled sub-areas under enabled fields are returned, so S3 and S4 drop out and F2
 * gets no tree node.
 */
package kd.hdtc.hrdm.business.domain.bizsubarea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class BizSubAreaDomainServiceTest {

    private final IBizSubAreaDomainService service = ServiceFactory.getService(IBizSubAreaDomainService.class);

    /**
     * Saves one record with a number, a derived name such as "name of S1", an enable flag, and an
     * optional group given either as an object or as an id.
     */
    private static DynamicObject save(String entity, String number, String enable, Object group) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject obj = helper.generateEmptyDynamicObject();
        obj.set("number", number);
        obj.set("name", "name of " + number);
        obj.set("enable", enable);
        if (group != null) {
            obj.set("group", group);
        }
        helper.save(new DynamicObject[]{obj});
        return obj;
    }

    @Test
    void enabledSubAreasOfEnabledFieldsFormTheLeftTree() {
        DynamicObject field = save("hbss_hrbusinessfield", "F1", "1", null);
        DynamicObject offField = save("hbss_hrbusinessfield", "F2", "0", null);
        DynamicObject b = save("hrdm_bizsubarea", "S2", "1", field);
        // S2 is saved before S1, and S1's group is set by id instead of by object. Both still come
        // back, in number order.
        DynamicObject a = save("hrdm_bizsubarea", "S1", "1", field.getLong("id"));
        save("hrdm_bizsubarea", "S3", "0", field);
        save("hrdm_bizsubarea", "S4", "1", offField);

        List<String> numbers = Arrays.stream(service.getSubBizAreaCol()).map(d -> d.getString("number")).collect(Collectors.toList());
        assertEquals(Arrays.asList("S1", "S2"), numbers);
        assertEquals(1, service.getSubBizAreaCol(Collections.singleton(b.getLong("id"))).length);

        TreeNode root = ServiceFactory.getService(ICommLeftTreeDomainService.class).loadAllTreeNodes();
        // Node ids grow from the root id: "#1" plus the field id is appended, then "#2" plus the
        // sub-area id. With field id 7 and sub-area id 9, the sub-area node is "01010#17#29".
        assertEquals("01010", root.getId());
        TreeNode fieldNode = root.getChildren().get(0);
        assertEquals(1, root.getChildren().size());
        assertEquals("01010#1" + field.getLong("id"), fieldNode.getId());
        assertEquals("01010#1" + field.getLong("id") + "#2" + a.getLong("id"), fieldNode.getChildren().get(0).getId());
        assertEquals("name of S1", fieldNode.getChildren().get(0).getText());
        assertEquals(2, fieldNode.getChildren().size());
    }

    @Test
    void duplicateCheckIgnoresDisabledRowsAndTheRowItself() {
        DynamicObject field = save("hbss_hrbusinessfield", "F9", "1", null);
        DynamicObject area = save("hrdm_bizsubarea", "DUP", "1", field);
        save("hrdm_bizsubarea", "OFF", "0", field);

        // An exclusion id of 0 excludes no row, and passing the row's own id hides it from its own
        // check. The disabled row OFF is not reported, even with a null id.
        assertTrue(service.isInDb("number", "DUP", 0L));
        assertFalse(service.isInDb("number", "DUP", area.getLong("id")));
        assertFalse(service.isInDb("number", "OFF", null));
    }
}
