/*
 * Gathers the field, table and status keys of check result records: the check status with its
 * success and failure codes, progress, the failure reason, and entry fields that compare
 * xh-prefixed and eas-prefixed voucher values.
 */
package kd.imsc.dmw.consts;

public class DmwCheckResultConst {

    /**
     * 源单检测状态
     */
    public static final String CHECK_STATUS = "checkstatus";

    /**
     * 源单检测状态 成功
     */
    public static final String CHECK_STATUS_SUCCESS = "C";

    /**
     * 源单检测状态 失败
     */
    public static final String CHECK_STATUS_FAIL = "D";

    /**
     * 检测进度
     */
    public static final String CHECK_PROGRESS = "checkprogress";
    /**
     * Physical table name, used where SQL addresses the table directly rather than through an
     * entity key.
     */
    public static final String T_DMW_CHECKRESULT = "t_dmw_checkresult";
    public static final String CHECK_RESULT_ID = "checkResultId";
    /**
     * 检测失败原因
     */
    public static final String CHECK_FAIL_DESC = "checkfaildesc";
    /**
     * The _TAG key is a separate companion field to CHECK_FAIL_DESC, with its own name.
     */
    public static final String CHECK_FAIL_DESC_TAG = "checkfaildesc_tag";
    public static final String ENTRY_ENTITY = "entryentity";
    public static final String SEQ = "seq";

    /**
     * XH_KEY has the same value as DmwDataCheckMidConst.XH_KEY, but EAS_KEY here is "easkey" while
     * DmwDataCheckMidConst.EAS_KEY is "key". Importing the wrong class silently changes which
     * field is read.
     */
    public static final String XH_KEY = "xhkey";
    public static final String EAS_KEY = "easkey";

    public static final String XH_VOUCHER_NUM = "xhvouchernum";
    public static final String XH_BOOK_TYPE = "xhbooktype";
    public static final String XH_VOUCHER_TYPE = "xhvouchertype";
    public static final String XH_BOOKED_DATE = "xhbookeddate";
    public static final String XH_ORG = "xhorg";

    public static final String EAS_BOOK_TYPE = "easbooktype";

    public static final String LINE_DIFF = "linediff";

    public static final String EAS_VOUCHER_NUM = "easvouchernum";
    public static final String EAS_VOUCHER_TYPE = "easvouchertype";
    public static final String EAS_BOOKED_DATE = "easbookeddate";
    public static final String EAS_ID = "easid";
    public static final String EAS_ORG = "easorg";


    public static final String EAS_SEQ = "easseq";
    public static final String IS_MERGE = "ismerge";
    public static final String MERGE_SEQ = "mergeseq";
    public static final String EAS_SEQ_CHANGE = "easseqchange";
    public static final String EAS_ACCOUNT = "easaccount";
    public static final String EAS_ACCOUNT_CHANGE = "easaccountchange";
    public static final String ACCOUNT_DIFF = "accountdiff";
    public static final String EAS_ASST  = "easasst";
    public static final String ASST_DIFF = "asstdiff";

    public static final String EAS_ASST_JSON_CHANGE = "easasstjsonchange";

    public static final String EAS_CURRENT  = "eascurrent";

}
