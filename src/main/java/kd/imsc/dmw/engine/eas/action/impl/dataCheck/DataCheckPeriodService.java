/*
 * Compares, for one company and one period, the vouchers saved in dmw_datacheck (each with a raw
 * eas JSON and a converted JSON) against the gl_voucher lines of the mapped xh organisation, and
 * records the outcome in the check-result object held by the context. dataCheckMatch loads both
 * sides and full-joins them on a composite voucher key. generateCheckResult walks the joined rows
 * once, creating one result entry per distinct key and one subentry per voucher line. setxhEntry
 * fills the xh side of a subentry, setEASDataCheckValue fills the eas side and raises diff flags
 * on mismatches, and execute then adds the count and progress and saves the result.
 */
package kd.imsc.dmw.engine.eas.action.impl.dataCheck;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.DataCheckConfig;
import kd.imsc.dmw.engine.eas.core.context.DataCheckContext;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DateUtils;
import kd.imsc.dmw.utils.DbUtil;
import kd.imsc.dmw.utils.OperationUtils;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.dmw.utils.StringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * Bound to one company number and one period; every call to execute appends entries to, and then
 * saves, the check result owned by the shared context.
 */
public class DataCheckPeriodService {

    /**
     * Company number used three ways: as the org filter on dmw_datacheck, as the key into
     * getEasOrgMap, and as the argument that findMappingValue maps to the xh org number.
     */
    private String easOrgNum;

    /**
     * Period string used both as an equality filter on dmw_datacheck and, through
     * DateUtils.getDateByPeriod, as the inclusive booked-date range for gl_voucher.
     */
    private String period;

    /**
     * Source of the check scheme and of every id-to-name and number-to-name lookup map used to
     * build the "name(number)" display strings.
     */
    private DataCheckConfig config;

    /**
     * Shared run state: version and trace id for queries, the check-result object being filled,
     * its entry sequence counter, the running check quantity and the progress text.
     */
    private DataCheckContext context;

    /**
     * Only stores references; no query runs until execute is called.
     */
    public DataCheckPeriodService(String splitCompany,
        String period,
        DataCheckConfig config,
        DataCheckContext context) {
        this.easOrgNum = splitCompany;
        this.period = period;
        this.config = config;
        this.context = context;
    }

    /**
     * The order matters: the joined data set must exist before entries are generated, and progress
     * must be copied onto the check result before the single save so that entries and progress are
     * persisted together.
     */
    public void execute() {
        // The returned DataSet is consumed forward once by generateCheckResult; it cannot be
        // iterated a second time.
        DataSet finish = dataCheckMatch();
        // 结果比较并生产
        this.generateCheckResult(finish);

        // 检查凭证数量(EAS数量)
        Long dataCheckSize = DbUtil.getDataCheckSize(easOrgNum, period, context.getTraceId());
        // Adds this company's voucher count to the total the context keeps across calls.
        context.addCheckQty(dataCheckSize);

        //校对进度
        String progress = context.getProgress();
        // Progress is read from the context after this company's count has been added.
        context.getCheckResult().set("checkprogress", progress);

        // 保存
        OperationUtils.OperateSingleDynamic("save", "dmw_checkresult", context.getCheckResult());
    }

