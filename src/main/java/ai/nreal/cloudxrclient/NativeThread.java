/*
 * Runs a set of native calls on a HandlerThread named "Native Thread", holding the asset manager
 * and activity that are passed to native init. ContextInit stores the handle returned by
 * contextInit in sdk_master, and most wrappers call native code only while that handle is
 * non-zero, otherwise doing nothing or returning -1 or 0. ContextStop clears the handle, so
 * guarded calls are skipped until ContextInit runs again. TeardownReceiver and
 * ContextQueryErrorCode call native code without that check.
 */
package ai.nreal.cloudxrclient;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.HandlerThread;

/**
 * JNI wrapper around the CloudXR Library. Calls into the native context are only made
 * once the context has been initialized.
 */
public class NativeThread extends HandlerThread {

    Activity mContext;
    AssetManager mAsset;

    /**
     * Zero means no live native context; ContextInit sets it and ContextStop resets it.
     */
    private long sdk_master = 0;

    /**
     * Only stores the arguments; the thread is not started here.
     */
    public NativeThread(AssetManager am, Activity context) {
        super("Native Thread");
        this.mContext = context;
        this.mAsset = am;
    }

    public void ContextInit() {
        // If native init returns 0, the handle stays 0 and every guarded call keeps being skipped,
        // while ContextQueryErrorCode can still be asked why.
        sdk_master = contextInit(mAsset, mContext);
    }

    public void ContextResume() {
        if (sdk_master != 0) {
            contextResume();
        }
    }

    public void ContextPause() {
        if (sdk_master != 0) {
            contextPause();
        }
    }

    public void ContextStop() {
        if (sdk_master != 0) {
            contextStop();
        }
        // The reset runs even when the handle is already zero, so a second stop is a harmless
        // no-op.
        sdk_master = 0;
    }

    public void TeardownReceiver() {
        teardownReceiver();
    }

    public int ContextQueryErrorCode() {
        // Not guarded, so it can be called before init or after a failed one.
        return queryContextErrorCode();
    }

    public boolean CheckContextIntegrity() {
        // True only between a non-zero init result and the next ContextStop.
        return sdk_master != 0;
    }

    public void SetServerIp(String ip) {
        if (sdk_master != 0) {
            setServerIp(ip);
        }
    }

    public void SetHmdHeight(float height) {
        if (sdk_master != 0) {
            setHmdHeight(height);
        }
    }

    public void SetConnectionInterface(int connInt) {
        if (sdk_master != 0) {
            setConnectionInterface(connInt);
        }
    }

    public int SetPoseOffset(float x, float y, float z) {
        if (sdk_master != 0) {
            return setPoseOffset(x, y, z);
        } else {
            // Returns -1 when there is no context; otherwise the native result is passed through
            // unchanged.
            return -1;
        }
    }

    public void ResetPoseOffset() {
        if (sdk_master != 0) {
            resetPoseOffset();
        }
    }

    public void UpdateButtonDown(int id) {
        if (sdk_master != 0) {
            updateButtonDown(id);
        }
    }

    public void UpdateButtonUp(int id) {
        if (sdk_master != 0) {
            updateButtonUp(id);
        }
    }

    public void UpdateAnalogInput(int id, float val) {
        if (sdk_master != 0) {
            updateAnalogInput(id, val);
        }
    }

    public void ResetWorld() {
        if (sdk_master != 0) {
            resetWorld();
        }
    }

    public void ResetController() {
        if (sdk_master != 0) {
            resetController();
        }
    }

    public void TakeAScreenshot() {
        if (sdk_master != 0) {
            takeAScreenshot();
        }
    }

    public int CheckConnectionState() {
        if (sdk_master != 0) {
            return queryClientState();
        } else {
            // Returns -1 when there is no context, the same value SetPoseOffset uses.
            return -1;
        }
    }

    public double QueryFrameRate() {
        if (sdk_master != 0) {
            return queryFrameRate();
        } else {
            // Frame rate and latency both read as 0 when there is no context.
            return 0;
        }
    }

    public double QueryLatency() {
        if (sdk_master != 0) {
            return queryLatency();
        } else {
            return 0;
        }
    }

    public void ToggleHandTracking() {
        if (sdk_master != 0) {
            nativeToggleHandTracking();
        }
    }

    /**
     * These native methods are bound through JNI, so their library must be loaded before any of
     * them runs, or the call throws UnsatisfiedLinkError.
     */
    private native long contextInit(AssetManager am, Activity activity);
    private native void contextPause();
    private native void contextResume();
    private native void contextStop();
    private native void teardownReceiver();
    private native int queryContextErrorCode();
    private native void setServerIp(String ip);
    private native void setHmdHeight(float height);
    private native void setConnectionInterface(int connInt);
    private native int setPoseOffset(float x, float y, float z);
    private native void resetPoseOffset();
    private native void updateButtonDown(int id);
    private native void updateButtonUp(int id);
    private native void updateAnalogInput(int id, float val);
    private native void resetWorld();
    private native void resetController();
    private native void takeAScreenshot();
    private native int queryClientState();
    private native double queryFrameRate();
    private native double queryLatency();
    private native void nativeToggleHandTracking();
}
