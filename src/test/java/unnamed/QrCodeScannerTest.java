/*
 * Exercises QrCodeScanner on a plain Activity: camera startup with and without a camera, the
 * preview transform in portrait and landscape, and frame decoding. showScanner gives the scanner's
 * TextureView a SurfaceTexture and calls the availability listener itself, so the scanner goes on
 * as if the surface had just appeared. Frames are built by hand as 240×240 single-plane YUV images
 * whose Y plane is a QR code drawn with ZXing, and every answer goes to one Reply.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lantenex.auth.Reply;

import java.nio.ByteBuffer;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class QrCodeScannerTest {
    private static final int SIZE = 240;
    private Activity activity;
    private Reply reply;
    /**
     * Set by the built frame's close, so handIn can check that the scanner closes every frame it
     * is handed.
     */
    private boolean closed;

    @Before
    public void startScreen() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        reply = new Reply();
    }

    /** The scanner on a screen, with its surface made available as the view system would. */
    private QrCodeScanner showScanner() {
        QrCodeScanner scanner = new QrCodeScanner(activity, reply);
        activity.setContentView(scanner.textureView);
        SurfaceTexture texture = new SurfaceTexture(0);
        scanner.textureView.setSurfaceTexture(texture);
        // The listener is called directly, as the view system calls it once the surface exists.
        scanner.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, SIZE, SIZE);
        return scanner;
    }

    /** A camera frame whose Y plane is the given luminance. */
    private Image frame(byte[] luminance) {
        Image.Plane plane = new Image.Plane() {
            @Override
            public int getRowStride() {
                return SIZE;
            }

            @Override
            public int getPixelStride() {
                return 1;
            }

            @Override
            public ByteBuffer getBuffer() {
                return ByteBuffer.wrap(luminance);
            }
        };
        return new Image() {
            @Override
            public int getFormat() {
                return ImageFormat.YUV_420_888;
            }

            @Override
            public int getWidth() {
                return SIZE;
            }

            @Override
            public int getHeight() {
                return SIZE;
            }

            @Override
            public long getTimestamp() {
                return 0;
            }

            @Override
            public int getTransform() {
                return 0;
            }

            @Override
            public int getScalingMode() {
                return 0;
            }

            @Override
            public Image.Plane[] getPlanes() {
                // Only the Y plane is returned; the decoding in these tests works from it alone.
                return new Image.Plane[] {plane};
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }

    private static byte[] qrCode(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        byte[] luminance = new byte[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // A dark module gets 0 and a light one 255, stored as (byte) 255, in the same
                // row-major order as the plane.
                luminance[y * SIZE + x] = matrix.get(x, y) ? 0 : (byte) 255;
            }
        }
        return luminance;
    }

    private void handIn(QrCodeScanner scanner, byte[] luminance) {
        // The clock moves a second before each frame, so no two frames in a test are handed in at
        // the same instant.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        closed = false;
        scanner.decodeFrame(frame(luminance));
        // Runs what the scanner posts to the main thread, so its answer reaches reply before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed);
    }

    @Test
    public void withNoCameraTheCallbackGetsTheError() {
        showScanner();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error", reply.code);
        // With no camera registered, the scanner answers code "error" with exactly this message.
        assertEquals("设备没有可用相机。", reply.message);
    }

    @Test
    public void aBackCameraStartsThePreview() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera("0", characteristics);
        QrCodeScanner scanner = showScanner();
        // The camera thread is idled several times, so work it posts to itself while opening also
        // runs.
        for (int i = 0; i < 3; i++) {
            shadowOf(scanner.cameraThread.getLooper()).idle();
        }
        assertNotNull(scanner.cameraDevice);
        assertNotNull(scanner.captureSession);
        assertTrue(scanner.running);
        // A running preview has answered nothing, since the call completes only when a code is
        // found.
        assertEquals(0, reply.count);
    }

    @Test
    public void thePreviewFillsTheViewUpright() {
        QrCodeScanner scanner = new QrCodeScanner(activity, reply);
        activity.setContentView(scanner.textureView);
        shadowOf(Looper.getMainLooper()).idle();
        // The sensor's preview size is set directly: 1280×720, landscape.
        scanner.previewSize = new Size(1280, 720);
        // Portrait with a 90-degree sensor: the camera has turned the frame already, so the view's
        // corners stay where they are.
        scanner.configureTransform(1080, 1920);
        float[] corners = {0, 0, 1080, 1920};
        scanner.textureView.getTransform(null).mapPoints(corners);
        assertArrayEquals(new float[] {0, 0, 1080, 1920}, corners, 0.01f);
        // Landscape: the frame turns back a quarter and still fills the view.
        shadowOf(scanner.textureView.getDisplay()).setRotation(Surface.ROTATION_90);
        scanner.configureTransform(1920, 1080);
        corners = new float[] {0, 0, 1920, 1080};
        scanner.textureView.getTransform(null).mapPoints(corners);
        // In landscape the corners (0,0) and (1920,1080) map to (0,1080) and (1920,0): the frame
        // is turned a quarter and still spans the whole view.
        assertArrayEquals(new float[] {0, 1080, 1920, 0}, corners, 0.01f);
    }

    @Test
    public void aFrameWithACodeAnswersItsTextOnce() throws Exception {
        QrCodeScanner scanner = new QrCodeScanner(activity, reply);
        activity.setContentView(scanner.textureView);
        // running is set by hand, as a started camera would set it, so frames are decoded without
        // opening a camera.
        scanner.running = true;
        // An all-black frame holds no code: nothing is answered, but the frame is still closed.
        handIn(scanner, new byte[SIZE * SIZE]);
        assertEquals(0, reply.count);
        byte[] code = qrCode("otpauth://totp/lantenex:me?secret=JBFHX9CSUMMI2IFV");
        handIn(scanner, code);
        // The same code a second time does not answer again, so count stays at 1.
        handIn(scanner, code);
        assertEquals(1, reply.count);
        assertEquals("otpauth://totp/lantenex:me?secret=JBFHX9CSUMMI2IFV", reply.value);
    }
}
