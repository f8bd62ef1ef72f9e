/*
 * Receives update-detected notices with notes and manual-check results.
 */
package mobi.rennovik.launcher2;

public interface VersionCheckEventListener {
	void onUpdateDetected(int version, String note);
    void onManuallyUpdateCheckReturn(boolean releasedNewVersion);
}
