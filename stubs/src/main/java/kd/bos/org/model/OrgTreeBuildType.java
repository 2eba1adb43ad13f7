package kd.bos.org.model;

/**
 * Stand-in for the platform's ways of building an org tree; here the tree holds every node.
 */
public enum OrgTreeBuildType {
    FILL_HIDDEN_PARENT_ALL
}
