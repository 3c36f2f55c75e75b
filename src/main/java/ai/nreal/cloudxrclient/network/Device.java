package ai.nreal.cloudxrclient.network;

/**
 * A device found on the local subnet.
 */
public class Device {
    public String ip;
    public String hostname;

    public Device(String ip, String hostname) {
        this.ip = ip;
        this.hostname = hostname;
    }
}
