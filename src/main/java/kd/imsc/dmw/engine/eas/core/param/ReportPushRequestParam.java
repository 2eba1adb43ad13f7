/*
 * Immutable pair for one push run; the record id is a primitive long, so it can never be null,
 * unlike the entry id list, which is kept by reference.
 */
package kd.imsc.dmw.engine.eas.core.param;

import java.util.List;

/**
 * The push record and the entries of it that one push run hands over.
 */
public class ReportPushRequestParam extends AbstractRequestParam {

    private final long pushRecordId;

    private final List<Long> pushRecordEntryIdList;

    public ReportPushRequestParam(long pushRecordId, List<Long> pushRecordEntryIdList) {
        this.pushRecordId = pushRecordId;
        this.pushRecordEntryIdList = pushRecordEntryIdList;
    }

    public long getPushRecordId() {
        return pushRecordId;
    }

    public List<Long> getPushRecordEntryIdList() {
        return pushRecordEntryIdList;
    }
}
