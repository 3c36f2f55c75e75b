package ai.nreal.framework.net.binder;

import ai.nreal.framework.net.binder.IConnection;

interface IConnectorOrAcceptor {
    boolean connectOrAccept(in byte[] data, int remoteConnId, IConnection connForSend,
            IConnectorOrAcceptor connOfAccept);
}
