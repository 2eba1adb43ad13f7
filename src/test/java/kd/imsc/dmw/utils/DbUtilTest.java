/*
 * Creates one H2 table of 2500 rows under a fresh name, runs the SQL that DbUtil rewrites against
 * it, and checks both the rewritten text and the rows each page returns. Paging is by key: each
 * page statement is formatted with the last id of the previous page. The helpers loop until a page
 * comes back empty, then flatten the pages so they can be compared with the expected id sequence.
 * Odd ids carry fflag '1' and even ids '0', so each flag filter keeps exactly half the rows.
 */
package kd.imsc.dmw.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * The SQL rewriting that every paged source query rests on: each rewritten statement runs on the
 * H2 database (MSSQLServer mode, as the source database) and pages as its comment says.
 */
class DbUtilTest {
    private static final DBRoute ROUTE = DBRoute.of("imsc");
    /**
     * The nanoTime suffix gives each run a table name of its own.
     */
    private static final String TABLE = "t_test_dbutil_" + System.nanoTime();
    private static final int ROWS = 2500;

    @BeforeAll
    static void createSourceTable() {
        // fid is the primary key that every paging statement below filters and orders by.
        DB.execute(ROUTE, "create table " + TABLE + " (fid bigint primary key, fnumber varchar(20), fflag char(1))", null);
        List<Object[]> rows = new ArrayList<>();
        for (long id = 1; id <= ROWS; id++) {
            // Odd ids get '1' and even ids get '0', so each flag matches 1250 of the 2500 rows.
            rows.add(new Object[]{id, "N" + id, id % 2 == 1 ? "1" : "0"});
        }
        DB.executeBatch(ROUTE, "insert into " + TABLE + " values (?, ?, ?)", rows);
    }

