/*
 * Runs a data step before the upgrade SQL of the general value mappings and writes the count to
 * the upgrade log. The step fills forgmark from the number of the mapping's single org. The
 * after-SQL hook has nothing to do and only reports success.
 */
package kd.imsc.dmw.mservice;

import java.util.Collections;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * Upgrade service of the general value mappings (dmw_universal_convert). Before the upgrade SQL, a
 * mapping without an orgmark whose org holds exactly one org gets that org's number as its orgmark,
 * as the edit form sets it; the step after the SQL only reports success.
 */
public class CommonMappingtUpgradeServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The subquery joins the mapping's org rows to the org table; the HAVING clause keeps only
        // mappings with exactly one org row, so the subquery yields a single number.
        String sql = "UPDATE t_dmw_universal_convert SET forgmark = (SELECT o.fnumber FROM t_dmw_universal_convert_org m"
            + " INNER JOIN t_dmw_eas_org o ON o.fid = m.fbasedataid WHERE m.fid = t_dmw_universal_convert.fid)"
            + " WHERE (forgmark IS NULL OR forgmark = ?)"
            + " AND fid IN (SELECT fid FROM t_dmw_universal_convert_org GROUP BY fid HAVING COUNT(*) = ?)";
        // There is one parameter set, an empty string for forgmark and 1 for the org count, so the
        // first element of the result holds the number of rows updated.
        int count = DB.executeBatch(DBRoute.of("imsc"), sql, Collections.singletonList(new Object[]{"", 1}))[0];
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(String.format(ResManager.loadKDString("通用映射配置补全组织标识%s条。",
            "CommonMappingtUpgradeServiceImpl_0", "imsc-dmw-platform", new Object[0]), count));
        return result;
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return result;
    }
}