    /**
     * Turns each joined row into result entries and subentries. Rows whose key is new open an
     * entry with header data from whichever side is present; repeated keys only add lines to the
     * last entry. Any line difference found sets the header flag isdiffdata to "1". A missing
     * converted or raw eas entry for an xh line throws DmwBizException, which stops the run before
     * execute saves anything.
     */
    private void generateCheckResult(DataSet finish) {
        // New entries are always appended at the end, and the repeat-key branch writes into
        // entry.get(size - 1), so rows sharing a key must follow the row that created their entry
        // with no other new key in between.
        DynamicObjectCollection entry = context.getCheckResult().getDynamicObjectCollection("entryentity");
        // Holds every composite key seen in this data set; the first row with a key creates the
        // entry, and every later row with that key adds lines to it.
        Set<Object> uniqueSets=new HashSet<>(16);
        while (finish.hasNext()) {
            Row next = finish.next();
            // In the full join, xhKey is null on rows that exist only in dmw_datacheck, and easKey
            // is null on rows that exist only in gl_voucher.
            String xhKey = next.getString("xhkey");
            String easKey = next.getString("key");
            // eas换方后的凭证
            String changeResult = next.getString("changeresult_tag");
            // eas凭证
            String easData = next.getString("easdata_tag");

            // easMap is only read after a MapUtils.isNotEmpty check or when easKey is present.
            Map<String, Object> easMap = (Map<String, Object>)JSONObject.parseObject(easData, Map.class);
            // change后
            Map<String, Object> easChangeMap = (Map<String, Object>)JSONObject.parseObject(changeResult, Map.class);

            // Starts as an empty map so that the merge loop below visits nothing when easMap is
            // empty.
            Map<String, Object> seqMpping = new HashMap<>(16);
            if (MapUtils.isNotEmpty(easMap)) {
                //eas与xh序号对应关系
                seqMpping = (Map<String, Object>)easMap.get("seqMpping");
            }

            // Same default as seqMpping, used for the cash-flow lookups keyed by the xh line
            // sequence.
            Map<String, Object> cashSeqMpping = new HashMap<>(16);
            if (MapUtils.isNotEmpty(easMap)) {
                //eas与xh现金流量序号对应关系
                cashSeqMpping = (Map<String, Object>)easMap.get("cashSeqMpping");
            }

            // Builds merge labels for eas keys that several xh sequences point to. Example with
            // seqMpping {"1":"1_1","2":"1_1","3":"2_1","4":"2_1","5":"2_1"}: the second hit on
            // "1_1" gets "001", the second hit on "2_1" gets "002", and the third "2_1" is skipped
            // because it already has a label. Numbering follows the map's iteration order.
            Set<Object> seqMappingSet = new HashSet<>(16);
            Map<String, Object> mergeSeq = new HashMap<>(16);
            int startSeq = 1;
            for (Map.Entry<String, Object> map : seqMpping.entrySet()) {
                String value = (String)map.getValue();
                if (seqMappingSet.contains(value) && !mergeSeq.containsKey(value)) {
                    // The label is "00" plus the counter, so the tenth label is "0010" rather than
                    // a fixed three-digit code.
                    String seqMerge = "00" + startSeq;
                    mergeSeq.put(value, seqMerge);
                    startSeq += 1;
                }
                seqMappingSet.add(value);
            }
            // String concatenation turns a null part into the text "null". An xh-only row
            // therefore gives something like "V001#100#200#2024-01-31#null#<voucherid>", and an
            // eas-only row ends in "#null#null".
            String justKey = xhKey + "#" + easKey + "#" + next.getString("voucherid");
            if (uniqueSets.add(justKey)) {
                // 新增凭证
                DynamicObject entryObj = entry.addNew();
                // The seq comes from the context counter, which is advanced only after the entry
                // is complete, at addCheckResultEntrySeq below.
                entryObj.set("seq", context.getCheckResultEntrySeq());
                entryObj.set("xhkey", next.getString("xhkey"));
                entryObj.set("easkey", next.getString("key"));
                // xh凭证
                if (StringUtils.isNotEmpty(xhKey)) {
                    // Header fields for the xh side are written only when the row carries a
                    // gl_voucher match.
                    entryObj.set("xhvouchernum", next.getString("billno"));
                    Long booktype = next.getLong("booktype");
                    // The book-type map must contain this booktype id, because its number and name
                    // are read right away.
                    Map<String, Object> bookTypeMap = config.getAcctBookTypeMap().get(booktype);
                    // setBasedateStr produces "name(number)", or null when the number is null.
                    String bookTypeKey = setBasedateStr((String)bookTypeMap.get("number"),
                        (String)bookTypeMap.get("name"));
                    entryObj.set("xhbooktype", bookTypeKey);
                    // The arguments go in as (vouchertype, vouchertypenum), so the stored text is
                    // vouchertypenum + "(" + vouchertype + ")". It is null when the vouchertype
                    // name column is null.
                    String xhVouchertypeKey = setBasedateStr(next.getString("vouchertype"),
                        next.getString("vouchertypenum"));
                    entryObj.set("xhvouchertype", xhVouchertypeKey);
                    entryObj.set("xhbookeddate", next.getString("bookeddate"));

                    // Plain concatenation, so a missing org name or number appears as "null"
                    // inside the string.
                    String xhOrgKey = next.getString("org") + "(" + next.getString("orgnum") + ")";
                    entryObj.set("xhorg", xhOrgKey);

                    DynamicObjectCollection subentryentity = entryObj.getDynamicObjectCollection("subentryentity");
                    // This first subentry holds the first gl_voucher line of the voucher; the
                    // pairing code below finds it again as the last subentry.
                    DynamicObject subentry = subentryentity.addNew();
                    setxhEntry(next, subentry, config.getAccountMap(), config.getBdCurrencyMap(),
                        config.getGlCashFlowItemMap(), easKey);
                    // 若xh有/eas没有，凭证都为差异
                    if (StringUtils.isEmpty(easKey)) {
                        // 存在分录差异
                        entryObj.set("linediff", true);
                    }
                }

                if (StringUtils.isNotEmpty(easKey)) {
                    // Header values are read straight from easMap, which is assumed to be present
                    // whenever easKey is set.
                    entryObj.set("easvouchernum", easMap.get("voucherNumber"));
                    Object voucherType = easMap.get("voucherType");
                    String voucherNum = config.getEasVouMap().get(voucherType);
                    // A voucher type missing from getEasVouMap still yields a string, ending in
                    // "(null)".
                    String easVoucherTypeKey = voucherType + "(" + voucherNum + ")";
                    entryObj.set("easvouchertype", easVoucherTypeKey);
                    entryObj.set("easbookeddate", easMap.get("bookedDate"));
                    entryObj.set("easid", easMap.get("id"));
                    entryObj.set("easbooktype", config.getEasBookType());
                    String easOrgName = config.getEasOrgMap().get(easOrgNum);
                    // Shows the company as "orgName(orgNum)". An org number missing from
                    // getEasOrgMap gives "null(orgNum)".
                    entryObj.set("easorg", easOrgName + "(" + easOrgNum + ")");
                    // eas分录转换
                    if (MapUtils.isNotEmpty(easMap)) {
                        List<Map<String, Object>> easentrys = (List<Map<String, Object>>)easMap.get("entries");
                        List<Map<String, Object>> cfentries = (List<Map<String, Object>>)easMap.get("cfentries");
                        // The converted JSON is read whenever easMap is non-empty; if it has no
                        // entries list, no eas subentries are written for this voucher.
                        List<Map<String, Object>> easChangeEntrys = (List<Map<String, Object>>)easChangeMap.get("entries");
                        if (easChangeEntrys != null) {
                            // xh凭证为空，直接插入eas凭证
                            if (xhKey == null) {
                                for (int j = 0; j < easChangeEntrys.size(); j++) {
                                    Map<String, Object> easChangeEntry = easChangeEntrys.get(j);
                                    String seq = String.valueOf(easChangeEntry.get("seq"));
                                    // xh与eas分录序号对应关系
                                    String easSeq = (String)seqMpping.get(seq);
                                    // An unmatched key yields an empty map, and
                                    // setEASDataCheckValue then writes nothing for the line.
                                    Map<String, Object> easEntry =
                                        easentrys.stream().filter(n -> setEASEntrySeq(n).equals(easSeq)).findFirst()
                                            .orElseGet(HashMap::new);
                                    String easCashSeq = (String)cashSeqMpping.get(seq);
                                    // The cash entry is matched on the four-part key from
                                    // setEASCashEntrySeq; an unmatched key yields an empty map.
                                    Map<String, Object> easCashentry =
                                        cfentries.stream().filter(n -> setEASCashEntrySeq(n).equals(easCashSeq))
                                            .findFirst().orElseGet(HashMap::new);

                                    DynamicObjectCollection subEntryEntity =
                                        entryObj.getDynamicObjectCollection("subentryentity");
                                    DynamicObject subentry = subEntryEntity.addNew();
                                    // All diff flags are preset to true. setEASDataCheckValue only
                                    // ever sets flags to true, so an eas-only line always stays
                                    // marked as different.
                                    setDefaultDiffField(subentry);
                                    // eas与xh分录序号，现金流量项目对应关系
                                    setEASSeqMapping(subentry, easSeq, easCashSeq);
                                    // eas与xh对比结果
                                    setEASDataCheckValue(subentry, easEntry, easCashentry, config.getAsstMap(),
                                        easChangeEntry,
                                        config.getEasCurrencyMap(), config.getAccountNumNamMap(),
                                        config.getBdCurrencyNumNameMap(), mergeSeq, config.getCashFlowItemNumNameMap(),
                                        config.getEasCashItemMap());
                                }
                            } else {
                                // 转换后eas多笔分录在xh中为一笔，多笔校对记录的是eas分录内容，不记录xh分录
                                DynamicObjectCollection subEntryEntity =
                                    entryObj.getDynamicObjectCollection("subentryentity");
                                // Pairs the eas data with the xh subentry created just above, so
                                // eas and xh values for one line share a single subentry.
                                DynamicObject subentry = (DynamicObject)subEntryEntity.get(subEntryEntity.size() - 1);
                                String xhSeq = subentry.getString("xhseq");
                                // 根据xh分录序号找到对应EAS分录
                                Map<String, Object> easChangeEntryMap = easChangeEntrys.stream()
                                    .filter(n -> String.valueOf(n.get("seq")).equals(xhSeq)).findFirst()
                                    .orElseGet(HashMap::new);
                                // The same xh sequence selects the raw eas line via seqMpping and
                                // the cash line via cashSeqMpping.
                                String easSeq = (String)seqMpping.get(xhSeq);
                                Map<String, Object> easEntryMap =
                                    easentrys.stream().filter(n -> setEASEntrySeq(n).equals(easSeq)).findFirst()
                                        .orElseGet(HashMap::new);
                                // EAS现金流量信息
                                String easCashSeq = (String)cashSeqMpping.get(xhSeq);
                                Map<String, Object> easCashentry =
                                    cfentries.stream().filter(n -> setEASCashEntrySeq(n).equals(easCashSeq)).findFirst()
                                        .orElseGet(HashMap::new);
                                // No converted entry for this xh line aborts generation with the
                                // xh sequence in the message, so nothing from this run is saved.
                                if (MapUtils.isEmpty(easChangeEntryMap)) {
                                    throw new DmwBizException(
                                        String.format(ResManager.loadKDString("eas转换后分录为空，分录序号:%s。", "DataCheckPeriodService_0", "imsc-dmw-platform", new Object[0]),
                                            xhSeq));
                                } else if (MapUtils.isEmpty(easEntryMap)) {
                                    // The converted entry exists but its raw eas line does not.
                                    // The message carries the eas key, the company number and the
                                    // eas voucher number.
                                    String msg = String.format(
                                        ResManager.loadKDString("eas分录为空，分录序号:%1$s，公司：%2$s,凭证号:%3$s。", "DataCheckPeriodService_1", "imsc-dmw-platform", new Object[0]),
                                        easSeq, easOrgNum, easMap.get("voucherNumber"));
                                    throw new DmwBizException(msg);
                                } else {
                                    // Both maps are present, so eas values and comparisons are
                                    // written onto the existing xh subentry instead of a new one.
                                    setEASSeqMapping(subentry, easSeq, easCashSeq);
                                    // eas与xh对比结果
                                    setEASDataCheckValue(subentry, easEntryMap, easCashentry, config.getAsstMap(),
                                        easChangeEntryMap, config.getEasCurrencyMap(), config.getAccountNumNamMap(),
                                        config.getBdCurrencyNumNameMap(), mergeSeq,
                                        config.getCashFlowItemNumNameMap(), config.getEasCashItemMap());
                                }
                            }
                        }
                    }
                }
                // linediff may have been set on this entry by the xh-only branch or, through
                // subentry.getParent(), by any failed comparison in setEASDataCheckValue.
                boolean linediff = entryObj.getBoolean("linediff");
                if (linediff) {
                    // 存在分录差异
                    context.getCheckResult().set("isdiffdata", "1");
                }
                // 循环加
                context.addCheckResultEntrySeq();
            } else {
                // Repeat key: the row belongs to the entry added most recently.
                int size = entry.size();
                DynamicObject entryObj = (DynamicObject)entry.get(size - 1);
                // 新增分录，两边都有分录时
                DynamicObjectCollection subentryentity = entryObj.getDynamicObjectCollection("subentryentity");
                // Each further joined row carries another gl_voucher line (the entries.* columns),
                // so it becomes another xh subentry.
                if (StringUtils.isNotEmpty(xhKey)) {
                    // 单据，分录还是相同
                    DynamicObject subentry = subentryentity.addNew();
                    setxhEntry(next, subentry, config.getAccountMap(), config.getBdCurrencyMap(),
                        config.getGlCashFlowItemMap(), easKey);
                }
                // Unlike the new-key branch, this one also requires easMap to be non-empty and,
                // below, the raw entries list to be non-null.
                if (StringUtils.isNotEmpty(easKey) && MapUtils.isNotEmpty(easMap)) {
                    List<Map<String, Object>> easentrys = (List<Map<String, Object>>)easMap.get("entries");
                    List<Map<String, Object>> cfentries = (List<Map<String, Object>>)easMap.get("cfentries");
                    List<Map<String, Object>> easChangeEntrys = (List<Map<String, Object>>)easChangeMap.get("entries");
                    // Here the test is on both the raw EAS entries and the converted entries.
                    if (easentrys != null && easChangeEntrys != null) {
                        // xh凭证为空，直接插入eas凭证
                        if (xhKey == null) {
                            // A repeated eas-only key appends one subentry per converted entry
                            // again to the same result entry.
                            for (int j = 0; j < easChangeEntrys.size(); j++) {
                                Map<String, Object> easChangeEntry = easChangeEntrys.get(j);
                                String seq = String.valueOf(easChangeEntry.get("seq"));
                                // Same lookup chain as the new-key branch: converted seq to raw
                                // eas key through seqMpping, and to the cash key through
                                // cashSeqMpping.
                                String easSeq = (String)seqMpping.get(seq);
                                Map<String, Object> easentry =
                                    easentrys.stream().filter(n -> setEASEntrySeq(n).equals(easSeq)).findFirst()
                                        .orElseGet(HashMap::new);
                                String easCashSeq = (String)cashSeqMpping.get(seq);
                                Map<String, Object> easCashentry =
                                    cfentries.stream().filter(n -> setEASCashEntrySeq(n).equals(easCashSeq)).findFirst()
                                        .orElseGet(HashMap::new);

                                DynamicObjectCollection subEntryEntity =
                                    entryObj.getDynamicObjectCollection("subentryentity");
                                DynamicObject subentry = subEntryEntity.addNew();
                                // Preset flags keep the unpaired eas line marked as different.
                                setDefaultDiffField(subentry);
                                setEASSeqMapping(subentry, easSeq, easCashSeq);
                                setEASDataCheckValue(subentry, easentry, easCashentry, config.getAsstMap(),
                                    easChangeEntry,
                                    config.getEasCurrencyMap(), config.getAccountNumNamMap(),
                                    config.getBdCurrencyNumNameMap(), mergeSeq, config.getCashFlowItemNumNameMap(),
                                    config.getEasCashItemMap());
                            }
                        } else {
                            // 转换后eas多笔分录在xh中为一笔，多笔校对记录的是eas分录内容，不记录xh分录
                            DynamicObjectCollection subEntryEntity =
                                entryObj.getDynamicObjectCollection("subentryentity");
                            // Targets the xh subentry just added for this row, so each further xh
                            // line is paired with its own eas data.
                            DynamicObject subentry = (DynamicObject)subEntryEntity.get(subEntryEntity.size() - 1);
                            String xhSeq = subentry.getString("xhseq");
                            // 根据xh分录序号找到对应EAS分录
                            Map<String, Object> easChangeEntryMap = easChangeEntrys.stream()
                                .filter(n -> String.valueOf(n.get("seq")).equals(xhSeq)).findFirst()
                                .orElseGet(HashMap::new);
                            String easSeq = (String)seqMpping.get(xhSeq);
                            Map<String, Object> easEntryMap =
                                easentrys.stream().filter(n -> setEASEntrySeq(n).equals(easSeq)).findFirst()
                                    .orElseGet(HashMap::new);
                            // EAS现金流量信息
                            String easCashSeq = (String)cashSeqMpping.get(xhSeq);
                            Map<String, Object> easCashentry =
                                cfentries.stream().filter(n -> setEASCashEntrySeq(n).equals(easCashSeq)).findFirst()
                                    .orElseGet(HashMap::new);
                            // Fails the whole run when the xh line has no converted counterpart;
                            // the message carries the xh sequence.
                            if (MapUtils.isEmpty(easChangeEntryMap)) {
                                // 转换后分录中未找到对应eas分录数据
                                throw new DmwBizException(
                                    String.format(ResManager.loadKDString("eas转换后分录为空，分录序号:%s。", "DataCheckPeriodService_2",
                                        "imsc-dmw-platform", new Object[0]), xhSeq));
                            } else if (MapUtils.isEmpty(easEntryMap)) {
                                // Same message and resource key as the raw-line check in the
                                // new-key branch.
                                String msg = String.format(
                                    ResManager.loadKDString("eas分录为空，分录序号:%1$s，公司：%2$s,凭证号:%3$s。", "DataCheckPeriodService_1", "imsc-dmw-platform", new Object[0]),
                                    easSeq, easOrgNum, easMap.get("voucherNumber"));
                                throw new DmwBizException(msg);
                            } else {
                                // The pairing and comparison are written onto the xh subentry
                                // added for this row.
                                setEASSeqMapping(subentry, easSeq, easCashSeq);
                                setEASDataCheckValue(subentry, easEntryMap, easCashentry, config.getAsstMap(),
                                    easChangeEntryMap, config.getEasCurrencyMap(), config.getAccountNumNamMap(),
                                    config.getBdCurrencyNumNameMap(), mergeSeq, config.getCashFlowItemNumNameMap(),
                                    config.getEasCashItemMap());
                            }
                        }
                    }
                }
                // Propagates a difference found on the extra lines to the header flag as well.
                boolean linediff = entryObj.getBoolean("linediff");
                if (linediff) {
                    // 存在分录差异
                    context.getCheckResult().set("isdiffdata", "1");
                }
            }
        }
    }

