/*
 * Runs a list of integration schemes one after another as a Callable and returns their status
 * strings in the same order. After the first scheme returns anything other than "C", each later
 * scheme is not executed but marked "A". After each scheme it reads back that scheme's project
 * entry and logs its migration status.
 */
package kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 依次执行集成方案，前一个未成功时后续方案不再执行
 *
 */
public class SchemeAndFlowCaller implements Callable<List<String>> {
    private static final Log logger = LogFactory.getLog(SchemeAndFlowCaller.class);

    private String tranceid;
    private List<AbstractIscScheme> schemeCaller;

    /**
     * tranceid is the caller's trace ID and is used only in log lines; the other constructor
     * leaves it null.
     */
    public SchemeAndFlowCaller(String tranceid, List<AbstractIscScheme> schemeCaller) {
        this.tranceid = tranceid;
        this.schemeCaller = schemeCaller;
    }

    public SchemeAndFlowCaller(List<AbstractIscScheme> schemeCaller) {
        this.schemeCaller = schemeCaller;
    }

    @Override
    public List<String> call() throws Exception {
        // The trace ID of the thread running call(), logged next to tranceid so the two threads
        // can be matched.
        String traceId = RequestContext.get().getTraceId();
        logger.info("开始集成资源异步方案:主线程:" + this.tranceid + "，子线程" + traceId);
        List<String> list = new ArrayList<>(8);
        boolean isDoSuccess = true;
        for (AbstractIscScheme schemeCaller : this.schemeCaller) {
            if (isDoSuccess) {
                String result = schemeCaller.doExcute();
                list.add(result);
                //如果1次状态不成功，那么都不成功
                if (!"C".equals(result)) {
                    isDoSuccess = false;
                }
            } else {
                // Skipped schemes are still given a status so their entries do not keep an earlier
                // state.
                schemeCaller.updateExcutionStatus("A", "");
                list.add("A");
            }
            // The lookup is only for logging and does not change the returned list; if no entry is
            // found, nothing is logged.
            DynamicObject entryObj = QueryServiceHelper.queryOne(schemeCaller.context.getProjectFormId(),
                    "treeentryentity.id,treeentryentity.migrateobjectname,treeentryentity.migratestatus",
                    new QFilter("treeentryentity.id", "=", schemeCaller.config.getEntryId()).toArray());

            if (entryObj != null) {
                logger.info("集成方案迁移后迁移状态:" + entryObj.getString("treeentryentity.migratestatus") + "，分录：" + entryObj.getString("treeentryentity.id") + entryObj.getString("treeentryentity.migrateobjectname"));
            }
        }
        logger.info("结束集成资源异步方案:主线程:" + this.tranceid + "，子线程" + traceId);
        // The list holds one status for each scheme.
        return list;
    }


}
