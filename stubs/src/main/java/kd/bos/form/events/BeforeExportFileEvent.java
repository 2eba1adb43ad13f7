package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the platform's event before an export file is written: the exported entity and the
 * file name a plug-in may set.
 */
public class BeforeExportFileEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final MainEntityType mainEntityType;
    private String fileName;

    public BeforeExportFileEvent(Object source, MainEntityType mainEntityType, String fileName) {
        super(source);
        this.mainEntityType = mainEntityType;
        this.fileName = fileName;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