    /**
     * Returns the full join of the dmw_datacheck rows for this company, period and version with
     * this period's gl_voucher lines of the mapped xh org. The join key is the stored key against
     * a computed xhkey, and every column from both sides is kept.
     */
    private DataSet dataCheckMatch() {
        // Only rows saved under the context's current version are compared.
        QFilter midFilter = new QFilter("org", "=", easOrgNum);
        midFilter.and("period", "=", this.period);
        midFilter.and("version", "=", context.getVersion());
        // org is selected as easorg, which keeps it apart from the org column of gl_voucher in the
        // joined row.
        DataSet check = QueryServiceHelperUtils.queryDataSet(DataCheckPeriodService.class.getName(), "dmw_datacheck",
            "id,key,entitynum,changeresult_tag,easdata_tag,org easorg,period", midFilter.toArray(), null);

        DynamicObjectCollection dmwDataCheckScheme = config.getDmwDataCheckScheme();

        Map<String, Object> iscDataCopyFieldMap = new HashMap<>(16);
        // xh数据获得
        for (DynamicObject scheme : dmwDataCheckScheme) {
            Long iscDataCopyId = scheme.getLong("checkbasisid");
            if (MapUtils.isEmpty(iscDataCopyFieldMap) && iscDataCopyId != 0) {
                // 查询isc_data_copy对应的xh数据
                QFilter qFilter4 = new QFilter("id", "=", iscDataCopyId);
                DynamicObjectCollection iscDataCopys =
                    QueryServiceHelperUtils.query("isc_data_copy", "mapping_entries.mapping_tar_column,mapping_entries.mapping_src_column", qFilter4.toArray());
                for (DynamicObject iscDataCopy : iscDataCopys) {
                    iscDataCopyFieldMap.put(iscDataCopy.getString("mapping_entries.mapping_src_column"),
                        iscDataCopy.getString("mapping_entries.mapping_tar_column"));
                }
            }
        }
        // Asks the isc service to map the eas company number to an xh org number under the fixed
        // mapping code shown; the "data" entry of the reply is used as that number.
        Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService("isc", "iscb",
            "ISCDataCopyService", "findMappingValue", new Object[] {"IMSC_A21C7F486", this.easOrgNum, 0});
        String xhOrg = (String)result.get("data");
        QFilter midQfilter = new QFilter("org.number", "=", xhOrg);
        // The period string is turned into a start and an end time. Both bounds are inclusive in
        // the filter below.
        Map<String, Object> dateByPeriod = DateUtils.getDateByPeriod(this.period);
        Object startTime = dateByPeriod.get("startTime");
        Object endTime = dateByPeriod.get("endTime");
        midQfilter.and("bookeddate", ">=", startTime);
        midQfilter.and("bookeddate", "<=", endTime);
        // Selecting entries.* fields gives one row per voucher line, so a voucher with three lines
        // produces three rows sharing one xhkey. Rows are sorted by billno.
        DataSet xhcheck = QueryServiceHelperUtils.queryDataSet(DataCheckPeriodService.class.getName(), "gl_voucher",
            "id voucherid,org.name org,org orgid,org.number orgnum,booktype,billno,vouchertype.name vouchertype,vouchertype.number vouchertypenum,vouchertype vouchertypeid,bookeddate,bizdate,attachment,entries.account,entries.seq,entries.currency,entries.debitori,entries.creditori,entries.assgrp,entries.maincfitem,entries.maincfassgrp,entries.maincfamount,entries.suppcfitem,entries.suppcfamount",
            midQfilter.toArray(), "billno");

        // xhkey is billno#orgid#vouchertypeid#bookeddate in yyyy-MM-dd, for example
        // "V001#100#200#" followed by the date. dmw_datacheck.key must use exactly this form for
        // the join to pair the two sides.
        DataSet rows = xhcheck.addField("billno+\"#\"+orgid + \"#\" +vouchertypeid +  \"#\" + to_char(bookeddate,\"yyyy-MM-dd\")", "xhkey");
        // A full join keeps unmatched rows from both sides with the other side's columns null,
        // which is what the null checks on xhKey and easKey rely on.
        DataSet finish = check.fullJoin(rows).on("key", "xhkey")
            .select(check.getRowMeta().getFieldNames(), rows.getRowMeta().getFieldNames()).finish();
        return finish;
    }

