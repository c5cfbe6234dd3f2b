/*
 * Shows a camera preview in a TextureView and decodes QR codes from its frames with ZXing. The
 * constructor starts a camera thread, limits the decoder to QR with try-harder, and listens for
 * the surface. Once the surface exists, it picks the first back camera (else the first camera),
 * records the sensor orientation, chooses a frame size and opens the camera on the camera thread.
 * Frames arrive through onImageAvailable. decodeFrame throttles them, decodes while running is
 * true, clears running on a hit and posts the text to the view's thread. Destroying the surface
 * closes the camera.
 */
package unnamed;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Size;
import android.view.Display;
import android.view.TextureView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.EnumMap;

/**
 * 自定义二维码扫码控件：内部为相机纹理预览，连续帧经 ZXing 解码。
 */
public final class QrCodeScanner implements ScanListener, TextureView.SurfaceTextureListener {

    public final TextureView textureView;
    public final CameraManager cameraManager;
    public final ResultCallback callback;

    /**
     * Opening the camera and its callbacks go through cameraHandler, which runs on this thread.
     */
    public final HandlerThread cameraThread = new HandlerThread("qr");

    public final Handler cameraHandler;
    public final MultiFormatReader decoder = new MultiFormatReader();

    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public ImageReader imageReader;
    public Size previewSize;

    /**
     * Volatile because decodeFrame reads it and clears it on the camera-reader callback thread.
     * While false, every frame is closed without decoding.
     */
    public volatile boolean running;
    /**
     * Default until onSurfaceTextureAvailable reads SENSOR_ORIENTATION from the chosen camera.
     */
    public int sensorOrientation = 90;

    /**
     * Timestamp from elapsedRealtime of the last frame decoded. It starts at zero.
     */
    public long lastFrameTime;

    public QrCodeScanner(Context context, ResultCallback callback) {
        textureView = new TextureView(context);
        this.callback = callback;
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // The thread must be started first: getLooper returns null for a thread that is not alive.
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());

        EnumMap<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // These hints stay in force for every decodeWithState call in decodeFrame.
        decoder.setHints(hints);

