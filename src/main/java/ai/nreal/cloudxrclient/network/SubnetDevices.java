/*
 * Scans the /24 subnet of the device's own IPv4 address for hosts that answer a reachability check
 * and reports them to a listener. fromLocalAddress picks the address, and findDevices hands every
 * other host number from 1 to 254 to an eight-thread pool. Each task probes one address with a 500
 * ms timeout and looks up its host name. Found devices go into one list that the tasks share and
 * lock, and a separate waiting thread passes that list to onFinished once the pool has terminated.
 */
package ai.nreal.cloudxrclient.network;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Finds reachable devices in the /24 subnet of the device's own IPv4 address.
 */
public class SubnetDevices {
    /**
     * onDeviceFound runs on a pool thread while the result list is locked, and onFinished runs on
     * the waiting thread, so neither callback arrives on the caller's thread.
     */
    public interface OnSubnetDeviceFound {
        void onDeviceFound(Device device);
        void onFinished(ArrayList<Device> devicesFound);
    }

    /**
     * This is the timeout for each isReachable call. If no host answers, the 254 probes run in
     * about 32 rounds of eight, which is roughly 16 seconds.
     */
    private static final int TIMEOUT_MS = 500;
    private static final int THREADS = 8;

    /**
     * These are the raw four address bytes in network order. Only byte 3 is changed per probe; the
     * first three bytes stay as the /24 prefix.
     */
    private final byte[] localAddress;

    private SubnetDevices(byte[] localAddress) {
        this.localAddress = localAddress;
    }

    // Uses the first IPv4 address of an interface that is up and not loopback.
    public static SubnetDevices fromLocalAddress() {
        // A SocketException while listing interfaces or reading their flags ends the search, and
        // the method then falls through to the throw.
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // NetworkInterface.getNetworkInterfaces returns null when the machine has no
            // interfaces, hence the null check.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // IPv6 addresses are skipped. The loopback-address check also drops a 127.x
                    // address on an interface that isn't flagged as loopback.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return new SubnetDevices(address.getAddress());
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        // IllegalAccessError is an Error, not an Exception, so a caller's catch (Exception) block
        // won't stop it.
        throw new IllegalAccessError("Could not access a local IPv4 address");
    }

    /**
     * Returns at once. The checks run on a thread pool; onDeviceFound calls are serialised, and
     * onFinished is called once from a background thread after every address has been checked.
     */
    public void findDevices(final OnSubnetDeviceFound listener) {
        // The pool tasks touch this list only while holding its monitor. onFinished receives the
        // same list object.
        final ArrayList<Device> devicesFound = new ArrayList<>();
        final ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        for (int i = 1; i <= 254; i++) {
            // The & 0xff mask turns the signed byte into 0 to 255. For example, byte -56 becomes
            // 200, so host numbers above 127 still match the loop counter.
            if (i == (localAddress[3] & 0xff)) {
                continue;
            }
            // Each task needs its own copy because it reads the bytes later on another thread.
            // With one shared array, later loop passes would overwrite the host byte before the
            // task ran.
            final byte[] bytes = localAddress.clone();
            bytes[3] = (byte) i;
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        InetAddress address = InetAddress.getByAddress(bytes);
                        // An IOException from the probe or the address build skips only that
                        // address.
                        if (address.isReachable(TIMEOUT_MS)) {
                            Device device = new Device(address.getHostAddress(),
                                    address.getCanonicalHostName());
                            // The lock makes each add and its callback one step, so the listener
                            // sees devices one at a time and the list never takes two adds at
                            // once.
                            synchronized (devicesFound) {
                                devicesFound.add(device);
                                listener.onDeviceFound(device);
                            }
                        }
                    } catch (IOException ignored) {
                    }
                }
            });
        }
        // shutdown lets the queued tasks run but accepts no new ones. Without it the pool never
        // terminates, and awaitTermination would wait the full hour.
        pool.shutdown();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This returns when all tasks end, after one hour, or on interrupt. onFinished
                    // is called in each of these cases.
                    pool.awaitTermination(1, TimeUnit.HOURS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared.
                    Thread.currentThread().interrupt();
                }
                listener.onFinished(devicesFound);
            }
        }).start();
    }
}
