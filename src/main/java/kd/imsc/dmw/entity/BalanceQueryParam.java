/*
 * Mutable query bean that toString serializes with fastjson. Fastjson reads the getters, so every
 * getter's value appears in the JSON, including the two collections and the boolean read through
 * isSpecialAccount. The selector is filled through addSelector, and groupBy is filled through the
 * list that getGroupBy returns.
 */
package kd.imsc.dmw.entity;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The query of the general ledger's balance service ("fi", "gl", "BalanceService", "getBalance"):
 * its toString() is the JSON the service takes, an object with orgId, bookTypeId, currencyId,
 * periodId, specialAccount, selector (the fields returned, each once) and groupBy (the fields the
 * balances are summed by).
 */
public class BalanceQueryParam {

    private long orgId;

    private long bookTypeId;

    private long currencyId;

    private long periodId;

    private boolean specialAccount;

    /**
     * A LinkedHashSet keeps fields in first-added order and ignores repeats: adding "a", "b", then
     * "a" serializes as ["a","b"].
     */
    private final Collection<String> selector = new LinkedHashSet<>(16);

    /**
     * Unlike selector, this is a plain list with no adder or setter; callers fill it through
     * getGroupBy(), and duplicates are kept.
     */
    private final List<String> groupBy = new ArrayList<>(16);

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public boolean isSpecialAccount() {
        return specialAccount;
    }

    public void setSpecialAccount(boolean specialAccount) {
        this.specialAccount = specialAccount;
    }

    public void addSelector(String field) {
        selector.add(field);
    }

    public Collection<String> getSelector() {
        return selector;
    }

    public List<String> getGroupBy() {
        return groupBy;
    }

    @Override
    public String toString() {
        // Serializes through the getters; unset ids come out as 0 and specialAccount as false.
        return JSON.toJSONString(this);
    }
}