        textureView.setSurfaceTextureListener(this);
    }

    public final void closeCamera() {
        // Closes in order session, device, reader. An exception skips the remaining closes, but
        // all three fields are still cleared below.
        try {
            if (captureSession != null) captureSession.close();
            if (cameraDevice != null) cameraDevice.close();
            if (imageReader != null) imageReader.close();
        } catch (Exception ignored) {
        }
        captureSession = null;
        cameraDevice = null;
        imageReader = null;
    }

    public final void configureTransform(int viewW, int viewH) {
        // Nothing can be computed until a frame size has been chosen and the view has a positive
        // size.
        if (previewSize == null || viewW <= 0 || viewH <= 0) return;
        int displayRotation = 0;
        Display display = textureView.getDisplay();
        if (display != null) displayRotation = display.getRotation() * 90;

        // Normalised into 0..359. Sensor 90 with display 180 gives (-90 % 360 + 360) % 360 = 270.
        int rotation = ((sensorOrientation - displayRotation) % 360 + 360) % 360;
        RectF src = new RectF(0, 0, previewSize.getWidth(), previewSize.getHeight());
        float scale;
        float pw, ph;
        // The camera already turns the frame upright for the display's natural orientation, where
        // a 90 or 270 sensor swaps its width and height.
        boolean sideways = sensorOrientation % 180 != 0;
        float nw = sideways ? src.height() : src.width();
        float nh = sideways ? src.width() : src.height();
        // pw and ph are the frame's size after rotation. Taking the larger ratio makes the frame
        // cover the view, cropping the overflow: 1280x720 rotated 90 gives 720x1280, and a
        // 1080x1920 view gives scale max(1.5, 1.5) = 1.5.
        if (rotation == 90 || rotation == 270) {
            pw = src.height();
            ph = src.width();
        } else {
            pw = src.width();
            ph = src.height();
        }
        scale = Math.max(viewW / pw, viewH / ph);

        Matrix m = new Matrix();
        // The view stretches the frame over itself, so the matrix works in view pixels: centred at
        // the origin, the stretch is undone, the display's rotation turned back and the scale
        // applied, before it is moved back to the view centre.
        m.postTranslate(-viewW / 2f, -viewH / 2f);
        m.postScale(nw / viewW, nh / viewH);
        m.postRotate(-displayRotation);
        m.postScale(scale, scale);
        m.postTranslate(viewW / 2f, viewH / 2f);
        textureView.setTransform(m);
    }

    /**
     * Errors are posted with kind 0, while decodeFrame posts decoded text with kind 1.
     */
    public final void showError(String message) {
        // delivered on the view's thread
        textureView.post(new ScannerRunnable(this, message, 0));
    }

    // --- SurfaceTextureListener ---

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        try {
            String cameraId = null;
            CameraCharacteristics characteristics = null;
            // The first camera whose facing is back wins. A camera with no facing value is
            // skipped.
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    characteristics = c;
                    break;
                }
            }
            // With no back camera, the first listed camera is used. An empty list reports an error
            // and returns before any camera is opened.
            if (cameraId == null) {
                String[] ids = cameraManager.getCameraIdList();
                if (ids.length == 0) {
                    showError("设备没有可用相机。");
                    return;
                }
                cameraId = ids[0];
                characteristics = cameraManager.getCameraCharacteristics(cameraId);
            }
            // characteristics is set here by either the loop or the fallback.
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (orientation != null) sensorOrientation = orientation;

            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map == null ? null : map.getOutputSizes(ImageReader.class);
            Size chosen = null;
            if (sizes != null) {
                long bestDiff = Long.MAX_VALUE;
                for (Size option : sizes) {
                    // Only sizes between 320x240 and 1920x1080 count, and a tie keeps the earlier
                    // size. For example, 1280x960 has diff 307200 and loses to 1280x720 with diff
                    // 0.
                    if (option.getWidth() >= 320 && option.getHeight() >= 240
                            && option.getWidth() <= 1920 && option.getHeight() <= 1080) {
                        // prefer the pixel count closest to 1280x720
                        long diff = Math.abs((long) option.getWidth() * option.getHeight() - 921600L);
                        if (diff < bestDiff) {
                            chosen = option;
                            bestDiff = diff;
                        }
                    }
                }
            }
            // 1280x720 is the fallback when the map is absent or no size qualifies.
            previewSize = chosen == null ? new Size(1280, 720) : chosen;

            // CameraOpenCallback receives the device's state events on the camera thread.
            cameraManager.openCamera(cameraId, new CameraOpenCallback(this), cameraHandler);
        } catch (Exception e) {
            // A null message falls back to the exception's simple class name.
            String msg = e.getMessage();
            showError("相机启动失败：" + (msg == null ? e.getClass().getSimpleName() : msg));
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        configureTransform(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets TextureView release the SurfaceTexture itself.
        closeCamera();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // no-op
    }

    // --- ScanListener ---

    @Override
    public void onImageAvailable(ImageReader reader) {
        // Older queued frames are dropped, so a slow decode skips frames instead of falling
        // behind. The result is null when no frame is ready.
        Image image = reader.acquireLatestImage();
        if (image != null) {
            decodeFrame(image);
        }
    }

    /**
     * Decodes one frame's Y plane while running, at most once per 150 ms. The first code found
     * stops the scan and goes to the callback on the view's thread. The image is always closed.
     */
    public final void decodeFrame(Image image) {
        try {
            long now = SystemClock.elapsedRealtime();
            // This early return still runs the finally block, so throttled frames are closed as
            // well.
            if (!running || now - lastFrameTime < 150L) {
                return;
            }
            lastFrameTime = now;
            int width = image.getWidth();
            int height = image.getHeight();
            // Plane 0 is used as the luminance data, which is all the binarizer needs.
            byte[] luminance = planeToBytes(image, image.getPlanes()[0]);
            // The crop spans the whole frame and is not mirrored horizontally.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
            String text = decoder.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // Cleared before posting, so frames still queued are skipped instead of reporting the
            // code again.
            running = false;
            textureView.post(new ScannerRunnable(this, text, 1));
        } catch (ReaderException e) {
            // no code in this frame: the next one is tried
        } finally {
            // Clears the state that decodeWithState keeps between calls, whether or not this frame
            // held a code.
            decoder.reset();
            image.close();
        }
    }

    public static byte[] planeToBytes(Image image, Image.Plane plane) {
        int width = image.getWidth();
        int height = image.getHeight();
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        // The output is tightly packed, one byte per pixel, width * height bytes.
        byte[] out = new byte[width * height];
        // The plane is already packed, so it is copied in one read. The min guards a buffer
        // shorter than the frame.
        if (pixelStride == 1 && rowStride == width) {
            buffer.get(out, 0, Math.min(out.length, buffer.remaining()));
            return out;
        }
        // Rows are read rowStride bytes at a time. The min lets the last row be shorter than the
        // stride, as it can be at the buffer's end.
        byte[] row = new byte[rowStride];
        for (int y = 0; y < height; y++) {
            buffer.get(row, 0, Math.min(row.length, buffer.remaining()));
            if (pixelStride == 1) {
                System.arraycopy(row, 0, out, y * width, width);
            } else {
                for (int x = 0; x < width; x++) {
                    // Only every pixelStride-th byte belongs to this plane. With pixelStride 2, x
                    // 3 reads row[6].
                    out[y * width + x] = row[x * pixelStride];
                }
            }
        }
        return out;
    }
}
