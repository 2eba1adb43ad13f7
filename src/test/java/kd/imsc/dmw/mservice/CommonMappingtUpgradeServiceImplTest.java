/*
 * Tests the upgrade call that fills orgmark on general mapping records, invoked through
 * DispatchServiceHelper as the upgrade would run it. Mappings are saved without orgmark, then read
 * back from the store after the call. The test expects a mapping holding one org to be marked with
 * that org's number and a mapping holding two to be left blank.
 */
package kd.imsc.dmw.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CommonMappingtUpgradeServiceImplTest {

    /** A saved general mapping without orgmark, holding a new org per number. */
    private static DynamicObject mapping(String... orgNumbers) {
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("dmw_universal_convert");
        // The nanoTime number keeps each saved mapping new.
        mapping.set("number", "M" + System.nanoTime());
        for (String number : orgNumbers) {
            DynamicObject org = BusinessDataServiceHelper.newDynamicObject("dmw_eas_org");
            org.set("number", number);
            // Each org is saved before the mapping points at it through the org collection.
            SaveServiceHelper.save(new DynamicObject[]{org});
            mapping.getDynamicObjectCollection("org").addNew().set("fbasedataid", org);
        }
        SaveServiceHelper.save(new DynamicObject[]{mapping});
        return mapping;
    }

    private static String orgmark(DynamicObject mapping) {
        // Reloads from the store, because the upgrade writes orgmark there and the object in hand
        // keeps its old value.
        return BusinessDataServiceHelper.loadSingle(mapping.getPkValue(), "dmw_universal_convert").getString("orgmark");
    }

    @Test
    void upgradeMarksOneOrgMappingsWithTheirOrg() {
        DynamicObject one = mapping("U1");
        DynamicObject two = mapping("U2", "U3");

        // The arguments after the method name are passed on as the upgrade call's parameters.
        UpgradeResult result = (UpgradeResult) DispatchServiceHelper.invokeBizService("imsc", "dmw",
                "CommonMappingtUpgradeService", "beforeExecuteSqlWithResult", "1.0", "1", "imsc", "dmw_upgrade.sql");

        assertTrue(result.isSuccess());
        // The log must report a positive count; the exact count is not fixed, as mappings saved
        // elsewhere may be filled too.
        assertTrue(result.getLog().matches("通用映射配置补全组织标识[1-9]\\d*条。"), result.getLog());
        assertEquals("U1", orgmark(one));
        // A mapping with two orgs gets no mark.
        assertEquals("", orgmark(two));
    }
}
