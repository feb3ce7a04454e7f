/*
 * Saves bare reference records through HRBaseServiceHelper and checks that the external entity
 * services find them by number. It checks an administrative division read back with its linked
 * country, and metadata schemas looked up by full name when only some of the requested names
 * exist.
 */
package kd.hdtc.hrdm.business.application.external;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdm.business.application.external.entity.IAdminDivisionEntityService;
import kd.hdtc.hrdm.business.application.external.entity.IIscSchemaEntityService;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class ExternalEntityServiceTest {

    /**
     * Creates one record of the given entity, sets a single field, saves it and returns the saved
     * object so callers can link it or update it.
     */
    private static DynamicObject save(String entity, String field, String value) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject obj = helper.generateEmptyDynamicObject();
        obj.set(field, value);
        helper.save(new DynamicObject[]{obj});
        return obj;
    }

    @Test
    void adminDivisionIsFoundByNumberWithItsCountry() {
        DynamicObject country = save("bd_country", "number", "CN");
        DynamicObject division = save("bd_admindivision", "number", "110000");
        // The division is first saved bare by the helper, then linked to the country and saved
        // again, so the query can read the country's number through the reference.
        division.set("country", country);
        new HRBaseServiceHelper("bd_admindivision").save(new DynamicObject[]{division});

        DynamicObject found = ServiceFactory.getService(IAdminDivisionEntityService.class).queryAdminDivisionByNumber("110000");
        assertEquals("CN", found.getDynamicObject("country").getString("number"));
    }

    @Test
    void schemasAreFoundByFullName() {
        save("isc_metadata_schema", "full_name", "schema.a");
        save("isc_metadata_schema", "full_name", "schema.b");
        save("isc_metadata_schema", "full_name", "schema.c");

        DynamicObject[] found = ServiceFactory.getService(IIscSchemaEntityService.class)
                .querySchemaByNumbers(ImmutableSet.of("schema.a", "schema.c", "schema.x"));
        // schema.x was never saved, so two of the three requested names match.
        assertEquals(2, found.length);
    }
}
