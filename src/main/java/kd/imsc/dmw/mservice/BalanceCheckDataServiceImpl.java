/*
 * Reconciles account balance data on two paths, and each returns a JSON string whose "errors"
 * entry is empty on success. setEasBalanceDetaildataDiff left-joins one bill's balance entries
 * with a second bill's rows on bill id and account number. It then writes a per-entry difference
 * flag and JSON, followed by a header flag, through SQL updates. getBalanceCheckData loads a
 * dmw_balancecheckdata bill, reads matching dmw_easbalance rows through an AlgoX job, fetches
 * ledger balances from the gl BalanceService and enriches them with assist-dimension text and
 * leaf-account data, then matches the two sides per account or per account plus dimension.
 * Matched, one-sided and merged rows are written into the bill's entryentity collection, where seq
 * numbers, merge groups and the isrowdiff/isallzero flags tie the later steps together, and the
 * bill is saved. Exceptions raised along either path are caught and reported in the returned JSON.
 */
package kd.imsc.dmw.mservice;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.imsc.dmw.entity.BalanceQueryParam;
import kd.imsc.dmw.helper.BalanceCheckDataHelper;
import kd.imsc.dmw.helper.BalanceCheckDataServiceHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.QueryServiceHelperUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * 科目余额明细数据差异获取、科目余额数据比对统计
 *
 */
public class BalanceCheckDataServiceImpl {
    /**
     * Shared by both public methods for stage timings and, on failure, the full message or stack
     * trace at info level.
     */
    private static final Log logger = LogFactory.getLog(BalanceCheckDataServiceImpl.class);
    /**
     * Session name passed to AlgoX.createSession when getEasBalanceDataSet builds its read job.
     */
    private static final String ALGOX_KEY = "datafetch_dmw_easbalance";

    /**
     * 比对科目余额数据与核算维度科目余额数据的明细差异，将差异更新到EAS的科目余额的明细表的差异字段上
     *
     * @param billId         单据ID
     * @param assgrpBillId   核算维度单据ID
     * @return String
     */
    public String setEasBalanceDetaildataDiff(String billId, String assgrpBillId) {
        // begin is reset after each checkpoint, so each logged figure, the final one included, is
        // the time of one stage, not of the whole call.
        long begin = System.currentTimeMillis();
        logger.info("setEasBalanceDetaildataDiff->begin " + begin);
        JSONObject resultJson = new JSONObject();
        String msg = "";
        try {
            // Empty or zero ids raise a KDBizException whose plain message is returned in
            // "errors". A non-numeric id makes Long.parseLong throw NumberFormatException, which
            // lands in the generic handler and returns a stack trace instead.
            if (StringUtil.isEmpty(billId) || StringUtil.isEmpty(assgrpBillId)
                    || Long.parseLong(billId) == 0L
                    || Long.parseLong(assgrpBillId) == 0L) {
                throw new KDBizException(ResManager.loadKDString("单据Id不能为空。", "BalanceCheckDataServiceImpl_7", "imsc-dmw-platform"));
            }

            // Any id that passed the check and is positive gives true, and a negative one gives
            // false. The two fetches below always receive opposite values of this flag.
            boolean isGroup = Long.parseLong(assgrpBillId) > 0L;

            DataSet srcDataSet = BalanceCheckDataServiceHelper.getEasBalanceDataSetByBillId(Long.parseLong(billId), !isGroup);
            DataSet assgrpDataSet = BalanceCheckDataServiceHelper.getEasBalanceDataSetByBillId(Long.parseLong(assgrpBillId), isGroup);
            logger.info("setEasBalanceDetaildataDiff->getEasBalanceDataSetByBillId->end " + (System.currentTimeMillis() - begin));
            begin = System.currentTimeMillis();

            // Keys are the prefixed entry fields of the left side, and values are the unprefixed
            // names taken from the joined side. The loop below reads both names from the same
            // joined row.
            Map<String, String> acmountFieldMap = getAmountFieldDiffMap();

            // The left join keeps every left row and attaches the right row whose srcbillid equals
            // the bill id and whose accountnumber equals the entry's. Only the amount columns
            // named by the map's values come from the right side, so unmatched rows carry nulls
            // there. The result is ordered by entry account number.
            DataSet balanceDataSet = srcDataSet.leftJoin(assgrpDataSet)
                    .on("id", "srcbillid")
                    .on("entryentity.accountnumber", "accountnumber")
                    .select(srcDataSet.getRowMeta().getFieldNames(), acmountFieldMap.values().toArray(new String[acmountFieldMap.size()]))
                    .finish()
                    .orderBy(new String[]{"entryentity.accountnumber"});

            // Each element is {flag, json, entry id}, in the order of the three placeholders in
            // the entry update statement.
            List<Object[]> paramsList = new ArrayList<>(16);
            // Bill-level flag. It stays "0" unless at least one amount of one entry differs, then
            // turns "1" and is written to the header row.
            String detaildatadiff = "0";
            try {
                while (balanceDataSet.hasNext()) {
                    Row balanceRow = balanceDataSet.next();
                    long entryId = balanceRow.getLong("entryentity.id");
                    // Rows whose entry id is not positive are skipped and produce no update.
                    if (entryId > 0L) {
                        JSONObject diffJson = new JSONObject();
                        for (Map.Entry<String, String> mapEntry : acmountFieldMap.entrySet()) {
                            // A missing joined value counts as zero, so an entry without a
                            // counterpart shows its whole left amount as the difference.
                            BigDecimal amount = balanceRow.getBigDecimal(mapEntry.getValue());
                            if (amount == null) {
                                amount = BigDecimal.ZERO;
                            }
                            // The difference is the left value minus the joined value. For
                            // example, left debitfor 100 and joined 80 give 20, and the JSON then
                            // holds entryentity.debitfor 100, debitfor 80 and debitfordiff 20.
                            BigDecimal diffAmount = balanceRow.getBigDecimal(mapEntry.getKey()).subtract(amount);
                            // compareTo ignores scale, so a difference such as 0.00 counts as none
                            // and adds nothing to the JSON.
                            if (diffAmount.compareTo(BigDecimal.ZERO) != 0) {
                                diffJson.put(mapEntry.getKey(), balanceRow.getBigDecimal(mapEntry.getKey()));
                                diffJson.put(mapEntry.getValue(), balanceRow.getBigDecimal(mapEntry.getValue()));
                                // Raw values are stored under both field names, and the difference
                                // goes under the joined name with a "diff" suffix.
                                diffJson.put(mapEntry.getValue() + "diff", diffAmount);
                                detaildatadiff = "1";
                            }
                        }

                        // Every visited entry is written. An entry without differences is
                        // therefore reset to "0" with a single-space JSON, which replaces whatever
                        // an earlier run stored.
                        String entryDetaildatadiff = "0";
                        String diffJSONString = " ";
                        if (!diffJson.isEmpty()) {
                            // Identifying fields are added only after the emptiness test, so they
                            // never make an entry without differences look like one with
                            // differences.
                            diffJson.put("entryentity.id", entryId);
                            diffJson.put("accountnumber", balanceRow.getString("entryentity.accountnumber"));
                            diffJson.put("accountname", balanceRow.getString("entryentity.accountname"));
                            entryDetaildatadiff = "1";
                            diffJSONString = diffJson.toJSONString();
                        }
                        paramsList.add(new Object[]{entryDetaildatadiff, diffJSONString, entryId});
                    }
                }
            } finally {
                // Runs whether the loop finishes or throws.
                srcDataSet.close();
            }
            logger.info("setEasBalanceDetaildataDiff->balanceDataSet->end " + (System.currentTimeMillis() - begin));
            begin = System.currentTimeMillis();
            boolean isSuccess = true;
            // With no entries collected, isSuccess stays true and only the header flag is written.
            if (!paramsList.isEmpty()){
                String updateEntrySql = "update t_dmw_easbalanceentry set fdetaildatadiff = ?,fdetaildatadiffjson_tag=? where fentryid = ?";
                int[] successCount = BalanceCheckDataHelper.executeBatch(DBRoute.of("imsc"), updateEntrySql, paramsList);
                // Success here only means the batch returned a non-empty count array; the
                // individual counts are not inspected.
                isSuccess = successCount != null && successCount.length > 0;
            }

            // The header is updated only after the entry batch succeeded. successBillId is added
            // only when both updates succeed.
            if (isSuccess){
                String updateSql = "update t_dmw_easbalance set fdetaildatadiff = ? where fid = ?";
                isSuccess = BalanceCheckDataHelper.execute(DBRoute.of("imsc"), updateSql, new Object[]{detaildatadiff ,Long.parseLong(billId)});
                if (isSuccess){
                    resultJson.put("successBillId", billId);
                }
            }
            if (!isSuccess) {
                // This message is returned in "errors" while successBillId is absent, so callers
                // can tell which bill failed.
                msg = String.format(ResManager.loadKDString("更新科目余额数据的明细数据差异失败:%s", "BalanceCheckDataServiceImpl_8", "imsc-dmw-platform"), billId);
            }
        } catch (KDBizException ex) {
            // Business exceptions return just their text. Any other exception returns and logs the
            // full stack trace.
            msg = ex.getMessage();
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            msg = sw.toString();
            logger.info(msg);
        }
        // "errors" is always present; an empty string means both updates ran.
        resultJson.put("errors", msg);
        logger.info("setEasBalanceDetaildataDiff->end " + (System.currentTimeMillis() - begin));
        return resultJson.toJSONString();
    }

    /**
     * 比对科目余额数据和星瀚总账余额的差异，将差异保存到EAS科目余额数据的 EAS科目余额核对数据 上
     *
     * @param billId             单据ID
     * @param checkcurrencynumber 核对币种
     * @param xhorgid            星瀚组织（总账）
     * @param xhbooktypeid       星瀚的账簿类型（总账）
     * @param xhperiodtypeid     星瀚期间类型（总账）
     * @param xhperiodnumber     星瀚会计期间（总账）
     * @param xhcurrencyid       星瀚币种
     * @return String
     */
    public String getBalanceCheckData(String billId, String checkcurrencynumber, String xhorgid, String xhbooktypeid,
                                      String xhperiodtypeid, String xhperiodnumber, String xhcurrencyid) {
        JSONObject resultJson = new JSONObject();
        long begin = System.currentTimeMillis();
        logger.info("getBalanceCheckData->begin " + begin);
        String msg = "";
        // Parameter summary such as "billId:…;checkcurrencynumber:…;" that is prefixed to every
        // failure log line so the failing call can be identified.
        String valueStr = String.format(
                "%1$s:%2$s;%3$s:%4$s;%5$s:%6$s;%7$s:%8$s;%9$s:%10$s;%11$s:%12$s;%13$s:%14$s;",
                "billId", billId,
                "checkcurrencynumber", checkcurrencynumber,
                "xhorgid", xhorgid,
                "xhbooktypeid", xhbooktypeid,
                "xhperiodtypeid", xhperiodtypeid,
                "xhperiodnumber", xhperiodnumber,
                "xhcurrencyid", xhcurrencyid);
        // Declared outside the try so that both handlers can still queue the loaded bill for
        // saving. billList holds whatever the save step persists.
        DynamicObject checkDataDynObj = null;
        List<DynamicObject> billList = new ArrayList<>(2);
        try {
            // 核对币种、星瀚的组织、星瀚的账簿类型、星瀚的期间类型、星瀚的会计期间、星瀚的币种校验且不能为空
            if (StringUtil.isEmpty(checkcurrencynumber)
                    || StringUtil.isEmpty(xhorgid)
                    || StringUtil.isEmpty(xhbooktypeid)
                    || StringUtil.isEmpty(xhperiodtypeid)
                    || StringUtil.isEmpty(xhperiodnumber)
                    || StringUtil.isEmpty(xhcurrencyid)) {
                throw new KDBizException(ResManager.loadKDString("核对币种、星瀚的组织、星瀚的账簿类型、星瀚的期间类型、星瀚的会计期间、星瀚的币种不能为空。",
                        "BalanceCheckDataServiceImpl_6",
                        "imsc-dmw-platform"));
            }

            // billId is not checked for emptiness above. A non-numeric value throws before the
            // bill loads, and then nothing is saved.
            checkDataDynObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(billId)), "dmw_balancecheckdata");
            // A missing bill becomes a business message, and there is nothing to save.
            if (checkDataDynObj == null) {
                throw new KDBizException(ResManager.loadKDString("EAS科目余额核对数据未生成进行中的数据，请检查数据。","BalanceCheckDataServiceImpl_0","imsc-dmw-platform"));
            }

