/*
 * Holds the three keys used to pass a data check scheme ID and input parameters when calling
 * external interfaces.
 */
package kd.imsc.dmw.consts;

public class DmwDatacheckSchemeConst {

    public static final String DO_CHECK_SCHEME_ID = "imsc_do_check_scheme_id";
    /**
     * 调用数智猫接口时，输入参数入口
     */
    public static final String IMSC_INPUT_PARAM = "imscInputParam";

    /**
     * 调用数智猫调度接口，传入参数key
     */
    public static final String IMSC_DATACHECK_SCHEME_ID = "imscDataCheckSchemeId";

}
