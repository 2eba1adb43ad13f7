package kd.bos.entity.datamodel.events;

/**
 * Stand-in for the platform's listener of grid cell values packed for the client.
 */
public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
