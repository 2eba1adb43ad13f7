package kd.imsc.dmw.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.utils.StringUtil;

/**
 * Upgrades the general value mappings (dmw_universal_convert) saved before their org mark existed:
 * a mapping with exactly one EAS org gets that org's number as its orgmark, as the edit page sets
 * it.
 */
public class CommonMappingtUpgradeServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        QFilter noMark = QFilter.isNull("orgmark").or("orgmark", "=", "");
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject mapping : BusinessDataServiceHelper.load("dmw_universal_convert", "id,org,orgmark",
                noMark.toArray())) {
            DynamicObjectCollection orgs = mapping.getDynamicObjectCollection("org");
            DynamicObject org = orgs.size() == 1 ? orgs.get(0).getDynamicObject("fbasedataid") : null;
            if (org != null && StringUtil.isNotEmpty(org.getString("number"))) {
                mapping.set("orgmark", org.getString("number"));
                changed.add(mapping);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(String.valueOf(changed.size()));
        return result;
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return result;
    }
}
