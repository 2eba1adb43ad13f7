/*
 * Mutable holder that describes one sub data package to ISubDataImportHandler: the file name and
 * directory locate the file, and installInfo says where it goes.
 */
package kd.imsc.dmw.engine.multiimport.model;

/**
 * One sub data package: its file, the folder it lies in and how it installs.
 */
public class SubDataConfigureInfo {

    private String fileName;

    private String fileDirectory;

    /**
     * Null until set; nothing here checks it.
     */
    private SubDataInstallInfo installInfo;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileDirectory() {
        return fileDirectory;
    }

    public void setFileDirectory(String fileDirectory) {
        this.fileDirectory = fileDirectory;
    }

    public SubDataInstallInfo getInstallInfo() {
        return installInfo;
    }

    public void setInstallInfo(SubDataInstallInfo installInfo) {
        this.installInfo = installInfo;
    }
}
