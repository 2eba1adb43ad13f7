package kd.bos.org.model;

/**
 * Stand-in for the platform's question for an org tree: which org view (by number) and how.
 */
public class OrgTreeParam {
    private String orgViewNumber;
    private OrgTreeBuildType treeBuildType;

    public String getOrgViewNumber() {
        return orgViewNumber;
    }

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }

    public OrgTreeBuildType getTreeBuildType() {
        return treeBuildType;
    }

    public void setTreeBuildType(OrgTreeBuildType treeBuildType) {
        this.treeBuildType = treeBuildType;
    }
}
