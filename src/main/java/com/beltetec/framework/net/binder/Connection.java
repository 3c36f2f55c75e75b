/*
 * One end of a binder connection, used both by Acceptor and by Connector. connForSend is the
 * peer's IConnection and carries outgoing messages, descriptors and the close notice, each tagged
 * with the peer's connection id. connOnRecv is the local stub the peer calls; it routes incoming
 * traffic back into onMessage, onFd and removeConnection. Those methods hand it to the static
 * native methods together with the stored callback and handle values. close and removeConnection
 * both end in clear, which detaches the death recipient and drops the receive stub.
 */
package com.beltetec.framework.net.binder;

import ai.nreal.framework.net.binder.IConnection;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.util.NoSuchElementException;

public class Connection {
    private final static String TAG = "Connection";

    private int connId;
    private int remoteConnId;
    private IConnection connForSend = null;
    private IConnection connOnRecv = null;
    private IConnDeathRecipient connOnDeath = null;

    /**
     * The handle and three callback values are passed unchanged to the static native methods; each
     * stays 0 until its setter is called.
     */
    private long connHandle;
    private long nativeOnMessageCallback;
    private long nativeOnFdCallback;
    private long nativeRemoveConnectionCallback;

    public boolean sendMessage(byte[] data) {
        // connForSend is null until the peer's send binder is known; on the connector side that
        // happens only when the acceptor calls back, so earlier sends return false.
        if (getConnForSend() == null) {
            return false;
        }

        try {
            getConnForSend().sendRecvMessage(getRemoteConnId(), data);
        } catch (RemoteException e) {
            return false;
        }

        return true;
    }

    public boolean sendFd(int fd, byte[] data) {
        if (getConnForSend() == null) {
            return false;
        }

        try {
            // A negative fd is sent as a null descriptor, and the receiving IConnOnRecv turns null
            // back into -1, so fd -1 arrives as -1.
            if (fd >= 0) {
                ParcelFileDescriptor pfd = ParcelFileDescriptor.adoptFd(fd);
                try {
                    getConnForSend().sendRecvFd(getRemoteConnId(), pfd, data);
                } finally {
                    // The caller still owns fd, whether or not the send went through.
                    pfd.detachFd();
                }
            } else {
                getConnForSend().sendRecvFd(getRemoteConnId(), null, data);
            }

        } catch (RemoteException e) {
            // Any remote failure, including a dead peer, is reported to the caller only as false.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public void close() {
        // The peer is told to remove its side; a failure is ignored because local cleanup must
        // still run.
        if (getConnForSend() != null) {
            try {
                getConnForSend().sendRecvClose(getRemoteConnId());
            } catch (RemoteException e) {
            }
        }

        clear();
    }

    /**
     * Requires connForSend and connOnDeath to be set first, as both Acceptor and Connector do
     * before calling it.
     */
    public void linkToDeath() throws RemoteException {
        getConnForSend().asBinder().linkToDeath(getConnOnDeath(), 0);
    }

    /**
     * The connId argument is the id the peer sent, passed through to native unchanged.
     */
    public void onMessage(int connId, byte[] data) {
        nativeOnMessage(getNativeOnMessageCallback(), getConnHandle(), connId, data);
    }

    public void onFd(int connId, int fd, byte[] data) {
        nativeOnFd(getNativeOnFdCallback(), getConnHandle(), connId, fd, data);
    }

    /**
     * Invoked when the peer closes; it notifies native and then performs the same local cleanup as
     * close, without sending a close back.
     */
    public void removeConnection(int connId) {
        nativeRemoveConnection(getNativeRemoveConnectionCallback(), getConnHandle(), connId);
        clear();
    }

    private void clear() {
        // Without a peer binder there is nothing to unlink.
        if (getConnForSend() != null) {
            try {
                // unlinkToDeath throws NoSuchElementException when the recipient was never linked,
                // for example on a connector-side connection that the acceptor never called back;
                // that case is ignored.
                getConnForSend().asBinder().unlinkToDeath(getConnOnDeath(), 0);
            } catch (NoSuchElementException e) {
            }
        }

        setConnOnDeath(null);
        setConnOnRecv(null);
    }

    public IConnection getConnForSend() { return connForSend; }

    public void setConnForSend(IConnection connForSend) {
        this.connForSend = connForSend;
    }

    public IConnection getConnOnRecv() {
        return connOnRecv;
    }

    public void setConnOnRecv(IConnection connOnRecv) {
        this.connOnRecv = connOnRecv;
    }

    public IConnDeathRecipient getConnOnDeath() {
      return connOnDeath;
    }

    public void setConnOnDeath(IConnDeathRecipient connOnDeath) {
      this.connOnDeath = connOnDeath;
    }

    public int getConnId() {
        return connId;
    }

    public void setConnId(int connId) {
        this.connId = connId;
    }

    public int getRemoteConnId() {
        return remoteConnId;
    }

    public void setRemoteConnId(int remoteConnId) {
        this.remoteConnId = remoteConnId;
    }

    public long getConnHandle() {
        return connHandle;
    }

    public void setConnHandle(long connHandle) {
        this.connHandle = connHandle;
    }

    public long getNativeOnMessageCallback() {
        return nativeOnMessageCallback;
    }

    public void setNativeOnMessageCallback(long nativeOnMessageCallback) {
        this.nativeOnMessageCallback = nativeOnMessageCallback;
    }

    public long getNativeOnFdCallback() {
        return nativeOnFdCallback;
    }

    public void setNativeOnFdCallback(long nativeOnFdCallback) {
        this.nativeOnFdCallback = nativeOnFdCallback;
    }

    public long getNativeRemoveConnectionCallback() {
        return nativeRemoveConnectionCallback;
    }

    public void setNativeRemoveConnectionCallback(long nativeRemoveConnectionCallback) {
        this.nativeRemoveConnectionCallback = nativeRemoveConnectionCallback;
    }

    public static native void nativeOnMessage(long self, long hConn, int connId, byte[] data);
    public static native void nativeOnFd(long self, long hConn, int connId, int fd, byte[] data);
    public static native void nativeRemoveConnection(long self, long hConn, int connId);
}
