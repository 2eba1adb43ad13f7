/*
 * Builds a DataSet of EAS account balance rows for one bill of the dmw_easbalance entity. It reads
 * the entity metadata to collect every aliased header field and every aliased field of each entry
 * collection. It then checks that the bill exists and that its excutestatus is not "1". Next it
 * reads the bill through an AlgoX job with an OrmInput and commits it via
 * BalanceCheckDataHelper.jobSessionCommit. With isGroup set, rows are grouped by srcbillid and
 * account number and the amount fields are summed; otherwise the committed rows come back as read.
 */
package kd.imsc.dmw.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * <h3>科目余额数据获取</h3>
 * <p>《科目余额》单据号/核算组单据号数据获取</p>
 */
public class BalanceCheckDataServiceHelper {

    /**
     * Job session names; isGroup picks between this key and the one below when the session is
     * created.
     */
    private final static String NOASSGRPALGOX_KEY = "billId_dmw_easbalance";
    private final static String ASSGRPALGOX_KEY = "assgrpBillId_dmw_easbalance";
    /**
     * The twenty amount fields summed in the grouped branch, in the same order as the aliased
     * selectors built below. A field added here also needs a matching selector, or its sum is
     * computed but not returned.
     */
    private final static String[] sumFields = {"entryentity.yeardebitbeginfor", "entryentity.yeardebitbeginlocal", "entryentity.yearcreditbeginfor",
            "entryentity.yearcreditbeginlocal", "entryentity.begindeditbalancefor", "entryentity.begindeditbalancelocal", "entryentity.begincreditbalancefor",
            "entryentity.begincreditbalancelocal", "entryentity.debitfor", "entryentity.debitlocal", "entryentity.creditfor", "entryentity.creditlocal",
            "entryentity.yeardebitfor", "entryentity.yeardebitlocal", "entryentity.yearcreditfor", "entryentity.yearcreditlocal",
            "entryentity.enddebitbalancefor", "entryentity.enddebitbalancelocal", "entryentity.endcrebitbalancefor", "entryentity.endcrebitbalancelocal"};

    /**
     * Throws KDBizException when no bill has the given id or when its excutestatus is "1".
     * Otherwise it returns either raw rows with prefixed entry columns or grouped rows with plain
     * column names.
     */
    public static DataSet getEasBalanceDataSetByBillId(long billId, boolean isGroup) {
        //获取科目余额数据集
        JobSession job = AlgoX.createSession(isGroup ? ASSGRPALGOX_KEY : NOASSGRPALGOX_KEY);
        List<String> fieldKeyList = new ArrayList<>(16);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("dmw_easbalance");
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        // Entry fields are named "entryName.fieldName", for example "entryentity.debitfor", which
        // is the form sumFields and the group keys use. Properties with an empty alias are left
        // out of the select list.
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
        String selectFields = String.join(",", fieldKeyList);
        QFilter qFilter = new QFilter("id", "=", billId);
        // Only excutestatus is fetched, with a row limit of 1, just to test existence and status
        // before the heavier job runs.
        DynamicObjectCollection balanceDynColl = QueryServiceHelper.query("dmw_easbalance", "excutestatus", qFilter.toArray(), null, 1);
        // An empty result means no bill matches billId.
        if (CommonUtils.isNull(balanceDynColl)) {
            throw new KDBizException(ResManager.loadKDString("未成功获取到EAS科目余额数据，请先获取科目余额数据。", "BalanceCheckDataServiceImpl_2", "imsc-dmw-platform"));
        }
        //excutestatus：1执行中
        String excuteStatus = balanceDynColl.get(0).getString("excutestatus");
        // Status "1" means the balance data is still being fetched, so the read is refused rather
        // than reading a partly written bill.
        if ("1".equals(excuteStatus)) {
            throw new KDBizException(ResManager.loadKDString("EAS科目余额数据当前在获取执行中，请稍后再试。", "BalanceCheckDataServiceImpl_3", "imsc-dmw-platform"));
        }
        // The same id filter is reused, so the job reads only this bill, with every field gathered
        // from the metadata.
        Input[] inputs = {new OrmInput("dmw_easbalance", "dmw_easbalance", selectFields, qFilter.toArray())};
        DataSetX balanceDataSetX = job.fromInput(inputs);
        DataSet balanceDataSet = BalanceCheckDataHelper.jobSessionCommit(job, balanceDataSetX);
        //如果存在核算维度，则需要进行分组
        if (isGroup) {
            // Produces one output row per source bill and account. For example, two entries for
            // the same account with debitfor 100 and 50 become one row with debitfor 150.
            String[] groupFields = {"srcbillid", "entryentity.accountnumber"};
            GroupbyDataSet group = balanceDataSet.groupBy(groupFields);
            for (String sumField : sumFields) {
                group.sum(sumField);
            }
            // Capacity is 22: two group fields plus twenty sums.
            List<String> selectorList = new ArrayList<>(sumFields.length + groupFields.length);
            selectorList.add("srcbillid");
            // The alias removes the "entryentity." prefix, so grouped output columns carry plain
            // names such as accountnumber.
            selectorList.add("entryentity.accountnumber accountnumber");
            selectorList.add("entryentity.yeardebitbeginfor yeardebitbeginfor");
            selectorList.add("entryentity.yeardebitbeginlocal yeardebitbeginlocal");
            selectorList.add("entryentity.yearcreditbeginfor yearcreditbeginfor");
            selectorList.add("entryentity.yearcreditbeginlocal yearcreditbeginlocal");
            selectorList.add("entryentity.begindeditbalancefor begindeditbalancefor");
            selectorList.add("entryentity.begindeditbalancelocal begindeditbalancelocal");
            selectorList.add("entryentity.begincreditbalancefor begincreditbalancefor");
            selectorList.add("entryentity.begincreditbalancelocal begincreditbalancelocal");
            selectorList.add("entryentity.debitfor debitfor");
            selectorList.add("entryentity.debitlocal debitlocal");
            selectorList.add("entryentity.creditfor creditfor");
            selectorList.add("entryentity.creditlocal creditlocal");
            selectorList.add("entryentity.yeardebitfor yeardebitfor");
            selectorList.add("entryentity.yeardebitlocal yeardebitlocal");
            selectorList.add("entryentity.yearcreditfor yearcreditfor");
            selectorList.add("entryentity.yearcreditlocal yearcreditlocal");
            selectorList.add("entryentity.enddebitbalancefor enddebitbalancefor");
            selectorList.add("entryentity.enddebitbalancelocal enddebitbalancelocal");
            selectorList.add("entryentity.endcrebitbalancefor endcrebitbalancefor");
            selectorList.add("entryentity.endcrebitbalancelocal endcrebitbalancelocal");
            // finish() completes the aggregation, and select keeps only the 22 listed columns;
            // every other field read from the bill is dropped.
            return group.finish().select(selectorList.toArray(new String[selectorList.size()]));
        } else {
            // Without grouping, all selected fields remain, under their prefixed names such as
            // "entryentity.debitfor".
            return balanceDataSet;
        }
    }
}
