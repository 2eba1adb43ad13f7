/*
 * Runs every migration scheme config in parallel, one task per config, then blocks until all have
 * finished and returns their combined string results. For each config, the factory builds callers
 * for that single config, and they are wrapped in a SchemeAndFlowCaller together with the calling
 * thread's trace id, then submitted to the shared pool. deal then polls the futures with a growing
 * sleep, adding newly finished tasks to the progress counter. Once all are done, it gathers the
 * results in submission order.
 */
package kd.imsc.dmw.engine.eas.action.impl.migrate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller.AbstractIscScheme;
import kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller.IscSchemeCallerFactory;
import kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller.SchemeAndFlowCaller;
import kd.imsc.dmw.engine.eas.core.config.MigrateIscSchemeConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.progress.ActionProgress;
import kd.imsc.dmw.errorcode.DmwBizException;

public class IscSchemeGroupDeal {

    private static final Log logger = LogFactory.getLog(IscSchemeGroupDeal.class);

    /**
     * A static pool shared by every instance, so concurrent deal calls compete for the same
     * workers.
     */
    private static final ThreadPool CACHED_THREAD_POOL = ThreadPools.newCachedThreadPool("MigrateIscSchemeExcutePool", 8, 16);

    private final MigrateContext context;

    private final List<MigrateIscSchemeConfig> iscSchemeConfigs;

    private ActionProgress progress;

    public IscSchemeGroupDeal(MigrateContext context, List<MigrateIscSchemeConfig> iscSchemeConfigs, ActionProgress progress) {
        this.context = context;
        this.iscSchemeConfigs = iscSchemeConfigs;
        this.progress = progress;
    }

    public List<String> deal() {
        logger.info("开始执行迁移AbstractMigrateAction" + this.context.getProjectId());
        // Sized by config count, though each task may return any number of strings.
        List<String> results = new ArrayList<>(this.iscSchemeConfigs.size());
        // The trace id is read here on the calling thread and handed to every caller, because pool
        // threads do not run in this request's context.
        String traceId = RequestContext.get().getTraceId();

        List<Future<List<String>>> futures = new ArrayList<>(16);
        for (MigrateIscSchemeConfig config : this.iscSchemeConfigs) {
            // A singleton list is passed so each config gets its own task and its own progress
            // step.
            List<AbstractIscScheme> schemeCaller = IscSchemeCallerFactory.getSchemeCaller(Collections.singletonList(config), this.context);
            SchemeAndFlowCaller schemeAndFlowCaller = new SchemeAndFlowCaller(traceId, schemeCaller);
            Future<List<String>> future = CACHED_THREAD_POOL.submit(schemeAndFlowCaller);
            futures.add(future);
        }

        int complete = 0;
        //初始休眠时间为500毫秒
        int sleepSecond = 500;
        while (complete != futures.size()) {
            // Counts all finished futures, whether they failed or not. Only the increase since the
            // last poll is added to progress. For example, with 3 previously counted and 5 now
            // done, progress rises by 2.
            int endCount = Math.toIntExact(futures.stream().filter(Future::isDone).count());
            if (endCount > complete) {
                this.progress.updateComplete(this.progress.getComplete() + endCount - complete);
                complete = endCount;
            }
            try {
                Thread.sleep(sleepSecond);
            } catch (InterruptedException e) {
                logger.error("任务终止InterruptedException", e);
                String message = ResManager.loadKDString( "任务终止InterruptedException，请稍后重试 %1$s。", "IscSchemeGroupDeal_1", "imsc-dmw-platform", new Object[0]);
                throw new DmwBizException(String.format(message,e.getMessage()));
            }
            //最多休眠5秒
            sleepSecond = getDynamicSleepSecond(sleepSecond, 5000);
        }

        // Every future is already done here, so get does not block. The first failed task's
        // exception is wrapped and thrown, and results from the remaining futures are not
        // collected.
        futures.forEach(f -> {
            try {
                results.addAll(f.get());
            } catch (InterruptedException | ExecutionException e1) {
                logger.error(e1);
                throw new DmwBizException(ResManager.loadKDString("执行集成方案组时发生异常。", "IscSchemeGroupDeal_0", "imsc-dmw-platform", new Object[0]), e1);
            }

        });

        logger.info("执行迁移AbstractMigrateAction结束");
        return results;
    }

    /**
     * Returns 130% of beginSecond, using integer division, until beginSecond reaches maxSecond,
     * after which maxSecond is returned.
     */
    public int getDynamicSleepSecond(int beginSecond, int maxSecond) {
        if (beginSecond >= maxSecond) {
            return maxSecond;
        } else {
            return beginSecond * 13 / 10;
        }
    }
}
