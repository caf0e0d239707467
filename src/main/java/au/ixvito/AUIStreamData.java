/*
 * Gets reads from AUBluetooth._Listen, either one delimited package's chunks or one raw read.
 */
package au.ixvito;

import java.util.List;

public interface AUIStreamData {
    void OnNewData(List<byte[]> pkgs);
}
