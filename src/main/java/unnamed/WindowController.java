/*
 * Two switches, for light status and navigation bars, implemented per API level.
 */
package unnamed;

public interface WindowController {
    void setLightStatusBar(boolean light);

    void setLightNavigationBar(boolean light);
}
