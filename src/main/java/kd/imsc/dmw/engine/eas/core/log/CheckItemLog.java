/*
 * A plain bean with getters and setters for every field, so it can be filled by a plug-in or
 * parsed from a service's JSON answer. Only isSuccess holds logic.
 */
package kd.imsc.dmw.engine.eas.core.log;

import java.util.List;
import java.util.Map;

/**
 * The result of one check item: status "A" passed, "B" not passed; the message, the rows to fix
 * on the source side (fixSrcSysDataList) and on this side (fixXhSysDataList), and the values the
 * repair needs (paramMap). Saved as JSON on the project's check entry.
 */
public class CheckItemLog {

    /**
     * A service answer without a status is set to "A" before this log is used.
     */
    private String status;

    /**
     * The source table the failed rows were read from.
     */
    private String srcSysTableName;

    /**
     * Keys map to lists of the failing row ids on the source side.
     */
    private Map<String, List<Object>> errorSrcSysIdMap;

    /**
     * Keys map to lists of failing ids, kept apart from the source-side map.
     */
    private Map<String, List<Object>> errorXhIdMap;

    /**
     * For a failing item this text becomes the check detail, shown cut to 255 characters and kept
     * whole in the tag column.
     */
    private String validateInfo;

    private List<Map<String, Object>> fixSrcSysDataList;

    private List<Map<String, Object>> fixXhSysDataList;

    private Map<String, Object> paramMap;

    /**
     * 检查是否通过
     *
     * @return 状态为A时为true
     */
    public boolean isSuccess() {
        // A null status or any value other than "A" counts as not passed.
        return "A".equals(status);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSrcSysTableName() {
        return srcSysTableName;
    }

    public void setSrcSysTableName(String srcSysTableName) {
        this.srcSysTableName = srcSysTableName;
    }

    public Map<String, List<Object>> getErrorSrcSysIdMap() {
        return errorSrcSysIdMap;
    }

    public void setErrorSrcSysIdMap(Map<String, List<Object>> errorSrcSysIdMap) {
        this.errorSrcSysIdMap = errorSrcSysIdMap;
    }

    public Map<String, List<Object>> getErrorXhIdMap() {
        return errorXhIdMap;
    }

    public void setErrorXhIdMap(Map<String, List<Object>> errorXhIdMap) {
        this.errorXhIdMap = errorXhIdMap;
    }

    public String getValidateInfo() {
        return validateInfo;
    }

    public void setValidateInfo(String validateInfo) {
        this.validateInfo = validateInfo;
    }

    public List<Map<String, Object>> getFixSrcSysDataList() {
        return fixSrcSysDataList;
    }

    public void setFixSrcSysDataList(List<Map<String, Object>> fixSrcSysDataList) {
        this.fixSrcSysDataList = fixSrcSysDataList;
    }

    public List<Map<String, Object>> getFixXhSysDataList() {
        return fixXhSysDataList;
    }

    public void setFixXhSysDataList(List<Map<String, Object>> fixXhSysDataList) {
        this.fixXhSysDataList = fixXhSysDataList;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }
}
