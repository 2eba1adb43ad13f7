package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's log of one import (kept as JSON in an import log's data): how many
 * rows were read and failed, the file of the failed rows and the messages; its text is the
 * messages, one a line.
 */
public class ImportLogger {
    private int total;
    private int failed;
    private String errFile;
    private List<String> msgs = new ArrayList<>();

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public String getErrFile() {
        return errFile;
    }

    public void setErrFile(String errFile) {
        this.errFile = errFile;
    }

    public List<String> getMsgs() {
        return msgs;
    }

    public void setMsgs(List<String> msgs) {
        this.msgs = msgs;
    }

    @Override
    public String toString() {
        return String.join("\n", msgs);
    }
}
