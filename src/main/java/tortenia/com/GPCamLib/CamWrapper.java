/*
 * Wraps a native camera library: the native methods connect to a device, queue commands, query
 * files and set paths, while GPCamStatusCallBack turns a status report's six values into one
 * CmdResult and passes it to each registered listener. Listeners live in one static list, so every
 * CamWrapper instance shares and dispatches to the same set.
 */
package tortenia.com.GPCamLib;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CamWrapper {
    public interface OnGPCamCallback {
        void callback(CmdResult cmdResult);
    }

    public static String COMMAND_URL = "192.168.25.1";
    /**
     * Copy-on-write means listeners may register or unregister during a dispatch without a
     * ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<OnGPCamCallback> callbacks = new CopyOnWriteArrayList<>();

    public void registerCallback(OnGPCamCallback callback) {
        // Duplicate registrations are ignored, so a listener gets each result once.
        callbacks.addIfAbsent(callback);
    }

    public void unRegisterCallback(OnGPCamCallback callback) {
        callbacks.remove(callback);
    }

    public native int GPCamAbort(int value);

    public native void GPCamCheckFileMapping();

    public native void GPCamClearCommandQueue();

    public native int GPCamConnectToDevice(String address, int port);

    public native void GPCamDisconnect();

    public native int GPCamGetFileIndex(int position);

    public native String GPCamGetFileName(int index);

    public native int GPCamGetFileSize(int index);

    public native boolean GPCamGetFileTime(int index, byte[] time);

    public native int GPCamGetStatus();

    public native int GPCamSendGetFileRawdata(int index);

    public native int GPCamSendGetFileThumbnail(int index);

    public native int GPCamSendGetFullFileList();

    public native int GPCamSendGetParameter(int id);

    public native int GPCamSendGetParameterFile(String fileName);

    public native int GPCamSendGetStatus();

    public native int GPCamSendRecordCmd();

    public native int GPCamSendSetMode(int mode);

    public native int GPCamSendSetParameter(int id, int size, byte[] data);

    public native void GPCamSetDownloadPath(String path);

    public native boolean GPCamSetFileNameMapping(String path);

    public native int GPCamSetNextPlaybackFileListIndex(int index);

    void GPCamStatusCallBack(int index, int type, int mode, int id, int size, byte[] data) {
        CmdResult result = new CmdResult(index, type, mode, id, size, data);
        // This iterator walks a snapshot, so listeners added mid-dispatch miss this result.
        Iterator<OnGPCamCallback> it = callbacks.iterator();
        while (it.hasNext()) {
            it.next().callback(result);
        }
    }

    void GPCamDataCallBack(boolean video, int size, byte[] data) {
    }
}
