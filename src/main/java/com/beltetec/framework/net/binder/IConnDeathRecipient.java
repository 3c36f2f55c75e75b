package com.beltetec.framework.net.binder;

import android.os.IBinder;

/**
 * Removes its connection when the other side's binder dies.
 */
public class IConnDeathRecipient implements IBinder.DeathRecipient {

    private final Connection connection;

    public IConnDeathRecipient(Connection conn) {
        connection = conn;
    }

    @Override
    public void binderDied() {
        connection.removeConnection(connection.getConnId());
    }
}