            long begin1 = System.currentTimeMillis();

            // 1，获取EAS科目余额数据
            logger.info("getBalanceCheckData->getEasBalanceDataSet->begin " + begin1);
            // Throws a KDBizException when the matching source balance is absent or still being
            // fetched. The handler below then ends the run.
            DataSet easBalanceDataSet = getEasBalanceDataSet(billId, checkcurrencynumber, checkDataDynObj);
            logger.info("getBalanceCheckData->getEasBalanceDataSet->end " + (System.currentTimeMillis() - begin1));
            begin1 = System.currentTimeMillis();

            // 2，根据参数组织，账簿类型，币种，会计期间，获取总账中余额数据
            logger.info("getBalanceCheckData->queryGlBalanceByService->begin " + begin1);
            // Gives an empty list rather than null when the service returns nothing.
            List<Map<String, Object>> glBalanceDataList = queryGlBalanceByService(xhorgid, xhbooktypeid, xhperiodtypeid, xhperiodnumber, xhcurrencyid);
            logger.info("getBalanceCheckData->queryGlBalanceByService->end " + (System.currentTimeMillis() - begin1));

            // 3，获取总账余额对应的核算维度和科目信息
            Map<String, Tuple<String, Map<String, String>>> assistMap = getAssistMap(glBalanceDataList);
            Map<String, Map<String, Object>> accountInfoMap = getAccountInfoMap(glBalanceDataList);

            // 4，通过内存表关联星瀚(总账)的科目代码，核算项目和外币币别，获得星瀚(总账)的余额等数据
            begin1 = System.currentTimeMillis();
            logger.info("getBalanceCheckData->getGlBalanceDataList->begin " + begin1);
            // Each row is a plain map whose seq value later identifies it in the matched-seq sets.
            List<Map<String, Object>> balanceDataList = getGlBalanceDataList(glBalanceDataList, assistMap, accountInfoMap);
            logger.info("getBalanceCheckData->getGlBalanceDataList->end " + (System.currentTimeMillis() - begin1));

