package com.beltetec.framework.net.binder;

import ai.nreal.framework.net.binder.IConnection;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Receive stub handed to the peer: it forwards the peer's messages, descriptors and close notices
 * to its Connection.
 */
public class IConnOnRecv extends IConnection.Stub {

    protected Connection callback = null;

    public IConnOnRecv(Connection conn) {
        callback = conn;
    }

    @Override
    public void sendRecvMessage(int connId, byte[] data) throws RemoteException {
        callback.onMessage(connId, data);
    }

    @Override
    public void sendRecvFd(int connId, ParcelFileDescriptor pfd, byte[] data) throws RemoteException {
        if (pfd != null) {
            // detachFd takes the received descriptor out of the ParcelFileDescriptor, so native
            // gets a raw fd that is no longer closed with it; null becomes -1.
            callback.onFd(connId, pfd.detachFd(), data);
        } else {
            callback.onFd(connId, -1, data);
        }
    }

    @Override
    public void sendRecvClose(int connId) throws RemoteException {
        callback.removeConnection(connId);
    }
}
