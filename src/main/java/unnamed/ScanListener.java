package unnamed;

import android.media.ImageReader;

/** The scanner's frame listener. */
public interface ScanListener extends ImageReader.OnImageAvailableListener {
}