    private void setEASSeqMapping(DynamicObject subentry, String easSeq, String easCashSeq) {
        // The two keys are stored together as a JSON object in easseqmapping.
        Map<String, Object> map = new HashMap<String, Object>(8);
        map.put("easSeq", easSeq);
        map.put("easCashSeq", easCashSeq);
        String seqMapping = JSONObject.toJSONString(map);
        subentry.set("easseqmapping", seqMapping);
    }

    /**
     * Formats a display key as "name(number)", for example number "1001" and name "Cash" give
     * "Cash(1001)". It returns null only when the number is null; a null name gives "null(1001)".
     */
    private String setBasedateStr(String number, String name) {
        if (number == null) {
            return null;
        }
        return name + "(" + number + ")";
    }

    /**
     * 设置xh分录数据
     * 
     * @param next 行数据
     * @param subentry 子分录
     * @param accountMap 科目
     * @param bdCurrencyMap 币别
     * @param glCashFlowItemMap 现金流量项目
     * @param easKey eas凭证key
     */
    private void setxhEntry(Row next, DynamicObject subentry, Map<Long, Map<String, Object>> accountMap,
        Map<Long, Map<String, Object>> bdCurrencyMap, Map<Long, Map<String, Object>> glCashFlowItemMap, String easKey) {
        // Without an eas voucher every diff flag is preset to true, because no comparison will
        // ever run for this line.
        if (StringUtils.isEmpty(easKey)) {
            // eas没有，都为差异
            setDefaultDiffField(subentry);
        }
        // The currency text is set only when the currency id is found in bdCurrencyMap; otherwise
        // xhcurrent stays unset and any currency comparison with a converted value differs.
        Long xhcurrenty = next.getLong("entries.currency");
        Map<String, Object> curMap = bdCurrencyMap.get(xhcurrenty);
        if (MapUtils.isNotEmpty(curMap)) {
            String xhCurrencyKey = setBasedateStr((String)curMap.get("number"), (String)curMap.get("name"));
            subentry.set("xhcurrent", xhCurrencyKey);
        }
        // Both debit and credit must be non-null because abs() is called on each.
        BigDecimal xhdebitori = next.getBigDecimal("entries.debitori");
        subentry.set("xhdebitamount", xhdebitori);
        BigDecimal xhcreditori = next.getBigDecimal("entries.creditori");
        subentry.set("xhcreditamount", xhcreditori);
        // Gross original amount is |debit| + |credit|. For example, debit -50 and credit 0 give
        // 50, and setEASDataCheckValue computes the eas side the same way.
        subentry.set("xhoriamount", xhdebitori.abs().add(xhcreditori.abs()));

        Long assgrp = next.getLong("entries.assgrp");
        Long xhaccount = next.getLong("entries.account");
        Map<String, DynamicObject> asstActs = new HashMap<>(16);

        // The "1" = 1 filter matches every row, so all assist types are loaded on each call. They
        // are keyed by flexfield, which is the key form used inside gl_assist.assvals.
        QFilter qFilter3 = new QFilter("1", "=", 1);
        DynamicObjectCollection bdAsstActtypes = QueryServiceHelperUtils.query("bd_asstacttype",
            "id,number,name,flexfield,valuetype,valuesource,assistanttype", qFilter3.toArray());
        for (DynamicObject bdAsstActtype : bdAsstActtypes) {
            asstActs.put(bdAsstActtype.getString("flexfield"), bdAsstActtype);
        }
        // 辅助核算项
        if (assgrp != null) {
            StringBuilder builder = new StringBuilder();
            QFilter qFilter2 = new QFilter("id", "=", assgrp);
            DynamicObject glAssist = QueryServiceHelperUtils.queryOne("gl_assist", "id,assvals", qFilter2.toArray());
            if (glAssist != null) {
                String assvals = glAssist.getString("assvals");
                Map<String, Object> map = (Map<String, Object>)JSONObject.parseObject(assvals, Map.class);
                // 记录json类型
                Map<Object, Object> asstActeMap = new HashMap<>(16);
                // Example: a flexfield whose type "Customer" has valuesource entity rows, value id
                // 55 with number "C01" and name "East", gives builder text "Customer:C01 East;"
                // and asstActeMap {"Customer":"C01"}.
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    String key = entry.getKey();
                    Object asstValues = entry.getValue();
                    // Every flexfield in assvals must exist in bd_asstacttype, because the name is
                    // read from the lookup result right away.
                    DynamicObject asstActType = asstActs.get(key);
                    String name = asstActType.getString("name");
                    builder.append(name).append(":");
                    String valuetype = asstActType.getString("valuetype");
                    if ("3".equals(valuetype)) {
                        // 文本
                        asstActeMap.put(asstActType.getString("name"), asstValues);
                        builder.append(asstValues).append(":");
                        continue;
                    } else {
                        DynamicObjectCollection dynColl = QueryServiceHelperUtils.query(asstActType.getString("valuesource"), "number,name", new QFilter("id", "=", asstValues).toArray());
                        // If the referenced id is not found, the type name is still in the text
                        // but no value or JSON key is recorded.
                        if (!CommonUtils.isNull(dynColl)) {
                            asstActeMap.put(asstActType.getString("name"), dynColl.get(0).getString("number"));
                            builder.append(dynColl.get(0).getString("number")).append(" ").append(dynColl.get(0).getString("name")).append(";");
                        }
                    }
                }
                subentry.set("xhasst", builder.toString());
                // The JSON is keyed by assist type name; setEASDataCheckValue compares these keys
                // against the keys of the converted assgrp map.
                subentry.set("xhasstjson", JSONObject.toJSONString(asstActeMap));
            }
        }
        String seq = next.getString("entries.seq");
        // xhseq is the link the pairing code uses to pick the converted eas entry and the
        // seqMpping and cashSeqMpping keys.
        subentry.set("xhseq", seq);

