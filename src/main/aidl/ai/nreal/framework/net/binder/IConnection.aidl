package ai.nreal.framework.net.binder;

import android.os.ParcelFileDescriptor;

interface IConnection {
    void sendRecvMessage(int connId, in byte[] data);
    void sendRecvFd(int connId, in ParcelFileDescriptor pfd, in byte[] data);
    void sendRecvClose(int connId);
}
