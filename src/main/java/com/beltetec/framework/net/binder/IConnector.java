package com.beltetec.framework.net.binder;

import android.content.ServiceConnection;

/**
 * ServiceConnection of one Connector. It keeps the data sent to the acceptor and the native
 * connector handle for its callbacks.
 */
public abstract class IConnector implements ServiceConnection {

    protected byte[] serverName;
    protected long connectorHandle;

    public IConnector(byte[] data, long hConn) {
        serverName = data;
        connectorHandle = hConn;
    }
}
