package kd.imsc.dmw.helper.lock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Locks business data against a second run while one works on it. A lock is a stored row
 * (dmw_bizlock: form id and data id), so it outlives the process that took it and can be released
 * from another; closing the locker releases what it locked.
 */
public class BizLocker implements AutoCloseable {

    private static final String LOCK_ENTITY = "dmw_bizlock";

    private final List<Long> lockedIds = new ArrayList<>(8);

    private String lockedFormId;

    private BizLocker() {
    }

    public static BizLocker create() {
        return new BizLocker();
    }

    /**
     * Locks the data of the form with these ids; throws, locking nothing, when any is locked
     * already.
     */
    public BizLocker doLock(List<Long> ids, String formId) {
        if (ids.isEmpty()) {
            return this;
        }
        synchronized (BizLocker.class) {
            if (QueryServiceHelper.exists(LOCK_ENTITY, getFilter(ids, formId).toArray())) {
                throw new KDBizException(ResManager.loadKDString("数据正在处理中，请稍后再试。", "BizLocker_0",
                        "imsc-dmw-platform"));
            }
            DynamicObject[] locks = new DynamicObject[ids.size()];
            for (int i = 0; i < locks.length; i++) {
                locks[i] = BusinessDataServiceHelper.newDynamicObject(LOCK_ENTITY);
                locks[i].set("formid", formId);
                locks[i].set("dataid", ids.get(i));
            }
            SaveServiceHelper.save(locks);
            // The monitor guards this process only: another one may have saved locks of the same
            // data between the check and the save. Whoever then sees more locks than its own takes
            // its own back, so at most one goes on.
            if (QueryServiceHelper.query(LOCK_ENTITY, "id", getFilter(ids, formId).toArray()).size() > locks.length) {
                DeleteServiceHelper.delete(locks[0].getDynamicObjectType(),
                        Arrays.stream(locks).map(DynamicObject::getPkValue).toArray());
                throw new KDBizException(ResManager.loadKDString("数据正在处理中，请稍后再试。", "BizLocker_0",
                        "imsc-dmw-platform"));
            }
        }
        lockedIds.addAll(ids);
        lockedFormId = formId;
        return this;
    }

    /**
     * Releases the locks of the form's data with these ids, whoever took them.
     */
    public void doRelease(List<Long> ids, String formId) {
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(LOCK_ENTITY, getFilter(ids, formId).toArray());
        }
    }

    @Override
    public void close() {
        doRelease(lockedIds, lockedFormId);
        lockedIds.clear();
    }

    private static QFilter getFilter(List<Long> ids, String formId) {
        return new QFilter("formid", "=", formId).and("dataid", "in", ids);
    }
}
