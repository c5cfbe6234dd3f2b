/*
 * Once the camera opens, it wires one repeating preview request to both the TextureView surface
 * and an ImageReader whose frames go to the scanner as listener. The device, reader and session
 * are stored on the QrCodeScanner. Every failure, whether at open, at configure or on a later
 * disconnect, closes the camera through the scanner before showing an error.
 */
package unnamed;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.view.Surface;

import java.util.Arrays;

/** Starts the preview once the camera opens: the view's surface and the frame reader together. */
public final class CameraOpenCallback extends CameraDevice.StateCallback {
    public final QrCodeScanner scanner;

    public CameraOpenCallback(QrCodeScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onOpened(final CameraDevice camera) {
        final QrCodeScanner s = scanner;
        // Stored first so that closeCamera can release the device if any later step throws.
        s.cameraDevice = camera;
        try {
            int width = s.previewSize.getWidth();
            int height = s.previewSize.getHeight();
            // YUV_420_888 frames at the preview size, with at most 2 images held unclosed at once.
            s.imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
            s.imageReader.setOnImageAvailableListener(s, s.cameraHandler);
            SurfaceTexture texture = s.textureView.getSurfaceTexture();
            // Sizes the preview buffers to match the reader, so both targets get frames of the
            // same size.
            texture.setDefaultBufferSize(width, height);
            final Surface preview = new Surface(texture);
            final Surface frames = s.imageReader.getSurface();
            camera.createCaptureSession(Arrays.asList(preview, frames), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    s.captureSession = session;
                    try {
                        CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        request.addTarget(preview);
                        request.addTarget(frames);
                        // Listener callbacks and the repeating request run on the scanner's
                        // cameraHandler thread.
                        session.setRepeatingRequest(request.build(), null, s.cameraHandler);
                        s.running = true;
                        // Posted to the view so the transform is computed on its thread with its
                        // current size.
                        s.textureView.post(() -> s.configureTransform(s.textureView.getWidth(), s.textureView.getHeight()));
                    } catch (Exception e) {
                        s.closeCamera();
                        s.showError("相机启动失败：" + e.getMessage());
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    s.closeCamera();
                    s.showError("相机预览配置失败。");
                }
            }, s.cameraHandler);
        } catch (Exception e) {
            s.closeCamera();
            s.showError("相机启动失败：" + e.getMessage());
        }
    }

    @Override
    public void onDisconnected(CameraDevice camera) {
        scanner.closeCamera();
        scanner.showError("相机已断开。");
    }

    @Override
    public void onError(CameraDevice camera, int error) {
        scanner.closeCamera();
        scanner.showError("相机错误：" + error);
    }
}