            // 5，比对星瀚，EAS科目余额差异
            begin1 = System.currentTimeMillis();
            logger.info("getBalanceCheckData->createCheckDataDetailList->begin " + begin1);
            // The returned list holds checkDataDynObj itself, with its entryentity rebuilt.
            billList.addAll(createCheckDataDetailList(easBalanceDataSet, balanceDataList, accountInfoMap, checkDataDynObj));
            logger.info("getBalanceCheckData->createCheckDataDetailList->end "
                    + (System.currentTimeMillis() - begin1));
        } catch (KDBizException ex) {
            // On a business error the bill's entries are cleared and the bill is still queued, so
            // the saved bill carries no rows from this run or an earlier one. If the bill never
            // loaded, nothing is queued.
            msg = ex.getMessage();
            logger.info(valueStr + msg);
            if (checkDataDynObj != null) {
                DynamicObjectCollection accountCheckEntryColl = checkDataDynObj.getDynamicObjectCollection("entryentity");
                accountCheckEntryColl.clear();
                billList.add(checkDataDynObj);
            }
        } catch (Exception e) {
            // The same cleanup applies to any other exception, with the stack trace as the
            // message.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            msg = sw.toString();
            logger.info(valueStr + msg);
            if (checkDataDynObj != null) {
                DynamicObjectCollection accountCheckEntryColl = checkDataDynObj.getDynamicObjectCollection("entryentity");
                accountCheckEntryColl.clear();
                billList.add(checkDataDynObj);
            }
        }

        // A separate try, so that a save failure is reported after the matching phase has already
        // set or left msg.
        try {
            // 6，保存核对数据并生成结果值
            List<Object> pkIdList = new ArrayList<>(16);
            // "rows" stays an empty list when nothing was queued or the save failed.
            if(!billList.isEmpty()){
                OperationResult optResult = SaveServiceHelper.saveOperate("dmw_balancecheckdata",
                        billList.toArray(new DynamicObject[billList.size()]),
                        CommonUtils.getOperateOption(true));
                if (!optResult.isSuccess()) {
                    // A failed save replaces any earlier message with the save error detail.
                    msg = CommonUtils.getErrDetail(optResult);
                } else {
                    pkIdList = optResult.getSuccessPkIds();
                }
            }
            resultJson.put("rows", pkIdList);
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            // An exception during saving is appended to the earlier message rather than replacing
            // it.
            msg = msg + sw.toString();
            logger.info(valueStr + msg);
        }
        // "errors" is always present; empty means the bill was built and saved.
        resultJson.put("errors", msg);
        logger.info("getBalanceCheckData->end " + (System.currentTimeMillis() - begin));
        return resultJson.toJSONString();
    }

    /**
     * 根据EAS科目余额数据和星瀚(总账)科目余额数据进行核对差异计算，
     * 核对后的数据填充到余额核对数据的分录上，再进行科目合并计算。
     *
     * @param easBalanceDataSet EAS科目余额数据
     * @param balanceDataList 星瀚(总账)余额数据
     * @param accountInfoMap 关联科目数据
     * @param checkDataDynObj 科目余额核对数据
     * @return 待保存的科目余额核对数据
     *
     * @exception IOException 解析JSON失败
     */
    private List<DynamicObject> createCheckDataDetailList(DataSet easBalanceDataSet, List<Map<String, Object>> balanceDataList,
                                                          Map<String, Map<String, Object>> accountInfoMap,
                                                          DynamicObject checkDataDynObj) throws IOException {
        // Each merge map collects, per grouping key, the seq numbers of entries that share the
        // key, and a key with two or more seqs later becomes a merge group. The matched sets hold
        // the seq of every ledger row that some source row used, so the unused ledger rows can be
        // appended afterwards.
        Map<String, List<Integer>> accountMergeSeqMap = new HashMap<>(16);
        Map<String, List<Integer>> assgrpMergeSeqMap = new HashMap<>(16);

        Set<Integer> accountXhMatchSeqSet = new HashSet<>(16);
        Set<Integer> assgrpXhMatchSeqSet = new HashSet<>(16);

        // Each source amount field of a check entry maps to [ledger field, difference field].
        Map<String, List<String>> fieldMap = getAmountFieldMap();

        // Conversion rules are stored on the bill as a JSON list of string maps. The keys read
        // below are srcacctnum, taracctnum, srcasst, tarasst, srcassgrpnumber and tarassgrpnumber.
        // An empty value leaves the list empty, and account numbers are then compared unchanged.
        String accountconverjson = checkDataDynObj.getString("accountconverjson_tag");
        List<LinkedHashMap<String, String>> accountConvertList = new ArrayList<>(16);
        if (StringUtil.isNotEmpty(accountconverjson)) {
            accountConvertList = (List<LinkedHashMap<String, String>>) JSONUtils.cast(accountconverjson, List.class);
        }

        // 遍历EAS科目余额数据，与星瀚(总账)科目余额数据进行比对
        DynamicObjectCollection accountCheckEntryColl = checkDataDynObj.getDynamicObjectCollection("entryentity");
        // Entries are rebuilt from scratch. Each new entry's seq is the collection size plus one,
        // which stays unique only because the collection starts empty here.
        accountCheckEntryColl.clear();
        // The bill flag chooses the post-processing below, and the per-row flag chooses the
        // matcher. They agree because getEasBalanceDataSet filters source rows on this same bill
        // flag.
        boolean isContainAssgrp = checkDataDynObj.getBoolean("iscontainassgrp");
        try {
            while (easBalanceDataSet.hasNext()) {
                Row easBalanceRow = easBalanceDataSet.next();
                String easAccountNumer = easBalanceRow.getString("entryentity.accountnumber");
                String convertAccountNumber = easAccountNumer;
                List<Map<String, String>> destAccountConvertList = new ArrayList<>(16);

                if (!CommonUtils.isNull(accountConvertList)) {
                    // The first rule whose srcacctnum equals the source account supplies the
                    // ledger account number to look for. All rules for that account are kept for
                    // dimension conversion. For example, a rule 1001→1002 makes source account
                    // 1001 look for ledger rows of account 1002.
                    destAccountConvertList = accountConvertList.stream().filter(
                            o -> easAccountNumer.equals(o.get("srcacctnum"))).collect(Collectors.toList());
                    if (!CommonUtils.isNull(destAccountConvertList)) {
                        convertAccountNumber = destAccountConvertList.get(0).get("taracctnum");
                    }
                }
                // An effectively final copy, as the lambdas below require.
                String convertXhAccountNumber = convertAccountNumber;
                if (easBalanceRow.getBoolean("iscontainassgrp")) {
                    // Takes all ledger rows of the converted account whatever their dimensions;
                    // matchBalanceByAccountAssgrp then filters by dimension.
                    List<Map<String, Object>> xhAssgrapDataList = balanceDataList.stream().filter(
                            o -> convertXhAccountNumber.equals(o.get("accountnumber"))).collect(Collectors.toList());
                    matchBalanceByAccountAssgrp(xhAssgrapDataList, easBalanceRow, accountCheckEntryColl, destAccountConvertList, assgrpMergeSeqMap, assgrpXhMatchSeqSet);
                } else {
                    // EAS科目余额不包含核算维度
                    List<Map<String, Object>> xhAccountDataList = balanceDataList.stream().filter(
                            o -> convertXhAccountNumber.equals(o.get("accountnumber"))).collect(Collectors.toList());
                    // This matcher sums all ledger rows of the account into one comparison entry.
                    matchBalanceByAccount(xhAccountDataList, easBalanceRow, fieldMap, accountCheckEntryColl, accountMergeSeqMap, accountXhMatchSeqSet);
                }
            }
        } finally {
            // Closed even when matching throws, for example on an unmapped dimension.
            easBalanceDataSet.close();
        }

        List<DynamicObject> billList = new ArrayList<>(2);

        if (isContainAssgrp) {
            // 未比对的星瀚的核算维度放到余额核对表，填充相关数据
            List<Map<String, Object>> assgrpXhDataList = balanceDataList.stream().filter(o -> !assgrpXhMatchSeqSet.contains(o.get("seq"))).collect(Collectors.toList());
            if (!CommonUtils.isNull(assgrpXhDataList)) {
                for (Map<String, Object> balanceDataMap : assgrpXhDataList) {
                    Map<String, Object> checkDataMap = new HashMap<>(100);
                    checkDataMap.put("seq", accountCheckEntryColl.size() + 1);
                    setBalanceCheckDataMap(checkDataMap, null, balanceDataMap, true);

                    // 余额核对表添加相关信息
                    DynamicObject entryDynObj = accountCheckEntryColl.addNew();
                    for (Map.Entry<String, Object> mapEntry : checkDataMap.entrySet()) {
                        entryDynObj.set(mapEntry.getKey(), mapEntry.getValue());
                    }
                }
            }

            // Keys shared by two or more entries, meaning several source rows matched the same
            // ledger account and dimension JSON, become merge groups labelled G1000, G1001 and so
            // on.
            List<List<Integer>> assgrpMergeList = assgrpMergeSeqMap.values().stream().filter(o -> o.size() > 1).collect(Collectors.toList());
            //设置合并列标识、合并号、差异数据
            setMergeGroupNo(accountCheckEntryColl, fieldMap, assgrpMergeList, true);
            // The bill is flagged when any entry differs. Every entry carries isrowdiff because
            // setBalanceCheckDataMap always writes it.
            checkDataDynObj.set("isdiff", accountCheckEntryColl.stream().anyMatch( o -> (Boolean)o.get("isrowdiff")));
            billList.add(checkDataDynObj);
        } else {
            // Without dimensions the unused ledger rows are also added, registered under ledger
            // account plus "_3". Matched entries use "_1" and source-only entries "_2", so the
            // three kinds never share a merge group.
            List<Map<String, Object>> accountXhDataList = balanceDataList.stream().filter(o -> !accountXhMatchSeqSet.contains(o.get("seq"))).collect(Collectors.toList());
            if (!CommonUtils.isNull(accountXhDataList)) {
                for (Map<String, Object> balanceDataMap : accountXhDataList) {
                    Map<String, Object> checkDataMap = new HashMap<>(100);
                    int seq = accountCheckEntryColl.size() + 1;
                    checkDataMap.put("seq", seq);
                    setBalanceCheckDataMap(checkDataMap, null, balanceDataMap, false);

                    DynamicObject entryDynObj = accountCheckEntryColl.addNew();
                    for (Map.Entry<String, Object> mapEntry : checkDataMap.entrySet()) {
                        entryDynObj.set(mapEntry.getKey(), mapEntry.getValue());
                    }
                    String xhAccountNumer = balanceDataMap.get("accountnumber") + "_3";
                    List<Integer> seqList = accountMergeSeqMap.get(xhAccountNumer);
                    if (CommonUtils.isNull(seqList)) {
                        seqList = new ArrayList<>(16);
                        accountMergeSeqMap.put(xhAccountNumer, seqList);
                    }
                    seqList.add(seq);
                }
            }
            // Groups are labelled first. setMergeAccount then collapses rows inside a group that
            // share both account numbers and recomputes each group's differences and flags.
            List<List<Integer>> accountMergeList = accountMergeSeqMap.values().stream().filter(o -> o.size() > 1).collect(Collectors.toList());
            //设置合并列标识、合并号
            setMergeGroupNo(accountCheckEntryColl, fieldMap, accountMergeList, true);

            setMergeAccount(accountCheckEntryColl, fieldMap, accountMergeList);
            checkDataDynObj.set("isdiff", accountCheckEntryColl.stream().anyMatch( o -> (Boolean)o.get("isrowdiff")));
            billList.add(checkDataDynObj);
        }

        return billList;
    }

    /**
     * 总账查询
     *
     * @param xhorgid 星瀚的组织（总账）
     * @param xhbooktypeid 星瀚的账簿类型（总账）
     * @param xhperiodtypeid 星瀚的期间类型（总账）
     * @param xhperiodNumber 星瀚的会计期间（总账）
     * @param xhcurrencyid 星瀚的币种
     *
     * @return 余额数据
     *
     * @exception IOException 解析JSON失败
     */

    private List<Map<String, Object>> queryGlBalanceByService(String xhorgid, String xhbooktypeid, String xhperiodtypeid, String xhperiodNumber, String xhcurrencyid) throws IOException {
        BalanceQueryParam param = new BalanceQueryParam();
        // Ids are parsed as longs. A non-numeric id throws NumberFormatException, which the caller
        // reports as a stack trace.
        param.setOrgId(Long.parseLong(xhorgid));
        param.setBookTypeId(Long.parseLong(xhbooktypeid));
        param.setCurrencyId(Long.parseLong(xhcurrencyid));

        // The period id is resolved from bd_period by period type and period number, taking at
        // most one primary key. No match is a business error naming the period number.
        QFilter filter = new QFilter("periodtype", "=", Long.parseLong(xhperiodtypeid));
        filter.and("number", "=", xhperiodNumber);
        List<Object> pkList = QueryServiceHelperUtils.queryPrimaryKeys("bd_period", filter.toArray(), null, 1);
        if (!CommonUtils.isNull(pkList)) {
            param.setPeriodId(Long.parseLong(pkList.get(0).toString()));
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("不存在会计期间编码为：%s的会计期间数据，请检查数据。","BalanceCheckDataServiceImpl_1","imsc-dmw-platform"), xhperiodNumber));
        }
        param.setSpecialAccount(false);

        // 设置返回的字段
        param.addSelector("assgrp");
        param.getSelector().addAll(Arrays.asList("beginfor","beginlocal","debitfor","debitlocal","creditfor",
                "creditlocal","yeardebitfor","yeardebitlocal","yearcreditfor","yearcreditlocal","endfor","endlocal",
                "org","org.number","booktype","booktype.number","period","period.number","account","currency",
                "currency.number","assgrp"));

        // 设置分组字段
        List<String> groupList = Arrays.asList("account", "assgrp", "period", "period.number","currency",
                "currency.number","currency.name","org","org.number","booktype","booktype.number");
        param.getGroupBy().addAll(groupList);

        logger.info("queryGlBalanceByService->BalanceQueryParam " + param.toString());
        // 返回是JSON字符串，如：[{"key1":"","key2":""},{}]
        String result = (String) DispatchServiceHelper.invokeBizService(
                "fi",
                "gl",
                "BalanceService",
                "getBalance",
                new Object[]{param.toString()});
        List<Map<String, Object>> glBalanceDataList = (List<Map<String, Object>>) JSONUtils.cast(result, List.class);

        if (glBalanceDataList == null) {
            glBalanceDataList = new ArrayList<>(0);
        }

        return glBalanceDataList;
    }

    /**
     * 将总账余额数据关联核算维度和科目信息，转换为余额数据列表
     *
     * @param dataList 总账余额数据
     * @param assistMap 核算维度ID与核算维度名称、核算项的对应关系
     * @param accountInfoMap 科目关联信息
     *
     * @return 余额数据
     */

    private List<Map<String, Object>> getGlBalanceDataList(List<Map<String, Object>> dataList
            , Map<String, Tuple<String, Map<String, String>>> assistMap, Map<String, Map<String, Object>> accountInfoMap) throws IOException {
        // Schema of the in-memory dataset. The names must match the keys the matchers and
        // setBalanceCheckDataMap read from each row map, such as seq, accountnumber, accountdc,
        // assgrpjson and currency.number. The declared types decide which Java type each map value
        // has, so the later casts to Integer and BigDecimal depend on them.
        List<Field> fieldList = new ArrayList<>(8);
        fieldList.add(new Field("seq", DataType.IntegerType));
        fieldList.add(new Field("account", DataType.LongType));
        fieldList.add(new Field("accountnumber", DataType.StringType));
        fieldList.add(new Field("accountname", DataType.StringType));
        fieldList.add(new Field("accountdc", DataType.IntegerType));
        fieldList.add(new Field("assgrp", DataType.LongType));
        fieldList.add(new Field("assgrpjson", DataType.StringType));
        fieldList.add(new Field("assgrpname", DataType.StringType));
        fieldList.add(new Field("beginfor", DataType.BigDecimalType));
        fieldList.add(new Field("beginlocal", DataType.BigDecimalType));
        fieldList.add(new Field("booktype", DataType.LongType));
        fieldList.add(new Field("booktype.number", DataType.StringType));
        fieldList.add(new Field("debitfor", DataType.BigDecimalType));
        fieldList.add(new Field("debitlocal", DataType.BigDecimalType));
        fieldList.add(new Field("creditfor", DataType.BigDecimalType));
        fieldList.add(new Field("creditlocal", DataType.BigDecimalType));
        fieldList.add(new Field("currency", DataType.LongType));
        fieldList.add(new Field("currency.number", DataType.StringType));
        fieldList.add(new Field("currency.name", DataType.StringType));
        fieldList.add(new Field("endfor", DataType.BigDecimalType));
        fieldList.add(new Field("endlocal", DataType.BigDecimalType));
        fieldList.add(new Field("org", DataType.LongType));
        fieldList.add(new Field("org.number", DataType.StringType));
        fieldList.add(new Field("period", DataType.BigDecimalType));
        fieldList.add(new Field("period.number", DataType.BigDecimalType));
        fieldList.add(new Field("yeardebitfor", DataType.BigDecimalType));
        fieldList.add(new Field("yeardebitlocal", DataType.BigDecimalType));
        fieldList.add(new Field("yearcreditfor", DataType.BigDecimalType));
        fieldList.add(new Field("yearcreditlocal", DataType.BigDecimalType));

        // The helper receives the raw rows and both lookups and returns a dataset with this
        // schema.
        DataSet dataSet = BalanceCheckDataHelper.getGlBalanceDataSet(fieldList, dataList, assistMap, accountInfoMap);
        logger.info("getGlBalanceDataList->dataList " + dataList.size());
        List<Map<String, Object>> balanceDataList = new ArrayList<>(16);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Each row becomes a map with one key per schema field, even when the value is
                // null.
                Map<String, Object> rowData = new HashMap<>(fieldList.size());
                for (Field field : fieldList) {
                    rowData.put(field.getName(), row.get(field.getName()));
                }
                balanceDataList.add(rowData);
            }
            logger.info("getGlBalanceDataList->balanceDataList " + balanceDataList.size());
        } finally {
            dataSet.close();
        }

        return balanceDataList;
    }

    /**
     * Collects the distinct account ids of the ledger rows and loads number, name and dc for those
     * that are leaf accounts in bd_accountview. Ledger rows whose account is not a leaf get no
     * entry. The dc text is parsed to int and later read back as accountdc, where 1 selects the
     * debit columns and any other value the credit columns.
     */
    private Map<String, Map<String, Object>> getAccountInfoMap(List<Map<String, Object>> glBalanceDataList) throws IOException {
        Map<String, Map<String, Object>> accountInfoMap = new HashMap<>(16);
        //获取总账的科目，余额方向
        Set<Long> accountIdSet = glBalanceDataList.stream().map(
                o -> Long.parseLong(o.get("account").toString())).collect(Collectors.toSet());
        QFilter filter = new QFilter("id", "in", accountIdSet);
        filter.and("isleaf", "=", "1");
        DynamicObjectCollection accountColl = QueryServiceHelperUtils.query("bd_accountview", "id,number,name,dc", filter.toArray());
        for (DynamicObject accountDynObj : accountColl) {
            Map<String, Object> map = new HashMap<>(2);
            map.put("accountnumber", accountDynObj.getString("number"));
            map.put("accountname", accountDynObj.getString("name"));
            // dc must be integer text, or Integer.parseInt throws and the whole run ends in the
            // generic handler.
            map.put("accountdc", Integer.parseInt(accountDynObj.getString("dc")));
            // Keyed by id text, so lookups must use the account id as a string.
            accountInfoMap.put(accountDynObj.getString("id"), map);
        }
        return accountInfoMap;
    }

    /**
     * For each assgrp id of the ledger rows, builds a display name and a map from assist type
     * number to value number. Each assgrp's assvals JSON maps flex fields to values. Every flex
     * field is looked up in the full bd_asstacttype list, where free values are kept as text and
     * other values are resolved through the table named by valuesource.
     */
    private Map<String, Tuple<String, Map<String, String>>> getAssistMap(List<Map<String, Object>> glBalanceDataList) throws IOException {
        Map<String, Tuple<String, Map<String, String>>> assistMap = new HashMap<>(16);
        //获取总账的核算维度
        Set<Long> assgrpIdSet = glBalanceDataList.stream().map(o -> Long.parseLong(o.get("assgrp").toString())).collect(Collectors.toSet());
        // All assist types are loaded once, unfiltered, and scanned again for every flex field of
        // every assgrp.
        DynamicObjectCollection asstActItemColl = QueryServiceHelperUtils.query("bd_asstacttype", "valuetype,valuesource,flexfield,assistanttype,name,number", null);
        DynamicObjectCollection assGrpValueColl = QueryServiceHelperUtils.query("gl_assist", "assvals,id", new QFilter("id", "in", assgrpIdSet).toArray());

        // Reused for every assgrp; setLength(0) resets it before each one.
        StringBuilder assgrpNameBuilder = new StringBuilder();
        for (DynamicObject assGrpValueDynObj : assGrpValueColl) {
            Map<String, Object> assValsMap = (Map<String, Object>) JSONUtils.cast(assGrpValueDynObj.getString("assvals"), Map.class);
            assgrpNameBuilder.setLength(0);
            Map<String, String> asstActTypeMap = new HashMap<>(16);
            for (Map.Entry<String, Object> mapEntry : assValsMap.entrySet()) {
                String key = mapEntry.getKey();
                // toString accepts numeric as well as text values from the JSON.
                String flexfieldValue = mapEntry.getValue().toString();
                for (DynamicObject actItemDynObj : asstActItemColl) {
                    if (key.equals(actItemDynObj.getString("flexfield"))) {
                        // Each item contributes "name:value;". For example, a type named Project
                        // with free value P7 yields "Project:P7;".
                        assgrpNameBuilder.append(actItemDynObj.getString("name")).append(":");
                        String valuetype = actItemDynObj.getString("valuetype");
                        if ("3".equals(valuetype)) {
                            //自由核算项
                            asstActTypeMap.put(actItemDynObj.getString("number"), flexfieldValue);
                            assgrpNameBuilder.append(flexfieldValue).append(";");
                        } else {
                            //固定核算项,根据核算项类型到数据源表取编码
                            DynamicObjectCollection dynColl = QueryServiceHelperUtils.query(actItemDynObj.getString("valuesource")
                                    , "number,name", new QFilter("id", "=", Long.parseLong(flexfieldValue)).toArray());
                            if (!CommonUtils.isNull(dynColl)) {
                                asstActTypeMap.put(actItemDynObj.getString("number"), dynColl.get(0).getString("number"));
                                assgrpNameBuilder.append(dynColl.get(0).getString("number")).append(" ").append(dynColl.get(0).getString("name")).append(";");
                            }
                        }
                    }
                }
            }

            // An assgrp whose items all failed to resolve gets no entry at all.
            if (!asstActTypeMap.isEmpty()) {
                assistMap.put(assGrpValueDynObj.getString("id"), new Tuple<>(assgrpNameBuilder.toString(), asstActTypeMap));
            }
        }
        return assistMap;
    }

    /**
     * Reads the source balance rows whose easorgnumber, booktypenumber, periodtypenumber,
     * periodnumber and iscontainassgrp equal the check bill's, and whose entry currency is the
     * requested one. Before reading, it checks one matching header's excutestatus. The select list
     * comes from the dmw_easbalance metadata, and the data is read through an AlgoX job committed
     * by the helper.
     */
    private DataSet getEasBalanceDataSet(String billId, String checkcurrencynumber, DynamicObject checkDataDynObj) {
        JobSession job = AlgoX.createSession(ALGOX_KEY);
        List<String> fieldKeyList = new ArrayList<>(16);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("dmw_easbalance");
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        // Every header property and every entry property with a non-empty alias is selected. Entry
        // properties are qualified with the entry name, which gives keys such as
        // entryentity.accountnumber that the matchers read.
        for (IDataEntityProperty propertity : properties) {
            if (propertity instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) propertity;
                DataEntityPropertyCollection entryPros = entryProp.getDynamicCollectionItemPropertyType().getProperties();
                for (IDataEntityProperty pro : entryPros) {
                    if (StringUtil.isNotEmpty(pro.getAlias())) {
                        fieldKeyList.add(String.join(".", propertity.getName(), pro.getName()));
                    }
                }
            } else {
                if (StringUtil.isNotEmpty(propertity.getAlias())) {
                    fieldKeyList.add(propertity.getName());
                }
            }
        }

        String easorgnumber = checkDataDynObj.getString("easorgnumber");
        String booktypenumber = checkDataDynObj.getString("booktypenumber");
        String periodtypenumber = checkDataDynObj.getString("periodtypenumber");
        String periodnumber = checkDataDynObj.getString("periodnumber");
        boolean iscontainassgrp = checkDataDynObj.getBoolean("iscontainassgrp");
        // 拼接查询字段
        String selectFields = String.join(",", fieldKeyList);
        QFilter qFilter = new QFilter("easorgnumber", "=", easorgnumber);
        qFilter.and(new QFilter("booktypenumber", "=", booktypenumber));
        qFilter.and(new QFilter("periodtypenumber", "=", periodtypenumber));
        qFilter.and(new QFilter("periodnumber", "=", periodnumber));
        qFilter.and(new QFilter("entryentity.currencyfornumber", "=", checkcurrencynumber));
        qFilter.and(new QFilter("iscontainassgrp", "=", iscontainassgrp));

        // Only the excutestatus of one matching header is read. No header, status "0" or "3" give
        // the error asking to fetch the balance first, status "1" gives the still-fetching error,
        // and any other status lets the read proceed.
        DynamicObjectCollection balanceDynColl = QueryServiceHelperUtils.query("dmw_easbalance",
                "excutestatus", qFilter.toArray(), null, 1);
        if (CommonUtils.isNull(balanceDynColl)
                || "0".equals(balanceDynColl.get(0).getString("excutestatus"))
                || "3".equals(balanceDynColl.get(0).getString("excutestatus"))) {
            throw new KDBizException(ResManager.loadKDString("未成功获取到EAS科目余额数据，请先获取科目余额数据。",
                    "BalanceCheckDataServiceImpl_2",
                    "imsc-dmw-platform"));
        } else {
            String excuteStatus = balanceDynColl.get(0).getString("excutestatus");
            if ("1".equals(excuteStatus)) {
                throw new KDBizException(ResManager.loadKDString("EAS科目余额数据当前在获取执行中，请稍后再试。",
                        "BalanceCheckDataServiceImpl_3",
                        "imsc-dmw-platform"));
            }
        }

        // 1，获取EAS科目余额数据
        DataSetX balanceDataSetX = job.fromInput(new Input[]{new OrmInput("dmw_easbalance",
                "dmw_easbalance",
                selectFields,
                qFilter.toArray())});

        return BalanceCheckDataHelper.jobSessionCommit(job, balanceDataSetX);
    }

    /**
     * Builds one check entry for a source row without dimensions. When the converted account has
     * ledger rows, their ledger amounts are summed into one entry registered under ledger account
     * plus "_1". Otherwise a source-only entry is registered under source account plus "_2".
     */
    private void matchBalanceByAccount(List<Map<String, Object>> xhAccountDataList, Row easBalanceRow
            , Map<String, List<String>> fieldMap, DynamicObjectCollection accountCheckEntryColl
            , Map<String, List<Integer>> accountMergeSeqMap, Set<Integer> accountXhMatchSeqSet) {
        if (!CommonUtils.isNull(xhAccountDataList)) {
            List<Map<String, Object>> checkDataList = new ArrayList<>(xhAccountDataList.size());
            // Each ledger row gets a full comparison map and is marked as used, so it is not
            // appended again as ledger-only.
            for (Map<String, Object> xhAccountMap : xhAccountDataList) {
                Map<String, Object> checkDataDetailMap = new HashMap<>(100);
                setBalanceCheckDataMap(checkDataDetailMap, easBalanceRow, xhAccountMap, false);
                checkDataList.add(checkDataDetailMap);
                accountXhMatchSeqSet.add((Integer) xhAccountMap.get("seq"));
            }

            // Only the first map becomes the entry. It already holds the source amounts and the
            // first ledger row's values, and the others only add their ledger amounts.
            Map<String, Object> checkDataDetailMap = checkDataList.get(0);
            int accountSeq = accountCheckEntryColl.size() + 1;
            checkDataDetailMap.put("seq", accountSeq);
            int count = checkDataList.size();
            // For example, ledger rows with xhenddebitfor 30 and 50 leave 80 on the kept map.
            for (int i = 1; i < count; i++) {
                Map<String, Object> xhAccountMap = checkDataList.get(i);
                for (Map.Entry<String, List<String>> fieldMapEntry : fieldMap.entrySet()) {
                    String xhAmountField = fieldMapEntry.getValue().get(0);
                    checkDataDetailMap.put(xhAmountField
                            , ((BigDecimal) checkDataDetailMap.get(xhAmountField))
                                    .add((BigDecimal) xhAccountMap.get(xhAmountField)));
                }
            }

            // Differences are recomputed as source minus summed ledger amount, because the kept
            // map's own differences covered only the first ledger row. With source 80 and ledger
            // 30 + 50, the difference is 0.
            for (Map.Entry<String, List<String>> fieldMapEntry : fieldMap.entrySet()) {
                String xhAmountField = fieldMapEntry.getValue().get(0);
                String diffAmountField = fieldMapEntry.getValue().get(1);
                checkDataDetailMap.put(diffAmountField,
                        ((BigDecimal) checkDataDetailMap.get(fieldMapEntry.getKey()))
                                .subtract((BigDecimal) checkDataDetailMap.get(xhAmountField)));
            }

            // isallzero holds while every source and ledger amount is zero, and isrowdiff turns
            // true at the first nonzero difference. The loop stops once both outcomes are settled.
            boolean isAllZero = true;
            boolean isRowDiff = false;
            for (Map.Entry<String, List<String>> fieldMapEntry : fieldMap.entrySet()) {
                String xhAmountField = fieldMapEntry.getValue().get(0);
                String easAmountField = fieldMapEntry.getKey();
                String diffAmountField = fieldMapEntry.getValue().get(1);
                if (BigDecimal.ZERO.compareTo((BigDecimal) checkDataDetailMap.get(easAmountField)) != 0
                        || BigDecimal.ZERO.compareTo((BigDecimal) checkDataDetailMap.get(xhAmountField)) != 0) {
                    isAllZero = false;
                }

                if (BigDecimal.ZERO.compareTo((BigDecimal) checkDataDetailMap.get(diffAmountField)) != 0) {
                    isRowDiff = true;
                }
                if (!isAllZero && isRowDiff) {
                    break;
                }
            }
            checkDataDetailMap.put("isallzero", isAllZero);
            checkDataDetailMap.put("isrowdiff", isRowDiff);
            DynamicObject entryDynObj = accountCheckEntryColl.addNew();
            for (Map.Entry<String, Object> mapEntry : checkDataDetailMap.entrySet()) {
                entryDynObj.set(mapEntry.getKey(), mapEntry.getValue());
            }
            // The key uses the ledger account number, so source accounts converted onto the same
            // ledger account fall into the same merge group.
            String xhAccountNumer = xhAccountDataList.get(0).get("accountnumber") + "_1";
            List<Integer> seqList = accountMergeSeqMap.get(xhAccountNumer);
            if (CommonUtils.isNull(seqList)) {
                seqList = new ArrayList<>(16);
                accountMergeSeqMap.put(xhAccountNumer, seqList);
            }
            seqList.add(accountSeq);
        } else {
            // 星瀚未出现的科目，但EAS科目余额中存在
            Map<String, Object> checkDataDetailMap = new HashMap<>(100);
            int accountSeq = accountCheckEntryColl.size() + 1;
            checkDataDetailMap.put("seq", accountSeq);
            // With no ledger row, setBalanceCheckDataMap fills zeros on the ledger side and marks
            // the entry as differing.
            setBalanceCheckDataMap(checkDataDetailMap, easBalanceRow, null, false);
            DynamicObject entryDynObj = accountCheckEntryColl.addNew();
            for (Map.Entry<String, Object> mapEntry : checkDataDetailMap.entrySet()) {
                entryDynObj.set(mapEntry.getKey(), mapEntry.getValue());
            }
            String easAccountNumer = easBalanceRow.getString("entryentity.accountnumber") + "_2";
            List<Integer> seqList = accountMergeSeqMap.get(easAccountNumer);
            if (CommonUtils.isNull(seqList)) {
                seqList = new ArrayList<>(16);
                accountMergeSeqMap.put(easAccountNumer, seqList);
            }
            seqList.add(accountSeq);
        }
    }

    /**
     * For a source row with dimensions, tries every ledger row of the converted account. It adds
     * one entry for each ledger row that accounts for all of the source row's converted
     * dimensions, and adds a source-only entry if none do. A missing mapping for any dimension
     * stops the whole run with a business error.
     */
    private void matchBalanceByAccountAssgrp(List<Map<String, Object>> xhAssgrapDataList, Row easBalanceRow, DynamicObjectCollection accountAssgrpCheckEntryColl, List<Map<String, String>> destAccountConvertList, Map<String, List<Integer>> assgrpMergeSeqMap, Set<Integer> assgrpXhMatchSeqSet) throws IOException {
        boolean isMatch = false;
        if (!CommonUtils.isNull(xhAssgrapDataList)) {
            // The source tag is parsed once per source row and reused for every ledger row.
            String assgrpTag = easBalanceRow.getString("entryentity.assgrp_tag");

            // EAS的核算维度
            Map<String, String> easAsstActTypeMap = getEasAsstActTypeMap(assgrpTag);

            // 遍历星瀚的核算维度数据
            for (Map<String, Object> balanceDataMap : xhAssgrapDataList) {
                String xhAccountNumer = (String) balanceDataMap.get("accountnumber");

                // 星瀚的核算维度，assgrpjson可能为空
                String assgrpjson = (String) balanceDataMap.get("assgrpjson");
                Map<String, String> xhAsstActTypeMap = new HashMap<>(16);
                // A ledger row with empty assgrpjson has no dimensions. It can then match only
                // when the source row has none, or every source dimension is dropped by a rule
                // with an empty tarasst.
                if (StringUtil.isNotEmpty(assgrpjson)) {
                    xhAsstActTypeMap = (Map<String, String>) JSONUtils.cast(assgrpjson, Map.class);
                }

                // Checked for each ledger row. Any message aborts the run, and getBalanceCheckData
                // then saves the bill with its entries cleared.
                String msg = verifyAsstActTypeConvert(easAsstActTypeMap, xhAsstActTypeMap, destAccountConvertList);
                if (msg.length() > 0) {
                    throw new KDBizException(msg);
                }

                // allCount counts source dimensions. matchCount grows once per dimension that is
                // either dropped or found in the ledger row.
                int allCount = easAsstActTypeMap.size();
                int matchCount = 0;
                for (Map.Entry<String, String> mapEntry : easAsstActTypeMap.entrySet()) {
                    // 根据转换关系获取EAS核算维度代码和数字
                    String convertAssgrpNumber = mapEntry.getKey();
                    String convertAssgrpValue = mapEntry.getValue();
                    // With no rules for the account, each dimension's type and value are compared
                    // unchanged.
                    if (!CommonUtils.isNull(destAccountConvertList)) {
                        // The first rule whose srcasst is empty or equals the source type, and
                        // whose tarasst is set, gives the ledger type. Among those rules, the
                        // first whose srcassgrpnumber is empty or equals the source value, and
                        // whose tarassgrpnumber is set, gives the ledger value; otherwise the
                        // value stays.
                        List<Map<String, String>> signAssgrpConverNumbertList = destAccountConvertList.stream().filter(
                                o -> (StringUtil.isEmpty(o.get("srcasst")) || mapEntry.getKey().equals(o.get("srcasst"))) // 源核算维度为空或与EAS核算维度一致
                                        && StringUtil.isNotEmpty(o.get("tarasst"))).collect(Collectors.toList());
                        if (!CommonUtils.isNull(signAssgrpConverNumbertList)) {
                            convertAssgrpNumber = signAssgrpConverNumbertList.get(0).get("tarasst");
                            // 按源核算项值转换为目标核算项值
                            List<Map<String, String>> signAssgrpConvertValueList = signAssgrpConverNumbertList.stream().filter(
                                    o -> (StringUtil.isEmpty(o.get("srcassgrpnumber")) || mapEntry.getValue().equals(o.get("srcassgrpnumber"))) // 源核算项值为空或与EAS核算项值一致
                                            && StringUtil.isNotEmpty(o.get("tarassgrpnumber"))).collect(Collectors.toList());
                            if (!CommonUtils.isNull(signAssgrpConvertValueList)) {
                                convertAssgrpValue = signAssgrpConvertValueList.get(0).get("tarassgrpnumber");
                            }
                        } else {
                            // A rule naming this source type with an empty tarasst drops the
                            // dimension, so it counts as matched without any comparison.
                            boolean tarasstIsNull = destAccountConvertList.stream().anyMatch(
                                    o -> mapEntry.getKey().equals(o.get("srcasst"))
                                            && StringUtil.isEmpty(o.get("tarasst")));
                            if (tarasstIsNull){
                                matchCount ++;
                                continue;
                            }
                        }
                    }

                    // A ledger dimension matches when both its type and its value equal the
                    // converted pair. Scanning stops at the first hit.
                    if (allCount > matchCount) {
                        boolean isAssgrpMatch = false;
                        for (Map.Entry<String, String> xhmapEntry : xhAsstActTypeMap.entrySet()) {
                            if (StringUtil.isNotEmpty(convertAssgrpNumber)) {
                                isAssgrpMatch = xhmapEntry.getKey().equals(convertAssgrpNumber) &&
                                        xhmapEntry.getValue().equals(convertAssgrpValue);
                            } else {
                                //目标核算维度为空时视为匹配
                                isAssgrpMatch = true;
                            }

                            if (isAssgrpMatch) {
                                matchCount++;
                                break;
                            }
                        }
                    }
                }

                // 只有当EAS的核算维度全部匹配时才可以匹配
                if (allCount == matchCount) {
                    isMatch = true;
                    Map<String, Object> checkDataDetailMap = new HashMap<>(100);
                    int assgrpSeq = accountAssgrpCheckEntryColl.size() + 1;
                    checkDataDetailMap.put("seq", assgrpSeq);
                    setBalanceCheckDataMap(checkDataDetailMap, easBalanceRow, balanceDataMap, true);

                    DynamicObject entryDynObj = accountAssgrpCheckEntryColl.addNew();
                    for (Map.Entry<String, Object> mapEntry : checkDataDetailMap.entrySet()) {
                        entryDynObj.set(mapEntry.getKey(), mapEntry.getValue());
                    }
                    // The merge key is ledger account plus the raw dimension JSON, so several
                    // source rows matching the same ledger row share a group.
                    List<Integer> seqList = assgrpMergeSeqMap.get(xhAccountNumer + "_" + assgrpjson);
                    if (CommonUtils.isNull(seqList)) {
                        seqList = new ArrayList<>(16);
                        assgrpMergeSeqMap.put(xhAccountNumer + "_" + assgrpjson, seqList);
                    }
                    seqList.add(assgrpSeq);
                    assgrpXhMatchSeqSet.add((Integer) balanceDataMap.get("seq"));
                }
            }
        }

        // isMatch stays false when the account has no ledger rows or none matched. The source-only
        // entry added then is not registered in any merge group.
        if (!isMatch) {
            // 星瀚的核算维度未出现的EAS核算维度存放
            Map<String, Object> checkDataDetailMap = new HashMap<>(100);
            int assgrpSeq = accountAssgrpCheckEntryColl.size() + 1;
            checkDataDetailMap.put("seq", assgrpSeq);
            setBalanceCheckDataMap(checkDataDetailMap, easBalanceRow, null, true);

            DynamicObject entryDynObj = accountAssgrpCheckEntryColl.addNew();
            for (Map.Entry<String, Object> mapEntry : checkDataDetailMap.entrySet()) {
                entryDynObj.set(mapEntry.getKey(), mapEntry.getValue());
            }
        }
    }

    /**
     * Fills one comparison map from a source row and a ledger row map, either of which may be
     * null. It writes 20 source amounts, 20 ledger amounts, 20 differences (source minus ledger),
     * the descriptive fields of each present side, and the isrowdiff and isallzero flags.
     */
    private void setBalanceCheckDataMap(Map<String, Object> checkDataMap, Row easBalanceRow
            , Map<String, Object> balanceDataMap, boolean isContainAssgrp) {
        // Every amount starts at zero, so an absent side contributes zeros. A source-only entry's
        // differences equal its source amounts, and a ledger-only entry's differences are the
        // negated ledger amounts.
        BigDecimal yeardebitbeginfor = BigDecimal.ZERO;
        BigDecimal yeardebitbeginlocal = BigDecimal.ZERO;
        BigDecimal yearcreditbeginfor = BigDecimal.ZERO;
        BigDecimal yearcreditbeginlocal = BigDecimal.ZERO;
        BigDecimal begindeditfor = BigDecimal.ZERO;
        BigDecimal begindeditlocal = BigDecimal.ZERO;
        BigDecimal begincreditfor = BigDecimal.ZERO;
        BigDecimal begincreditlocal = BigDecimal.ZERO;
        BigDecimal debitfor = BigDecimal.ZERO;
        BigDecimal debitlocal = BigDecimal.ZERO;
        BigDecimal creditfor = BigDecimal.ZERO;
        BigDecimal creditlocal = BigDecimal.ZERO;
        BigDecimal yeardebitfor = BigDecimal.ZERO;
        BigDecimal yeardebitlocal = BigDecimal.ZERO;
        BigDecimal yearcreditfor = BigDecimal.ZERO;
        BigDecimal yearcreditlocal = BigDecimal.ZERO;
        BigDecimal enddebitfor = BigDecimal.ZERO;
        BigDecimal enddebitlocal = BigDecimal.ZERO;
        BigDecimal endcrebitfor = BigDecimal.ZERO;
        BigDecimal endcrebitlocal = BigDecimal.ZERO;

        BigDecimal xhyeardebitbeginfor = BigDecimal.ZERO;
        BigDecimal xhyeardebitbeginlocal = BigDecimal.ZERO;
        BigDecimal xhyearcreditbeginfor = BigDecimal.ZERO;
        BigDecimal xhyearcreditbeginlocal = BigDecimal.ZERO;
        BigDecimal xhbegindeditfor = BigDecimal.ZERO;
        BigDecimal xhbegindeditlocal = BigDecimal.ZERO;
        BigDecimal xhbegincreditfor = BigDecimal.ZERO;
        BigDecimal xhbegincreditlocal = BigDecimal.ZERO;
        BigDecimal xhdebitfor = BigDecimal.ZERO;
        BigDecimal xhdebitlocal = BigDecimal.ZERO;
        BigDecimal xhcreditfor = BigDecimal.ZERO;
        BigDecimal xhcreditlocal = BigDecimal.ZERO;
        BigDecimal xhyeardebitfor = BigDecimal.ZERO;
        BigDecimal xhyeardebitlocal = BigDecimal.ZERO;
        BigDecimal xhyearcreditfor = BigDecimal.ZERO;
        BigDecimal xhyearcreditlocal = BigDecimal.ZERO;
        BigDecimal xhenddebitfor = BigDecimal.ZERO;
        BigDecimal xhenddebitlocal = BigDecimal.ZERO;
        BigDecimal xhendcrebitfor = BigDecimal.ZERO;
        BigDecimal xhendcrebitlocal = BigDecimal.ZERO;

        if (easBalanceRow != null) {
            checkDataMap.put("easaccountnumber", easBalanceRow.get("entryentity.accountnumber"));
            checkDataMap.put("easaccountname", easBalanceRow.get("entryentity.accountname"));
            // Dimension fields are written only in dimension mode.
            if (isContainAssgrp) {
                checkDataMap.put("easassgrp_tag", easBalanceRow.get("entryentity.assgrp_tag"));
                checkDataMap.put("easassgrpname", easBalanceRow.get("entryentity.assgrpname"));
            }
            checkDataMap.put("currencyfornumber", easBalanceRow.get("entryentity.currencyfornumber"));
            checkDataMap.put("currencyforname", easBalanceRow.get("entryentity.currencyforname"));

            yeardebitbeginfor = (BigDecimal) easBalanceRow.get("entryentity.yeardebitbeginfor");
            yeardebitbeginlocal = (BigDecimal) easBalanceRow.get("entryentity.yeardebitbeginlocal");
            yearcreditbeginfor = (BigDecimal) easBalanceRow.get("entryentity.yearcreditbeginfor");
            yearcreditbeginlocal = (BigDecimal) easBalanceRow.get("entryentity.yearcreditbeginlocal");
            begindeditfor = (BigDecimal) easBalanceRow.get("entryentity.begindeditbalancefor");
            begindeditlocal = (BigDecimal) easBalanceRow.get("entryentity.begindeditbalancelocal");
            begincreditfor = (BigDecimal) easBalanceRow.get("entryentity.begincreditbalancefor");
            begincreditlocal = (BigDecimal) easBalanceRow.get("entryentity.begincreditbalancelocal");
            debitfor = (BigDecimal) easBalanceRow.get("entryentity.debitfor");
            debitlocal = (BigDecimal) easBalanceRow.get("entryentity.debitlocal");
            creditfor = (BigDecimal) easBalanceRow.get("entryentity.creditfor");
            creditlocal = (BigDecimal) easBalanceRow.get("entryentity.creditlocal");
            yeardebitfor = (BigDecimal) easBalanceRow.get("entryentity.yeardebitfor");
            yeardebitlocal = (BigDecimal) easBalanceRow.get("entryentity.yeardebitlocal");
            yearcreditfor = (BigDecimal) easBalanceRow.get("entryentity.yearcreditfor");
            yearcreditlocal = (BigDecimal) easBalanceRow.get("entryentity.yearcreditlocal");
            enddebitfor = (BigDecimal) easBalanceRow.get("entryentity.enddebitbalancefor");
            enddebitlocal = (BigDecimal) easBalanceRow.get("entryentity.enddebitbalancelocal");
            endcrebitfor = (BigDecimal) easBalanceRow.get("entryentity.endcrebitbalancefor");
            endcrebitlocal = (BigDecimal) easBalanceRow.get("entryentity.endcrebitbalancelocal");
        }

        checkDataMap.put("yeardebitbeginfor", yeardebitbeginfor);
        checkDataMap.put("yeardebitbeginlocal", yeardebitbeginlocal);
        checkDataMap.put("yearcreditbeginfor", yearcreditbeginfor);
        checkDataMap.put("yearcreditbeginlocal", yearcreditbeginlocal);
        checkDataMap.put("begindeditfor", begindeditfor);
        checkDataMap.put("begindeditlocal", begindeditlocal);
        checkDataMap.put("begincreditfor", begincreditfor);
        checkDataMap.put("begincreditlocal", begincreditlocal);
        checkDataMap.put("debitfor", debitfor);
        checkDataMap.put("debitlocal", debitlocal);
        checkDataMap.put("creditfor", creditfor);
        checkDataMap.put("creditlocal", creditlocal);
        checkDataMap.put("yeardebitfor", yeardebitfor);
        checkDataMap.put("yeardebitlocal", yeardebitlocal);
        checkDataMap.put("yearcreditfor", yearcreditfor);
        checkDataMap.put("yearcreditlocal", yearcreditlocal);
        checkDataMap.put("enddebitfor", enddebitfor);
        checkDataMap.put("enddebitlocal", enddebitlocal);
        checkDataMap.put("endcrebitfor", endcrebitfor);
        checkDataMap.put("endcrebitlocal", endcrebitlocal);

        if (balanceDataMap != null) {
            // accountnumber and accountname come from the ledger side; the source side has its own
            // easaccountnumber and easaccountname.
            checkDataMap.put("accountnumber", balanceDataMap.get("accountnumber"));
            checkDataMap.put("accountname", balanceDataMap.get("accountname"));
            if (isContainAssgrp) {
                checkDataMap.put("assgrp_tag", balanceDataMap.get("assgrpjson"));
                checkDataMap.put("assgrpname", balanceDataMap.get("assgrpname"));
            }

            // When both sides are present, the currencies are joined with a comma, source first:
            // source "A" and ledger "B" give "A,B". A ledger-only entry gets just the ledger
            // value.
            String currencyNumber = (String) balanceDataMap.get("currency.number");
            if (StringUtil.isNotEmpty(checkDataMap.get("currencyfornumber"))) {
                currencyNumber = checkDataMap.get("currencyfornumber") + "," + currencyNumber;
            }
            String currencyName = (String) balanceDataMap.get("currency.name");
            if (StringUtil.isNotEmpty(checkDataMap.get("currencyforname"))) {
                currencyName = checkDataMap.get("currencyforname") + "," + currencyName;
            }
            checkDataMap.put("currencyfornumber", currencyNumber);
            checkDataMap.put("currencyforname", currencyName);

            BigDecimal endfor = (BigDecimal) balanceDataMap.get("endfor");
            BigDecimal endlocal = (BigDecimal) balanceDataMap.get("endlocal");
            xhyeardebitfor = (BigDecimal) balanceDataMap.get("yeardebitfor");
            xhyeardebitlocal = (BigDecimal) balanceDataMap.get("yeardebitlocal");
            xhyearcreditfor = (BigDecimal) balanceDataMap.get("yearcreditfor");
            xhyearcreditlocal = (BigDecimal) balanceDataMap.get("yearcreditlocal");

            int dc = (Integer) balanceDataMap.get("accountdc");
            // The ledger row has no year-begin amount, so it is derived as end − (year debit −
            // year credit) × dc. With dc 1: end 500, year debit 300 and year credit 100 give 500 −
            // 200 = 300 in the debit year-begin column. With dc −1: end 500, year debit 100 and
            // year credit 300 give 500 − 200 = 300 in the credit column.
            BigDecimal amount = endfor.subtract(xhyeardebitfor.subtract(xhyearcreditfor).multiply(new BigDecimal(dc)));
            BigDecimal amountLoc = endlocal.subtract(xhyeardebitlocal.subtract(xhyearcreditlocal).multiply(new BigDecimal(dc)));

            if (dc == 1) {
                xhyeardebitbeginfor = amount;
                xhyeardebitbeginlocal = amountLoc;
            } else {
                xhyearcreditbeginfor = amount;
                xhyearcreditbeginlocal = amountLoc;
            }

            // Ledger begin and end balances are single values. dc decides whether they go to the
            // debit or the credit column, and the other column stays zero.
            BigDecimal beginfor = (BigDecimal) balanceDataMap.get("beginfor");
            BigDecimal beginlocal = (BigDecimal) balanceDataMap.get("beginlocal");

            if (dc == 1) {
                xhbegindeditfor = beginfor;
                xhbegindeditlocal = beginlocal;
            } else {
                xhbegincreditfor = beginfor;
                xhbegincreditlocal = beginlocal;
            }

            // Period and year debit/credit amounts are copied as they are.
            xhdebitfor = (BigDecimal) balanceDataMap.get("debitfor");
            xhdebitlocal = (BigDecimal) balanceDataMap.get("debitlocal");
            xhcreditfor = (BigDecimal) balanceDataMap.get("creditfor");
            xhcreditlocal = (BigDecimal) balanceDataMap.get("creditlocal");

            if (dc == 1) {
                xhenddebitfor = endfor;
                xhenddebitlocal = endlocal;
            } else {
                xhendcrebitfor = endfor;
                xhendcrebitlocal = endlocal;
            }
        }

        checkDataMap.put("xhyeardebitbeginfor", xhyeardebitbeginfor);
        checkDataMap.put("xhyeardebitbeginlocal", xhyeardebitbeginlocal);
        checkDataMap.put("xhyearcreditbeginfor", xhyearcreditbeginfor);
        checkDataMap.put("xhyearcreditbeginlocal", xhyearcreditbeginlocal);
        checkDataMap.put("xhbegindeditfor", xhbegindeditfor);
        checkDataMap.put("xhbegindeditlocal", xhbegindeditlocal);
        checkDataMap.put("xhbegincreditfor", xhbegincreditfor);
        checkDataMap.put("xhbegincreditlocal", xhbegincreditlocal);
        checkDataMap.put("xhdebitfor", xhdebitfor);
        checkDataMap.put("xhdebitlocal", xhdebitlocal);
        checkDataMap.put("xhcreditfor", xhcreditfor);
        checkDataMap.put("xhcreditlocal", xhcreditlocal);
        checkDataMap.put("xhyeardebitfor", xhyeardebitfor);
        checkDataMap.put("xhyeardebitlocal", xhyeardebitlocal);
        checkDataMap.put("xhyearcreditfor", xhyearcreditfor);
        checkDataMap.put("xhyearcreditlocal", xhyearcreditlocal);
        checkDataMap.put("xhenddebitfor", xhenddebitfor);
        checkDataMap.put("xhenddebitlocal", xhenddebitlocal);
        checkDataMap.put("xhendcrebitfor", xhendcrebitfor);
        checkDataMap.put("xhendcrebitlocal", xhendcrebitlocal);

        // Each difference is source minus ledger for the same column.
        BigDecimal diffyeardebitbeginfor = yeardebitbeginfor.subtract(xhyeardebitbeginfor);
        BigDecimal diffyeardebitbeginlocal = yeardebitbeginlocal.subtract(xhyeardebitbeginlocal);
        BigDecimal diffyearcreditbeginfor = yearcreditbeginfor.subtract(xhyearcreditbeginfor);
        BigDecimal diffyearcreditbeginlocal = yearcreditbeginlocal.subtract(xhyearcreditbeginlocal);
        BigDecimal diffbegindeditfor = begindeditfor.subtract(xhbegindeditfor);
        BigDecimal diffbegindeditlocal = begindeditlocal.subtract(xhbegindeditlocal);
        BigDecimal diffbegincreditfor = begincreditfor.subtract(xhbegincreditfor);
        BigDecimal diffbegincreditlocal = begincreditlocal.subtract(xhbegincreditlocal);
        BigDecimal diffdebitfor = debitfor.subtract(xhdebitfor);
        BigDecimal diffdebitlocal = debitlocal.subtract(xhdebitlocal);
        BigDecimal diffcreditfor = creditfor.subtract(xhcreditfor);
        BigDecimal diffcreditlocal = creditlocal.subtract(xhcreditlocal);
        BigDecimal diffyeardebitfor = yeardebitfor.subtract(xhyeardebitfor);
        BigDecimal diffyeardebitlocal = yeardebitlocal.subtract(xhyeardebitlocal);
        BigDecimal diffyearcreditfor = yearcreditfor.subtract(xhyearcreditfor);
        BigDecimal diffyearcreditlocal = yearcreditlocal.subtract(xhyearcreditlocal);
        BigDecimal diffenddebitfor = enddebitfor.subtract(xhenddebitfor);
        BigDecimal diffenddebitlocal = enddebitlocal.subtract(xhenddebitlocal);
        BigDecimal diffendcrebitfor = endcrebitfor.subtract(xhendcrebitfor);
        BigDecimal diffendcrebitlocal = endcrebitlocal.subtract(xhendcrebitlocal);

        checkDataMap.put("diffyeardebitbeginfor", diffyeardebitbeginfor);
        checkDataMap.put("diffyeardebitbeginlocal", diffyeardebitbeginlocal);
        checkDataMap.put("diffyearcreditbeginfor", diffyearcreditbeginfor);
        checkDataMap.put("diffyearcreditbeginlocal", diffyearcreditbeginlocal);
        checkDataMap.put("diffbegindeditfor", diffbegindeditfor);
        checkDataMap.put("diffbegindeditlocal", diffbegindeditlocal);
        checkDataMap.put("diffbegincreditfor", diffbegincreditfor);
        checkDataMap.put("diffbegincreditlocal", diffbegincreditlocal);
        checkDataMap.put("diffdebitfor", diffdebitfor);
        checkDataMap.put("diffdebitlocal", diffdebitlocal);
        checkDataMap.put("diffcreditfor", diffcreditfor);
        checkDataMap.put("diffcreditlocal", diffcreditlocal);
        checkDataMap.put("diffyeardebitfor", diffyeardebitfor);
        checkDataMap.put("diffyeardebitlocal", diffyeardebitlocal);
        checkDataMap.put("diffyearcreditfor", diffyearcreditfor);
        checkDataMap.put("diffyearcreditlocal", diffyearcreditlocal);
        checkDataMap.put("diffenddebitfor", diffenddebitfor);
        checkDataMap.put("diffenddebitlocal", diffenddebitlocal);
        checkDataMap.put("diffendcrebitfor", diffendcrebitfor);
        checkDataMap.put("diffendcrebitlocal", diffendcrebitlocal);

        // True only when all 20 differences are zero. The comparison is by value, so scale does
        // not matter.
        boolean isDiffAllZero = diffyeardebitbeginfor.compareTo(BigDecimal.ZERO) == 0
                && diffyeardebitbeginlocal.compareTo(BigDecimal.ZERO) == 0
                && diffyearcreditbeginfor.compareTo(BigDecimal.ZERO) == 0
                && diffyearcreditbeginlocal.compareTo(BigDecimal.ZERO) == 0
                && diffbegindeditfor.compareTo(BigDecimal.ZERO) == 0
                && diffbegindeditlocal.compareTo(BigDecimal.ZERO) == 0
                && diffbegincreditfor.compareTo(BigDecimal.ZERO) == 0
                && diffbegincreditlocal.compareTo(BigDecimal.ZERO) == 0
                && diffdebitfor.compareTo(BigDecimal.ZERO) == 0
                && diffdebitlocal.compareTo(BigDecimal.ZERO) == 0
                && diffcreditfor.compareTo(BigDecimal.ZERO) == 0
                && diffcreditlocal.compareTo(BigDecimal.ZERO) == 0
                && diffyeardebitfor.compareTo(BigDecimal.ZERO) == 0
                && diffyeardebitlocal.compareTo(BigDecimal.ZERO) == 0
                && diffyearcreditfor.compareTo(BigDecimal.ZERO) == 0
                && diffyearcreditlocal.compareTo(BigDecimal.ZERO) == 0
                && diffenddebitfor.compareTo(BigDecimal.ZERO) == 0
                && diffenddebitlocal.compareTo(BigDecimal.ZERO) == 0
                && diffendcrebitfor.compareTo(BigDecimal.ZERO) == 0
                && diffendcrebitlocal.compareTo(BigDecimal.ZERO) == 0;

        // True only when all 40 amounts on both sides are zero.
        boolean isAllZero = yeardebitbeginfor.compareTo(BigDecimal.ZERO) == 0
                && yeardebitbeginlocal.compareTo(BigDecimal.ZERO) == 0
                && yearcreditbeginfor.compareTo(BigDecimal.ZERO) == 0
                && yearcreditbeginlocal.compareTo(BigDecimal.ZERO) == 0
                && begindeditfor.compareTo(BigDecimal.ZERO) == 0
                && begindeditlocal.compareTo(BigDecimal.ZERO) == 0
                && begincreditfor.compareTo(BigDecimal.ZERO) == 0
                && begincreditlocal.compareTo(BigDecimal.ZERO) == 0
                && debitfor.compareTo(BigDecimal.ZERO) == 0
                && debitlocal.compareTo(BigDecimal.ZERO) == 0
                && creditfor.compareTo(BigDecimal.ZERO) == 0
                && creditlocal.compareTo(BigDecimal.ZERO) == 0
                && yeardebitfor.compareTo(BigDecimal.ZERO) == 0
                && yeardebitlocal.compareTo(BigDecimal.ZERO) == 0
                && yearcreditfor.compareTo(BigDecimal.ZERO) == 0
                && yearcreditlocal.compareTo(BigDecimal.ZERO) == 0
                && enddebitfor.compareTo(BigDecimal.ZERO) == 0
                && enddebitlocal.compareTo(BigDecimal.ZERO) == 0
                && endcrebitfor.compareTo(BigDecimal.ZERO) == 0
                && endcrebitlocal.compareTo(BigDecimal.ZERO) == 0

                && xhyeardebitbeginfor.compareTo(BigDecimal.ZERO) == 0
                && xhyeardebitbeginlocal.compareTo(BigDecimal.ZERO) == 0
                && xhyearcreditbeginfor.compareTo(BigDecimal.ZERO) == 0
                && xhyearcreditbeginlocal.compareTo(BigDecimal.ZERO) == 0
                && xhbegindeditfor.compareTo(BigDecimal.ZERO) == 0
                && xhbegindeditlocal.compareTo(BigDecimal.ZERO) == 0
                && xhbegincreditfor.compareTo(BigDecimal.ZERO) == 0
                && xhbegincreditlocal.compareTo(BigDecimal.ZERO) == 0
                && xhdebitfor.compareTo(BigDecimal.ZERO) == 0
                && xhdebitlocal.compareTo(BigDecimal.ZERO) == 0
                && xhcreditfor.compareTo(BigDecimal.ZERO) == 0
                && xhcreditlocal.compareTo(BigDecimal.ZERO) == 0
                && xhyeardebitfor.compareTo(BigDecimal.ZERO) == 0
                && xhyeardebitlocal.compareTo(BigDecimal.ZERO) == 0
                && xhyearcreditfor.compareTo(BigDecimal.ZERO) == 0
                && xhyearcreditlocal.compareTo(BigDecimal.ZERO) == 0
                && xhenddebitfor.compareTo(BigDecimal.ZERO) == 0
                && xhenddebitlocal.compareTo(BigDecimal.ZERO) == 0
                && xhendcrebitfor.compareTo(BigDecimal.ZERO) == 0
                && xhendcrebitlocal.compareTo(BigDecimal.ZERO) == 0;

        // One side only counts as differing. With both sides present, any nonzero difference
        // counts as differing. With neither side, the result is false.
        boolean isRowDiff = false;
        if ((easBalanceRow == null && balanceDataMap != null)
                || (easBalanceRow != null && balanceDataMap == null)) {
            isRowDiff = true;
        } else if (easBalanceRow != null && balanceDataMap != null) {
            isRowDiff = !isDiffAllZero;
        }
        checkDataMap.put("isrowdiff", isRowDiff);
        checkDataMap.put("isallzero", isAllZero);
    }

    /**
     * Turns a source assgrp tag into a map from type number to value. The tag is JSON whose
     * "asstActType" object maps each item key to its type number, with the item values stored
     * beside it under the same keys. For example, {"asstActType":{"k1":"Dept"},"k1":"D01"} gives
     * {Dept=D01}. An empty tag gives an empty map.
     */
    private Map<String, String> getEasAsstActTypeMap(String easAssgrpTag) throws IOException {
        // EAS的核算维度
        Map<String, String> easAsstActTypeMap = new HashMap<>(16);
        if (StringUtil.isNotEmpty(easAssgrpTag)) {
            Map<String, Object> easAssgrpMap = (Map<String, Object>) JSONUtils.cast(easAssgrpTag, Map.class);
            if (!CommonUtils.isNull(easAssgrpMap)) {
                Map<String, String> asstActTypeMap = (Map<String, String>) easAssgrpMap.get("asstActType");
                for (Map.Entry<String, Object> mapEntry : easAssgrpMap.entrySet()) {
                    if (!"asstActType".equals(mapEntry.getKey())) {
                        // The asstActType entry itself is skipped, and each value is stored as its
                        // toString text.
                        easAsstActTypeMap.put(asstActTypeMap.get(mapEntry.getKey()), mapEntry.getValue().toString());
                    }
                }
            }
        }

        return easAsstActTypeMap;
    }

    /**
     * Returns an empty string when the account has no conversion rules. Otherwise, each source
     * type that no rule names as srcasst, and each ledger type that no rule names as tarasst, adds
     * one message listing the rules' account numbers and the type. The caller throws whenever the
     * text is non-empty.
     */
    private String verifyAsstActTypeConvert(Map<String, String> easAsstActTypeMap, Map<String, String> xhAsstActTypeMap, List<Map<String, String>> destAccountConvertList) {
        Map<String, Set<String>> easAssgrpNumberMap = new HashMap<>(16);
        for (Map.Entry<String, String> mapEntry : easAsstActTypeMap.entrySet()) {
            if (!CommonUtils.isNull(destAccountConvertList)) {
                long isExistSrcasst = destAccountConvertList.stream().filter(
                        o -> mapEntry.getKey().equals(o.get("srcasst"))).count();
                if (isExistSrcasst <= 0L) {
                    Set<String> easAccountNumberSet = easAssgrpNumberMap.get(mapEntry.getKey());
                    if (CommonUtils.isNull(easAccountNumberSet)) {
                        easAccountNumberSet = new HashSet<>(16);
                        easAssgrpNumberMap.put(mapEntry.getKey(), easAccountNumberSet);
                    }
                    // The caller filtered the rules by srcacctnum, so this set holds that single
                    // source account number.
                    easAccountNumberSet.addAll(destAccountConvertList.stream().map(
                            o -> o.get("srcacctnum")).collect(Collectors.toSet()));
                }
            }
        }

        StringBuilder msgBuilder = new StringBuilder();
        if (!easAssgrpNumberMap.isEmpty()) {
            for (Map.Entry<String, Set<String>> mapEntry : easAssgrpNumberMap.entrySet()) {
                // Messages are concatenated without a separator, in HashMap iteration order.
                msgBuilder.append(String.format(ResManager.loadKDString("EAS会计科目%1$s的核算维度:%2$s，未配置映射关系，请检查数据。", "BalanceCheckDataServiceImpl_4", "imsc-dmw-platform")
                        , String.join("、", mapEntry.getValue())
                        , mapEntry.getKey()));
            }
        }

        Map<String, Set<String>> xhAssgrpNumberMap = new HashMap<>(16);
        for (Map.Entry<String, String> xhmapEntry : xhAsstActTypeMap.entrySet()) {
            if (!CommonUtils.isNull(destAccountConvertList)) {
                long isExistSrcasst = destAccountConvertList.stream().filter(
                        o -> xhmapEntry.getKey().equals(o.get("tarasst"))).count();
                if (isExistSrcasst <= 0L) {
                    Set<String> xhAccountNumberSet = xhAssgrpNumberMap.get(xhmapEntry.getKey());
                    if (CommonUtils.isNull(xhAccountNumberSet)) {
                        xhAccountNumberSet = new HashSet<>(16);
                        xhAssgrpNumberMap.put(xhmapEntry.getKey(), xhAccountNumberSet);
                    }
                    // Target account numbers may differ between rules, so every taracctnum of the
                    // account's rules is listed.
                    xhAccountNumberSet.addAll(destAccountConvertList.stream().map(
                            o -> o.get("taracctnum")).collect(Collectors.toSet()));
                }
            }
        }
        if (!xhAssgrpNumberMap.isEmpty()) {
            for (Map.Entry<String, Set<String>> mapEntry : xhAssgrpNumberMap.entrySet()) {
                msgBuilder.append(String.format(ResManager.loadKDString("星瀚会计科目%1$s的核算维度:%2$s，未配置映射关系，请检查数据。", "BalanceCheckDataServiceImpl_5", "imsc-dmw-platform")
                        , String.join("、", mapEntry.getValue())
                        , mapEntry.getKey()));
            }
        }

        return msgBuilder.toString();
    }

    /**
     * 科目余额的金额字段映射，取星瀚的对比字段
     *
     * @return 科目余额金额字段
     */
    private Map<String, List<String>> getAmountFieldMap() {
        // Index 0 of each list is the ledger field and index 1 the difference field; every matcher
        // and merge step depends on that order. Iteration order does not matter because each field
        // is handled on its own.
        Map<String, List<String>> fieldMap = new HashMap<>(20);
        fieldMap.put("yeardebitbeginfor", Arrays.asList("xhyeardebitbeginfor", "diffyeardebitbeginfor"));
        fieldMap.put("yeardebitbeginlocal", Arrays.asList("xhyeardebitbeginlocal", "diffyeardebitbeginlocal"));
        fieldMap.put("yearcreditbeginfor", Arrays.asList("xhyearcreditbeginfor", "diffyearcreditbeginfor"));
        fieldMap.put("yearcreditbeginlocal", Arrays.asList("xhyearcreditbeginlocal", "diffyearcreditbeginlocal"));
        fieldMap.put("begindeditfor", Arrays.asList("xhbegindeditfor", "diffbegindeditfor"));
        fieldMap.put("begindeditlocal", Arrays.asList("xhbegindeditlocal", "diffbegindeditlocal"));
        fieldMap.put("begincreditfor", Arrays.asList("xhbegincreditfor", "diffbegincreditfor"));
        fieldMap.put("begincreditlocal", Arrays.asList("xhbegincreditlocal", "diffbegincreditlocal"));
        fieldMap.put("debitfor", Arrays.asList("xhdebitfor", "diffdebitfor"));
        fieldMap.put("debitlocal", Arrays.asList("xhdebitlocal", "diffdebitlocal"));
        fieldMap.put("creditfor", Arrays.asList("xhcreditfor", "diffcreditfor"));
        fieldMap.put("creditlocal", Arrays.asList("xhcreditlocal", "diffcreditlocal"));
        fieldMap.put("yeardebitfor", Arrays.asList("xhyeardebitfor", "diffyeardebitfor"));
        fieldMap.put("yeardebitlocal", Arrays.asList("xhyeardebitlocal", "diffyeardebitlocal"));
        fieldMap.put("yearcreditfor", Arrays.asList("xhyearcreditfor", "diffyearcreditfor"));
        fieldMap.put("yearcreditlocal", Arrays.asList("xhyearcreditlocal", "diffyearcreditlocal"));
        fieldMap.put("enddebitfor", Arrays.asList("xhenddebitfor", "diffenddebitfor"));
        fieldMap.put("enddebitlocal", Arrays.asList("xhenddebitlocal", "diffenddebitlocal"));
        fieldMap.put("endcrebitfor", Arrays.asList("xhendcrebitfor", "diffendcrebitfor"));
        fieldMap.put("endcrebitlocal", Arrays.asList("xhendcrebitlocal", "diffendcrebitlocal"));

        return fieldMap;
    }

    /**
     * 科目余额的金额字段映射，取科目余额明细的差异
     *
     * @return 科目余额金额明细差异字段
     */
    private Map<String, String> getAmountFieldDiffMap() {
        // The joined side uses the same names as the prefixed entry fields, only without the
        // prefix. A name that did not exist there would read as null and make the whole left
        // amount count as a difference.
        Map<String, String> fieldMap = new HashMap<>(20);
        fieldMap.put("entryentity.yeardebitbeginfor", "yeardebitbeginfor");
        fieldMap.put("entryentity.yeardebitbeginlocal", "yeardebitbeginlocal");
        fieldMap.put("entryentity.yearcreditbeginfor", "yearcreditbeginfor");
        fieldMap.put("entryentity.yearcreditbeginlocal", "yearcreditbeginlocal");
        fieldMap.put("entryentity.begindeditbalancefor", "begindeditbalancefor");
        fieldMap.put("entryentity.begindeditbalancelocal", "begindeditbalancelocal");
        fieldMap.put("entryentity.begincreditbalancefor", "begincreditbalancefor");
        fieldMap.put("entryentity.begincreditbalancelocal", "begincreditbalancelocal");
        fieldMap.put("entryentity.debitfor", "debitfor");
        fieldMap.put("entryentity.debitlocal", "debitlocal");
        fieldMap.put("entryentity.creditfor", "creditfor");
        fieldMap.put("entryentity.creditlocal", "creditlocal");
        fieldMap.put("entryentity.yeardebitfor", "yeardebitfor");
        fieldMap.put("entryentity.yeardebitlocal", "yeardebitlocal");
        fieldMap.put("entryentity.yearcreditfor", "yearcreditfor");
        fieldMap.put("entryentity.yearcreditlocal", "yearcreditlocal");
        fieldMap.put("entryentity.enddebitbalancefor", "enddebitbalancefor");
        fieldMap.put("entryentity.enddebitbalancelocal", "enddebitbalancelocal");
        fieldMap.put("entryentity.endcrebitbalancefor", "endcrebitbalancefor");
        fieldMap.put("entryentity.endcrebitbalancelocal", "endcrebitbalancelocal");

        return fieldMap;
    }

    /**
     * Within each merge group, collapses entries that share both easaccountnumber and
     * accountnumber into one. It then recomputes the group's differences and flags over the
     * entries that remain.
     */
    private void setMergeAccount(DynamicObjectCollection accountCheckEntryColl, Map<String,
            List<String>> fieldMap, List<List<Integer>> mergeList) {
        if (mergeList.isEmpty()) {
            return;
        }

        for (List<Integer> seqList : mergeList) {
            List<DynamicObject> mergeCheckDataDetailList = accountCheckEntryColl.stream().filter(
                    o -> seqList.contains(o.get("seq"))).collect(Collectors.toList());
            // The key concatenates both numbers, and a missing one appears as "null". Ledger-only
            // rows of one account ("null_X") therefore collapse together, as do source-only rows
            // of one account ("S_null").
            Map<Object, List<DynamicObject>> groupMap = mergeCheckDataDetailList.stream().collect(
                    Collectors.groupingBy(o -> o.get("easaccountnumber") + "_" + o.get("accountnumber")));
            List<Integer> mergeSeqList = new ArrayList<>(seqList.size());
            for (Map.Entry<Object, List<DynamicObject>> entry : groupMap.entrySet()) {
                if (entry.getValue().size() > 1) {
                    // The first entry absorbs the rest. For matched entries every row already
                    // carries the same summed ledger amounts for that account, so only the source
                    // side is added. For ledger-only entries, the ledger side is added.
                    DynamicObject checkEntryDynObj = entry.getValue().get(0);
                    int count = entry.getValue().size();

                    for (int i = 1; i < count; i++) {
                        DynamicObject entryDynObj = entry.getValue().get(i);
                        for (Map.Entry<String, List<String>> mapEntry : fieldMap.entrySet()) {
                            if (StringUtil.isNotEmpty(entry.getValue().get(0).getString("easaccountnumber"))) {
                                String easAmountField = mapEntry.getKey();
                                checkEntryDynObj.set(easAmountField
                                        , ((BigDecimal) checkEntryDynObj.get(easAmountField))
                                                .add((BigDecimal) entryDynObj.get(easAmountField)));
                            } else {
                                String xhAmountField = mapEntry.getValue().get(0);
                                checkEntryDynObj.set(xhAmountField
                                        , ((BigDecimal) checkEntryDynObj.get(xhAmountField))
                                                .add((BigDecimal) entryDynObj.get(xhAmountField)));
                            }
                        }
                    }

                    // These differences are provisional: the setMergeGroupNo call at the end of
                    // each group overwrites every difference field of the remaining entries.
                    for (Map.Entry<String, List<String>> fieldMapEntry : fieldMap.entrySet()) {
                        String easAmountField = fieldMapEntry.getKey();
                        String xhAmountField = fieldMapEntry.getValue().get(0);
                        String diffAmountField = fieldMapEntry.getValue().get(1);
                        checkEntryDynObj.set(diffAmountField,
                                ((BigDecimal) checkEntryDynObj.get(easAmountField))
                                        .add((BigDecimal) checkEntryDynObj.get(xhAmountField)));
                    }

                    // Flags for the kept entry, later replaced by setMergeGroupNo's group-wide
                    // values.
                    boolean isAllZero = true;
                    boolean isRowDiff = false;
                    for (Map.Entry<String, List<String>> fieldMapEntry : fieldMap.entrySet()) {
                        String xhAmountField = fieldMapEntry.getValue().get(0);
                        String easAmountField = fieldMapEntry.getKey();
                        String diffAmountField = fieldMapEntry.getValue().get(1);
                        if (BigDecimal.ZERO.compareTo((BigDecimal) checkEntryDynObj.get(easAmountField)) != 0
                                || BigDecimal.ZERO.compareTo((BigDecimal) checkEntryDynObj.get(xhAmountField)) != 0) {
                            isAllZero = false;
                        }

                        if (BigDecimal.ZERO.compareTo((BigDecimal) checkEntryDynObj.get(diffAmountField)) != 0) {
                            isRowDiff = true;
                        }
                        if (!isAllZero && isRowDiff) {
                            break;
                        }
                    }
                    checkEntryDynObj.set("isallzero", isAllZero);
                    checkEntryDynObj.set("isrowdiff", isRowDiff);

                    // removeAll also removes the kept entry, and add appends it again. The kept
                    // entry therefore moves to the end of the collection with its seq unchanged.
                    accountCheckEntryColl.removeAll(entry.getValue());
                    accountCheckEntryColl.add(checkEntryDynObj);
                    mergeSeqList.add((Integer) checkEntryDynObj.get("seq"));
                } else {
                    mergeSeqList.add((Integer) entry.getValue().get(0).get("seq"));
                }
            }
            List<List<Integer>> list = new ArrayList<>(1);
            list.add(mergeSeqList);
            // The single-group list with isSetGroupNo false keeps existing labels, but a group
            // reduced to one entry has its merge label and flag cleared.
            setMergeGroupNo(accountCheckEntryColl, fieldMap, list, false);
        }
    }

    /**
     * For each seq group, totals the source amounts of all its entries and sets each entry's
     * difference to that total minus the entry's own ledger amount. Every entry of the group then
     * gets the same isrowdiff and isallzero. With isSetGroupNo true, it also labels the group and
     * sets ismerge.
     */
    private void setMergeGroupNo(DynamicObjectCollection checkEntryColl, Map<String, List<String>> fieldMap, List<List<Integer>> mergeList, boolean isSetGroupNo) {
        if (mergeList.isEmpty()) {
            return;
        }

        // Labels restart at G1000 on every call and follow the order of the given list.
        int mergegroupno = 1000;
        for (List<Integer> seqList : mergeList) {
            List<DynamicObject> mergeCheckEntryList = checkEntryColl.stream().filter(
                    o -> seqList.contains(o.get("seq"))).collect(Collectors.toList());

            Map<String, BigDecimal> amountMap = new HashMap<>(16);
            for (DynamicObject mergeCheckEntryDynObj : mergeCheckEntryList) {
                if (isSetGroupNo) {
                    mergeCheckEntryDynObj.set("mergegroupno", "G" + mergegroupno);
                    mergeCheckEntryDynObj.set("ismerge", "1");
                } else {
                    // Only in the no-label mode does a group left with a single entry lose its
                    // merge mark.
                    if (seqList.size() == 1) {
                        mergeCheckEntryDynObj.set("mergegroupno", "");
                        mergeCheckEntryDynObj.set("ismerge", "0");
                    }
                }

                // The map is keyed by ledger field names, yet it accumulates the group's source
                // amounts for those columns.
                for (Map.Entry<String, List<String>> mapEntry : fieldMap.entrySet()) {
                    if (!amountMap.containsKey(mapEntry.getValue().get(0))) {
                        amountMap.put(mapEntry.getValue().get(0), (BigDecimal) mergeCheckEntryDynObj.get(mapEntry.getKey()));
                    } else {
                        amountMap.put(mapEntry.getValue().get(0), amountMap.get(mapEntry.getValue().get(0))
                                .add((BigDecimal) mergeCheckEntryDynObj.get(mapEntry.getKey())));
                    }
                }
            }

            boolean isDiffAllZero = true;
            boolean isAllZero = true;
            boolean isRowDiff = false;
            for (DynamicObject mergeCheckEntryDynObj : mergeCheckEntryList) {
                for (Map.Entry<String, List<String>> mapEntry : fieldMap.entrySet()) {
                    // Example: source accounts A (100) and B (50) both converted to ledger account
                    // X with end balance 150 give two entries, each holding ledger 150. The group
                    // source total is 150, so each difference is 150 − 150 = 0 and neither entry
                    // is flagged.
                    mergeCheckEntryDynObj.set(mapEntry.getValue().get(1),
                            amountMap.get(mapEntry.getValue().get(0)).subtract((BigDecimal) mergeCheckEntryDynObj.get(mapEntry.getValue().get(0))));
                    if (((BigDecimal) mergeCheckEntryDynObj.get(mapEntry.getValue().get(1))).compareTo(BigDecimal.ZERO) != 0) {
                        isDiffAllZero = false;
                    }
                    // The difference test and the all-zero test both accumulate across the whole
                    // group.
                    if (((BigDecimal) mergeCheckEntryDynObj.get(mapEntry.getValue().get(0))).compareTo(BigDecimal.ZERO) != 0
                            || ((BigDecimal) mergeCheckEntryDynObj.get(mapEntry.getKey())).compareTo(BigDecimal.ZERO) != 0) {
                        isAllZero = false;
                    }
                }

                // isRowDiff is reassigned per entry, so the value applied is the one from the last
                // entry that has at least one account number. By that point, the difference test
                // covers every entry of the group.
                String easaccountnumber = (String) mergeCheckEntryDynObj.get("easaccountnumber");
                String accountnumber = (String) mergeCheckEntryDynObj.get("accountnumber");
                if ((StringUtil.isEmpty(easaccountnumber) && StringUtil.isNotEmpty(accountnumber))
                        || (StringUtil.isNotEmpty(easaccountnumber) && StringUtil.isEmpty(accountnumber))) {
                    isRowDiff = true;
                } else if (StringUtil.isNotEmpty(easaccountnumber) && StringUtil.isNotEmpty(accountnumber)) {
                    isRowDiff = !isDiffAllZero;
                }

            }

            for (DynamicObject mergeCheckEntryDynObj : mergeCheckEntryList) {
                mergeCheckEntryDynObj.set("isrowdiff", isRowDiff);
                mergeCheckEntryDynObj.set("isallzero", isAllZero);
            }

            // The next group in the list gets the next label number.
            mergegroupno++;
        }
    }
}
