package kd.bos.service.upgrade;

/**
 * Stand-in for the platform's upgrade hook: called after the upgrade SQL of a version has run.
 */
public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);

    /** Called before the upgrade SQL of a version runs; nothing to do unless overridden. */
    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return result;
    }
}