    /**
     * Reads the first column of every row as a long, in the order the database returns them; the
     * page checks depend on that order.
     */
    private static List<Long> ids(String sql) {
        return DB.query(ROUTE, sql, rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }

    /** The statement with each run of blanks as one space. */
    private static String squash(String sql) {
        return sql.replaceAll("\\s+", " ");
    }

    /**
     * Reads the column aliased c from the first row, or -1 when the statement returns no rows, a
     * value no assertion expects.
     */
    private static long count(String sql) {
        return DB.query(ROUTE, sql, rs -> rs.next() ? rs.getLong("c") : -1L);
    }

    /** Runs a "%s after the last id" page statement until a page comes back empty. */
    private static List<List<Long>> pagesFromLastId(String pageSql) {
        List<List<Long>> pages = new ArrayList<>();
        // Starting at 0 works because ids begin at 1, so the first page is every row after id 0.
        long last = 0;
        List<Long> page = ids(String.format(pageSql, last));
        while (!page.isEmpty()) {
            pages.add(page);
            // The last id of a page is its largest only because the page statement orders by fid.
            last = page.get(page.size() - 1);
            page = ids(String.format(pageSql, last));
        }
        return pages;
    }

    private static List<Long> idRange(long from, long to, long step) {
        // Every step-th id from 'from' to 'to' inclusive; for example, idRange(2, 2500, 2) gives
        // 2, 4, ..., 2500.
        return LongStream.rangeClosed(from, to).filter(i -> (i - from) % step == 0).boxed().collect(Collectors.toList());
    }

    private static List<Long> flat(List<List<Long>> pages) {
        return pages.stream().flatMap(List::stream).collect(Collectors.toList());
    }

    @Test
    void buildPaginationSqlPagesByThousandAfterTheLastId() {
        String paged = DbUtil.buildPaginationSql("select a.fid, a.fnumber from " + TABLE + " a");
        // The rewrite puts top 1000 after select, adds a FID greater-than condition with a %s
        // placeholder for the last id, and orders by the alias's fid.
        assertEquals("select top 1000 a.fid, a.fnumber from " + TABLE + " a where a.FID >%s order by a.fid", paged);
        List<List<Long>> pages = pagesFromLastId(paged);
        // 2500 rows in pages of 1000 give 1000, 1000 and 500; the fourth statement, after id 2500,
        // returns nothing and ends the loop.
        assertEquals(List.of(1000, 1000, 500), pages.stream().map(List::size).collect(Collectors.toList()));
        assertEquals(idRange(1, ROWS, 1), flat(pages));

        String filtered = DbUtil.buildPaginationSql("SELECT a.fid FROM " + TABLE + " a WHERE a.fflag = '1'");
        // When the query already has a WHERE, the key condition is joined to it with and, and the
        // input's keyword case is kept.
        assertEquals("SELECT top 1000 a.fid FROM " + TABLE + " a WHERE a.fflag = '1' and a.FID >%s order by a.fid", filtered);
        List<List<Long>> oddPages = pagesFromLastId(filtered);
        // The 1250 odd ids page as 1000 and then 250.
        assertEquals(List.of(1000, 250), oddPages.stream().map(List::size).collect(Collectors.toList()));
        assertEquals(idRange(1, ROWS, 2), flat(oddPages));
    }

    @Test
    void countSqlsCountTheRowsOfTheQuery() {
        String sql = "select a.fid, a.fnumber from " + TABLE + " a where a.fflag = '1'";
        String built = DbUtil.buildCountSql(sql);
        // buildCountSql replaces the select list with count(1) as c and keeps the from and where
        // parts as given.
        assertEquals("select count(1) as c from " + TABLE + " a where a.fflag = '1'", built);
        assertEquals(ROWS / 2, count(built));

        String changed = DbUtil.changeCountSql("select fid,fnumber from " + TABLE + " where fflag = '0'");
        // changeCountSql's output is compared only after squash, because its spacing may differ
        // while its words must match.
        assertEquals("select COUNT(1) as c from " + TABLE + " where fflag = '0'", squash(changed));
        assertEquals(ROWS / 2, count(changed));
        // With no where clause, all 2500 rows are counted.
        assertEquals(ROWS, count(DbUtil.changeCountSql("SELECT fid FROM " + TABLE)));
    }

    /** Keyset pages without ORDER BY: the first page from null, each next one after the last key. */
    private static List<List<Long>> keysetPages(String sql, int pageSize) {
        List<List<Long>> pages = new ArrayList<>();
        // A null start value asks for the first page, which has no key condition.
        List<Long> page = ids(DbUtil.changePageSql(sql, pageSize, null, "fid"));
        while (!page.isEmpty()) {
            pages.add(page);
            page = ids(DbUtil.changePageSql(sql, pageSize, page.get(page.size() - 1), "fid"));
        }
        return pages;
    }

    @Test
    void changePageSqlPagesAfterTheStartValue() {
        String sql = "select fid,fnumber from " + TABLE;
        assertEquals("select top 700 fid,fnumber from " + TABLE + " order by fid",
                squash(DbUtil.changePageSql(sql, 700, null, "fid")));
        // The start value is written as a quoted literal; the paging below shows that H2 still
        // compares it correctly with the bigint fid.
        assertEquals("select top 700 fid,fnumber from " + TABLE + " where fid > '700' order by fid",
                squash(DbUtil.changePageSql(sql, 700, 700L, "fid")));
        List<List<Long>> pages = keysetPages(sql, 700);
        // Pages of 700 over 2500 rows give three full pages with 400 rows left.
        assertEquals(List.of(700, 700, 700, 400), pages.stream().map(List::size).collect(Collectors.toList()));
        assertEquals(idRange(1, ROWS, 1), flat(pages));

        String filtered = "select fid from " + TABLE + " where fflag = '0'";
        // The key condition goes before the query's own condition, joined to it with and.
        assertEquals("select top 1000 fid from " + TABLE + " where fid > '2' and fflag = '0' order by fid",
                squash(DbUtil.changePageSql(filtered, 1000, 2L, "fid")));
        List<List<Long>> evenPages = keysetPages(filtered, 1000);
        assertEquals(List.of(1000, 250), evenPages.stream().map(List::size).collect(Collectors.toList()));
        assertEquals(idRange(2, ROWS, 2), flat(evenPages));

        // the query's own order follows the page key
        assertEquals(idRange(1, ROWS, 1), flat(keysetPages(sql + " order by fnumber", 700)));
    }
}
