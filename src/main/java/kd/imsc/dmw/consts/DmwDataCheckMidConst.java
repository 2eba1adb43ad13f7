package kd.imsc.dmw.consts;

/**
 * @desc EAS&星瀚凭证检查值常量
 */
public class DmwDataCheckMidConst {

    /**
     * 公司
     **/
    public static final String ORG = "org";

    /**
     * 期间
     **/
    public static final String PERIOD = "period";

    /**
     * 核算体系
     **/
    public static final String VERSION = "version";

    /**
     * EAS明细key
     **/
    public static final String EAS_KEY = "key";

    /**
     * 星瀚明细key
     **/
    public static final String XH_KEY = "xhkey";

    /**
     * 检测结果标签
     **/
    public static final String CHANGE_RESULT_TAG = "changeresult_tag";

    /**
     * eas数据源
     */
    public static final String EAS_DATA_TAG = "easdata_tag";
}
