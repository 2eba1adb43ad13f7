/*
 * Stands in for a scheme run on a manual entry: doExcute records a status and a message through
 * the base class's updateExcutionStatus and returns that status to the caller. No scheme is
 * started and nothing waits.
 */
package kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.core.config.MigrateIscSchemeConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;

/**
 * A manual entry (execute type "2") has no scheme to start: the run hands it to the user by
 * leaving it in status "B" with a log, so the guide asks for the manual page and, once the user
 * marks it complete, carries on with the entries after it.
 */
public class IscManualScheme extends AbstractIscScheme {

    /**
     * Protected: the caller factory in this package builds it.
     */
    protected IscManualScheme(String executeType, String schemeType, MigrateIscSchemeConfig config, MigrateContext context) {
        super(executeType, schemeType, config, context);
    }

    @Override
    String doExcute() {
        // A terminated run is recorded as "D" with the terminated message, and the user is not
        // asked for manual work.
        if (checkTerminate()) {
            updateExcutionStatus("D", ResManager.loadKDString("已终止", "IscFlowCaller_0", "imsc-dmw-platform", new Object[0]));
            return "D";
        }
        // wait2End returns at once here, so the entry is always left in "B".
        Tuple<String, String> result = wait2End();
        updateExcutionStatus(result.item1, result.item2);
        return result.item1;
    }

    @Override
    public Tuple<String, String> wait2End() {
        // The message fills the migration object's name into the localized template.
        return new Tuple<>("B", String.format(ResManager.loadKDString("请人工处理迁移对象：%s。", "IscManualScheme_0",
                "imsc-dmw-platform", new Object[0]), this.config.getMigObjName()));
    }

    @Override
    public boolean checkTerminate() {
        // Reads the termination flag of the shared context, so a stop request made elsewhere in
        // the run is seen here.
        return context.isTerminate();
    }
}
