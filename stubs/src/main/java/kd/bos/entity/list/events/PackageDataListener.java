// Stand-in for the host platform: listens to a list formatting a cell.
package kd.bos.entity.list.events;

import kd.bos.entity.datamodel.events.PackageDataEvent;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