        Map<String, Object> actMapping = accountMap.get(xhaccount);
        if (MapUtils.isNotEmpty(actMapping)) {
            // Same "name(number)" shape the converted account gets, so the later comparison is a
            // plain string equality.
            String xhActKey = actMapping.get("name") + "(" + actMapping.get("number") + ")";
            subentry.set("xhaccount", xhActKey);
        }

        // 现金流量项目
        Long maincfItem = next.getLong("entries.maincfitem");
        // Zero or null means no cash-flow item; a non-zero id must exist in glCashFlowItemMap
        // because its entries are read right away.
        if (maincfItem != null && maincfItem != 0) {
            Map<String, Object> maincfItemMap = glCashFlowItemMap.get(maincfItem);
            String xhmaincfitem =
                setBasedateStr((String)maincfItemMap.get("number"), (String)maincfItemMap.get("name"));
            subentry.set("xhmaincfitem", xhmaincfitem);
        }
        // 本位币金额
        BigDecimal maincfamount = next.getBigDecimal("entries.maincfamount");
        // Stored as read; amoutIsEqual later treats an empty value as 0.
        subentry.set("xhmaincfamount", maincfamount);

        // 现金流量项辅助核算
        Long maincfassgrp = next.getLong("entries.maincfassgrp");
        // Cash-flow assist items are rendered exactly like the line assist items above, but into
        // the xhmaincfassgrp fields.
        if (maincfassgrp != null) {
            StringBuilder builder = new StringBuilder();
            QFilter qFilter2 = new QFilter("id", "=", maincfassgrp);
            DynamicObject glAssist = QueryServiceHelperUtils.queryOne("gl_assist", "id,assvals", qFilter2.toArray());
            if (glAssist != null) {
                String assvals = glAssist.getString("assvals");
                Map<String, Object> map = (Map<String, Object>)JSONObject.parseObject(assvals, Map.class);
                // 记录json类型
                Map<Object, Object> asstActeMap = new HashMap<>(16);
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    String key = entry.getKey();
                    Object asstValues = entry.getValue();
                    // As above, each flexfield must resolve in the assist-type lookup built at the
                    // start of this method.
                    DynamicObject asstActType = asstActs.get(key);
                    String name = asstActType.getString("name");
                    builder.append(name).append(":");
                    String valuetype = asstActType.getString("valuetype");
                    if ("3".equals(valuetype)) {
                        // 文本
                        asstActeMap.put(asstActType.getString("name"), asstValues);
                        builder.append(asstValues).append(":");
                        continue;
                    } else {
                        DynamicObjectCollection dynColl = QueryServiceHelperUtils.query(asstActType.getString("valuesource"), "number,name", new QFilter("id", "=", asstValues).toArray());
                        if (!CommonUtils.isNull(dynColl)) {
                            asstActeMap.put(asstActType.getString("name"), dynColl.get(0).getString("number"));
                            builder.append(dynColl.get(0).getString("number")).append(" ").append(dynColl.get(0).getString("name")).append(";");
                        }
                    }
                }
                subentry.set("xhmaincfassgrp", builder.toString());
                // The later cash-assist comparison only runs when this JSON is non-empty.
                subentry.set("xhmaincfassgrpjson", JSONObject.toJSONString(asstActeMap));
            }
        }

        // 对方现金流量项目
        Long suppcfitem = next.getLong("entries.suppcfitem");
        // Counter cash-flow item follows the same zero-or-null rule as the main item.
        if (suppcfitem != null && suppcfitem != 0) {
            Map<String, Object> suppcfitemMap = glCashFlowItemMap.get(suppcfitem);
            String xhmaincfitem =
                setBasedateStr((String)suppcfitemMap.get("number"), (String)suppcfitemMap.get("name"));
            subentry.set("xhsuppcfitem", xhmaincfitem);
        }
        // 对方本位币金额
        BigDecimal suppcfamount = next.getBigDecimal("entries.suppcfamount");
        subentry.set("xhsuppcfamount", suppcfamount);

    }

    /**
     * Marks every comparable field as different, for lines with no counterpart. easmaincfamount is
     * set to true here as well and is overwritten with a number if setEASDataCheckValue runs.
     */
    private void setDefaultDiffField(DynamicObject subentry) {
        subentry.set("accountdiff", true);
        subentry.set("asstdiff", true);
        subentry.set("currentdif", true);
        subentry.set("amountdif", true);
        subentry.set("xhdebitamountdif", true);
        subentry.set("maincfitemdiff", true);
        subentry.set("maincfassgrpdiff", true);
        subentry.set("suppcfitemdiff", true);
        subentry.set("suppcfamountdiff", true);
        subentry.set("xhcreditamountdif", true);
        subentry.set("easmaincfamount", true);
        subentry.set("maincfamountdiff", true);
    }

    /**
     * Writes the raw eas values, the converted values and, where a comparison exists, the diff
     * flags onto one subentry. Converted values are compared with the xh values already on the
     * subentry; each mismatch sets the field flag and the parent entry's linediff. Flags are only
     * set, never cleared. Nothing is written when easEntryMap is empty, and the converted entry
     * must hold currency, debitori and creditori.
     */
    private void setEASDataCheckValue(DynamicObject subentry, Map<String, Object> easEntryMap,
        Map<String, Object> easCashentry,
        Map<String, Object> asstMap, Map<String, Object> easChangeEntrys, Map<String, Object> easCurrencyMap,
        Map<String, Object> accountNumNamMap, Map<String, Object> bdCurrencyNumNameMap,
        Map<String, Object> mergeSeq, Map<String, Object> cashFlowItemNumNameMap, Map<String, Object> easCashItemMap) {
        if (MapUtils.isNotEmpty(easEntryMap)) {
            // easEntryMap keys used below: entrySeq, accountNumber, accountName, asstActTypeN,
            // asstActNumberN, asstActNameN, currencyNumber, debitAmount, creditAmount,
            // originalAmount.
            Object entrySeq = easEntryMap.get("entrySeq");
            subentry.set("easseq", entrySeq);
            String entryValue = setEASEntrySeq(easEntryMap);
            // A raw line that several xh lines map to gets ismerge and the shared label computed
            // in generateCheckResult.
            String mergeSeqValue = (String)mergeSeq.get(entryValue);
            if (mergeSeqValue != null) {
                subentry.set("ismerge", true);
                subentry.set("mergeseq", mergeSeqValue);
            }

            subentry.set("easseqchange", easChangeEntrys.get("seq"));

            String easaccountNumber = (String)easEntryMap.get("accountNumber");
            String easaccountName = (String)easEntryMap.get("accountName");
            String easAcctKey = setBasedateStr(easaccountNumber, easaccountName);
            subentry.set("easaccount", easAcctKey);

            // The account is compared only when the converted entry has one; its name comes from
            // accountNumNamMap, giving "name(number)" like the xh side.
            Map<String, Object> accountChange = (Map<String, Object>)easChangeEntrys.get("account");
            if (accountChange != null) {
                String number = (String)accountChange.get("number");
                String name = (String)accountNumNamMap.get(number);
                String acctChangeKey = setBasedateStr(number, name);
                subentry.set("easaccountchange", acctChangeKey);
                // eas与xh值对比
                String xhaccount = subentry.getString("xhaccount");
                if (!StringUtils.equals(xhaccount, acctChangeKey)) {
                    ((DynamicObject)subentry.getParent()).set("linediff", true);
                    subentry.set("accountdiff", true);
                }
            }

            StringBuilder builder = new StringBuilder();
            // Reads numbered assist slots 1, 2, ... and stops at the first missing asstActTypeN.
            // If slots 1 and 2 exist, the text is "type1:num1 name1;type2:num2 name2;", and a gap
            // at 3 hides any later slot.
            for (int asstSeq = 1; easEntryMap.get("asstActType" + asstSeq) != null; asstSeq++) {
                String asstType = (String)easEntryMap.get("asstActType" + asstSeq);
                String asstTypeName = (String)asstMap.get(asstType);
                String asstValNum = (String)easEntryMap.get("asstActNumber" + asstSeq);
                String asstValName = (String)easEntryMap.get("asstActName" + asstSeq);
                builder.append(asstTypeName).append(":").append(asstValNum).append(" ").append(asstValName)
                    .append(";");
            }
            subentry.set("easasst", builder.toString());

            // 辅助核算对比
            if (builder.length() > 0 && easChangeEntrys != null) {
                Map<Object, Object> easChangeAsst = new HashMap<>(16);

                String xhasstjson = (String)subentry.get("xhasstjson");
                Map<String, Object> xhAsst = new HashMap<>(16);
                if (StringUtils.isNotEmpty(xhasstjson)) {
                    xhAsst = (Map<String, Object>)JSONObject.parseObject(xhasstjson, Map.class);
                }
                Map<String, Map<String, Object>> assgrp =
                    (Map<String, Map<String, Object>>)easChangeEntrys.get("assgrp");
                if (MapUtils.isNotEmpty(assgrp)) {
                    // Each converted assist key is looked up in the xh JSON. Example: xh
                    // {"Customer":"C01"} against converted {"Customer":{"number":"C02"}} marks
                    // asstdiff, and a key missing on the xh side also differs.
                    for (Map.Entry<String, Map<String, Object>> entry : assgrp.entrySet()) {
                        String key = entry.getKey();
                        String asstNum = (String)xhAsst.get(key);

                        Map<String, Object> value = entry.getValue();
                        String number = (String)value.get("number");
                        easChangeAsst.put(key, number);

                        if (!StringUtils.equals(asstNum, number)) {
                            subentry.set("asstdiff", true);
                            ((DynamicObject)subentry.getParent()).set("linediff", true);
                        }
                    }
                } else if (MapUtils.isNotEmpty(xhAsst)) {
                    subentry.set("asstdiff", true);
                    ((DynamicObject)subentry.getParent()).set("linediff", true);
                }
                // Stores the converted numbers keyed like the xh JSON, so both sides can be shown
                // side by side.
                String easChangeAsstjSON = JSONObject.toJSONString(easChangeAsst);
                subentry.set("easasstjsonchange", easChangeAsstjSON);
            }

            String currencyNumber = (String)easEntryMap.get("currencyNumber");
            // An unknown currency number still yields "null(number)" through setBasedateStr.
            String currencyName = (String)easCurrencyMap.get(currencyNumber);
            String easCurrencyKey = setBasedateStr(currencyNumber, currencyName);
            subentry.set("eascurrent", easCurrencyKey);

            // 币别换算
            Map<String, Object> currencyChange = (Map<String, Object>)easChangeEntrys.get("currency");
            Object number = currencyChange.get("number");
            Object name = bdCurrencyNumNameMap.get(number);
            String currencyChangeKey = setBasedateStr((String)number, (String)name);
            subentry.set("eascurrentchange", currencyChangeKey);
            // 币别对比
            String xhcurrenty = subentry.getString("xhcurrent");
            // Compared as text, so both sides must use the same "name(number)" form.
            if (!StringUtils.equals(xhcurrenty, currencyChangeKey)) {
                ((DynamicObject)subentry.getParent()).set("linediff", true);
                subentry.set("currentdif", true);
            }

            String debitAmount = (String)easEntryMap.get("debitAmount");
            subentry.set("easdebitamount", debitAmount);
            // 借方原币 ，借方原币对比
            String xhDebitAmount = subentry.getString("xhdebitamount");
            // Converted debit is taken via toString, so it must be present. The comparison is
            // numeric: "100.00" equals "100".
            String debitori = easChangeEntrys.get("debitori").toString();
            subentry.set("easdebitamountchange", debitori);
            if (!amoutIsEqual(xhDebitAmount, debitori)) {
                ((DynamicObject)subentry.getParent()).set("linediff", true);
                subentry.set("xhdebitamountdif", true);
            }

            String creditAmount = (String)easEntryMap.get("creditAmount");
            subentry.set("eascreditamount", creditAmount);
            // 贷方原币 ，贷方原币对比
            String creditori = easChangeEntrys.get("creditori").toString();
            subentry.set("eascreditamountchange", creditori);
            String xhCreditAmount = subentry.getString("xhcreditamount");
            if (!amoutIsEqual(creditori, xhCreditAmount)) {
                ((DynamicObject)subentry.getParent()).set("linediff", true);
                subentry.set("xhcreditamountdif", true);
            }

            String originalAmount = (String)easEntryMap.get("originalAmount");
            subentry.set("easoriamount", originalAmount);
            // 原币对比
            BigDecimal easChangeOri = new BigDecimal(debitori).abs().add(new BigDecimal(creditori).abs());
            subentry.set("easoriamountchange", easChangeOri);
            String xhoriamount = subentry.getString("xhoriamount");
            if (!amoutIsEqual(xhoriamount, easChangeOri.toString())) {
                ((DynamicObject)subentry.getParent()).set("linediff", true);
                subentry.set("amountdif", true);
            }

            // 主表现金流量项目
            String primaryItem = (String)easCashentry.get("primaryItem");
            if (StringUtils.isNotEmpty(primaryItem)) {
                String primaryItemName = (String)easCashItemMap.get(primaryItem);
                String easPrimaryItemKey = setBasedateStr(primaryItem, primaryItemName);
                subentry.set("easmaincfitem", easPrimaryItemKey);
            }
            // 主表现金流量项目换算
            Map<String, Object> maincfitem = (Map<String, Object>)easChangeEntrys.get("maincfitem");
            // The cash-flow item is compared only when the converted entry has one.
            if (maincfitem != null) {
                String maincfitemNum = (String)maincfitem.get("number");
                String maincfitemName = (String)cashFlowItemNumNameMap.get(maincfitemNum);
                String maincfitemKey = setBasedateStr(maincfitemNum, maincfitemName);
                subentry.set("maincfitemchange", maincfitemKey);
                // 主表现金流量项目差异对比，主表现金流量项目
                String xhmaincfitem = subentry.getString("xhmaincfitem");
                if (!StringUtils.equals(xhmaincfitem, maincfitemKey)) {
                    ((DynamicObject)subentry.getParent()).set("linediff", true);
                    subentry.set("maincfitemdiff", true);
                }
            }
            // 主表现金流量项本位币，cashflowAmountLocal*primaryCoef
            String cashFlowAmountLocal = (String)easCashentry.get("cashflowAmountLocal");
            String primaryCoef = (String)easCashentry.get("primaryCoef");
            // Example: cashflowAmountLocal "500" with primaryCoef "-1" gives -500. If either is
            // missing or empty, it counts as 0 and the result is 0.
            BigDecimal cashAmout = amoutIsMultiply(cashFlowAmountLocal, primaryCoef);
            subentry.set("easmaincfamount", cashAmout);
            // 现金流量本位币差异对比
            String xhmaincfamount = subentry.getString("xhmaincfamount");
            // A missing converted amount is compared as 0, while the raw null is what gets stored
            // in easmaincfamountchange.
            Object maincfamountChange = easChangeEntrys.get("maincfamount");
            String mainChange;
            if (maincfamountChange != null) {
                mainChange = maincfamountChange.toString();
            } else {
                mainChange = "0";
            }
            subentry.set("easmaincfamountchange", maincfamountChange);
            if (!amoutIsEqual(xhmaincfamount, mainChange)) {
                ((DynamicObject)subentry.getParent()).set("linediff", true);
                subentry.set("maincfamountdiff", true);
            }

            // 对方现金流量项目
            String supplyItem = (String)easCashentry.get("supplyItem");
            if (StringUtils.isNotEmpty(supplyItem)) {
                String supplyItemName = (String)easCashItemMap.get(supplyItem);
                String easSupplyItemKey = setBasedateStr(supplyItem, supplyItemName);
                subentry.set("eassuppcfitem", easSupplyItemKey);
            } else {
                String fullInfoItem = (String)easCashentry.get("fullInfoItem");
                String fullInfoItemName = (String)easCashItemMap.get(fullInfoItem);
                String easSupplyItemKey = setBasedateStr(fullInfoItem, fullInfoItemName);
                subentry.set("eassuppcfitem", easSupplyItemKey);
            }

            // 对方现金流量项目换算
            Map<String, Object> suppcfitem = (Map<String, Object>)easChangeEntrys.get("suppcfitem");
            // The counter cash-flow item is compared only when the converted entry has one.
            if (suppcfitem != null) {
                String suppcfitemNum = (String)suppcfitem.get("number");
                String suppcfitemName = (String)cashFlowItemNumNameMap.get(suppcfitemNum);
                String suppcfitemKey = setBasedateStr(suppcfitemNum, suppcfitemName);
                subentry.set("eassuppcfitemchagne", suppcfitemKey);
                // 对方现金流量项目差异对比
                String xhsuppcfitem = subentry.getString("xhsuppcfitem");
                if (!StringUtils.equals(xhsuppcfitem, suppcfitemKey)) {
                    ((DynamicObject)subentry.getParent()).set("linediff", true);
                    subentry.set("suppcfitemdiff", true);
                }
            }

            // 对方本位币金额差异对比
            String xhsuppcfamount = subentry.getString("xhsuppcfamount");
            // As for the main amount, a missing converted counter amount is compared as 0 but
            // stored as null.
            Object suppcfamountChange = easChangeEntrys.get("suppcfamount");
            String suppcfChange;
            if (suppcfamountChange != null) {
                suppcfChange = suppcfamountChange.toString();
            } else {
                suppcfChange = "0";
            }
            subentry.set("eassuppcfamountchange", suppcfamountChange);
            if (!amoutIsEqual(xhsuppcfamount, suppcfChange)) {
                ((DynamicObject)subentry.getParent()).set("linediff", true);
                subentry.set("suppcfamountdiff", true);
            }

            StringBuilder builderCash = new StringBuilder();
            // Same numbered-slot scan as the line assists, but over the matched cash line.
            for (int cashAsstSeq = 1; easCashentry.get("asstActType" + cashAsstSeq) != null; cashAsstSeq++) {
                String asstType = (String)easCashentry.get("asstActType" + cashAsstSeq);
                String asstTypeName = (String)asstMap.get(asstType);
                String asstValNum = (String)easCashentry.get("asstActNumber" + cashAsstSeq);
                String asstValName = (String)easCashentry.get("asstActName" + cashAsstSeq);
                builderCash.append(asstTypeName).append(":").append(asstValNum).append(" ").append(asstValName)
                    .append(";");
            }
            // EAS现金流量辅助核算
            subentry.set("easmaincfassgrp", builderCash.toString());

            // The change JSON is written whenever this block runs, as {} when the xh cash-assist
            // JSON is empty or the converted maincfassgrp map is empty.
            if (easChangeEntrys != null) {
                Map<Object, Object> easChangeAsst = new HashMap<>(16);

                String xhmaincfassgrpjson = (String)subentry.get("xhmaincfassgrpjson");
                if (StringUtils.isNotEmpty(xhmaincfassgrpjson)) {
                    Map<String, Object> xhAsst = (Map<String, Object>)JSONObject.parseObject(xhmaincfassgrpjson, Map.class);
                    Map<String, Map<String, Object>> maincfassgrp =
                        (Map<String, Map<String, Object>>)easChangeEntrys.get("maincfassgrp");
                    if (MapUtils.isNotEmpty(maincfassgrp)) {
                        // Only keys present on the converted side are checked; an xh key with no
                        // converted counterpart is not flagged here.
                        for (Map.Entry<String, Map<String, Object>> entry : maincfassgrp.entrySet()) {
                            String key = entry.getKey();
                            String asstNum = (String)xhAsst.get(key);

                            Map<String, Object> value = entry.getValue();
                            String mainNumber = (String)value.get("number");
                            easChangeAsst.put(key, mainNumber);

                            if (!StringUtils.equals(asstNum, mainNumber)) {
                                subentry.set("maincfassgrpdiff", true);
                                ((DynamicObject)subentry.getParent()).set("linediff", true);
                            }
                        }
                    }
                }
                String easChangeAsstjSON = JSONObject.toJSONString(easChangeAsst);
                subentry.set("easmaincfassgrpchange", easChangeAsstjSON);
            }
        }
    }

    // easSeq 为分录序号与核算项序号使用下划线 拼接作为key
    private String setEASEntrySeq(Map<String, Object> easEntry) {
        // Example: entrySeq 3 with asstSeq missing, "" or "0" gives "3_1", and asstSeq "2" gives
        // "3_2". Only the string "0" is normalised; a numeric 0 gives "3_0", and a missing
        // entrySeq gives "null_1".
        String seq = String.valueOf(easEntry.get("entrySeq"));
        Object asstSeq = easEntry.get("asstSeq");
        if (asstSeq == null || "".equals(asstSeq) || "0".equals(asstSeq)) {
            asstSeq = "1";
        }
        return seq + "_" + asstSeq;
    }

    // easCashSeq 为分录序号,对冲科目序号，对方核算项序号，主表现金流量项目编码使用下划线 拼接作为key
    private String setEASCashEntrySeq(Map<String, Object> easCashEntry) {
        // Missing parts become empty strings. For example, entrySeq "2", oppAccountSeq "1", no
        // oppAsstSeq and primaryItem "A01" give "2_1__A01".
        Object seq = sTrDeal(easCashEntry.get("entrySeq"));
        Object oppAccountSeq = sTrDeal(easCashEntry.get("oppAccountSeq"));
        Object oppAsstSeq = sTrDeal(easCashEntry.get("oppAsstSeq"));
        Object primaryItem = sTrDeal(easCashEntry.get("primaryItem"));
        return seq + "_" + oppAccountSeq + "_" + oppAsstSeq + "_" + primaryItem;
    }

    /**
     * Replaces null with "" so the joined cash key never contains "null".
     */
    private Object sTrDeal(Object str) {
        if (str == null) {
            return "";
        }
        return str;
    }

    /**
     * Numeric equality with null or empty treated as 0, and compareTo ignores scale, so "0" equals
     * "" and "5.0" equals "5". Text that is not a number raises a RuntimeException naming both
     * values.
     */
    private boolean amoutIsEqual(String key1, String key2) {
        BigDecimal creditAmountBig = null;
        BigDecimal xhcreditoriBig = null;
        try {
            key1 = StringUtils.isEmpty(key1) ? "0" : key1;
            creditAmountBig = new BigDecimal(key1);
            key2 = StringUtils.isEmpty(key2) ? "0" : key2;
            xhcreditoriBig = new BigDecimal(key2);
        } catch (Exception e) {
            throw new RuntimeException("bigDecimal change fail :key1:" + key1 + ",key2:" + key2);
        }
        if (creditAmountBig.compareTo(xhcreditoriBig) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Multiplies two numeric strings, treating null or empty as 0. Unparsable text raises a
     * RuntimeException naming both values.
     */
    private BigDecimal amoutIsMultiply(String key1, String key2) {
        BigDecimal creditAmountBig = null;
        BigDecimal xhcreditoriBig = null;
        try {
            key1 = StringUtils.isEmpty(key1) ? "0" : key1;
            creditAmountBig = new BigDecimal(key1);
            key2 = StringUtils.isEmpty(key2) ? "0" : key2;
            xhcreditoriBig = new BigDecimal(key2);
        } catch (Exception e) {
            throw new RuntimeException("bigDecimal change fail :key1:" + key1 + ",key2:" + key2);
        }
        BigDecimal multiply = creditAmountBig.multiply(xhcreditoriBig);
        return multiply;
    }

}
