// Robolectric shadow standing in for calvorix.Calvorix's natives, the packet engine's Go library: no Go
// runtime is loaded; start/stop/isRunning answer from a record of what was started, and while started
// its network stack reads the TUN and answers the device's pings (TunPump).
package site.fendetro.stubs;

import calvorix.Calvorix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = Calvorix.class, isInAndroidSdk = false)
public class ShadowCalvorix {

    /** What the running engine was given. */
    public static final class Started {
        public final long tunFd;
        public final String server;
        public final long mtu;

        Started(long tunFd, String server, long mtu) {
            this.tunFd = tunFd;
            this.server = server;
            this.mtu = mtu;
        }
    }

    private static volatile Started started;
    private static Thread pump;

    /** Replaces Seq.touch() and _init(): there is no Go library to load. */
    @Implementation
    protected static void __staticInitializer__() {}

    /** null when started, else the reason, as the engine answers CalvoRixBridge. */
    @Implementation
    protected static synchronized String start(long tunFd, String serverIP, long mtu) {
        if (started != null) return "calvorix: already running on fd " + started.tunFd;
        if (!RawFd.isOpen(tunFd)) return "calvorix: tun fd " + tunFd + " is not open";
        if (mtu < 576 || mtu > 65535) return "calvorix: bad mtu " + mtu;
        int colon = serverIP == null ? -1 : serverIP.lastIndexOf(':');
        int port = -1;
        try {
            if (colon > 0) port = Integer.parseInt(serverIP.substring(colon + 1));
        } catch (NumberFormatException ignored) {
            // port stays -1
        }
        if (port < 1 || port > 65535) return "calvorix: bad server address " + serverIP;
        Started now = new Started(tunFd, serverIP, mtu);
        started = now;
        // The pump's running test holds only while this very Started is recorded, so stop or reset
        // makes it false; the three trailing callbacks do nothing.
        pump = TunPump.start("calvorix-tun", (int) tunFd, (int) mtu, () -> started == now, n -> { }, n -> { }, e -> { });
        return null;
    }

    @Implementation
    protected static synchronized String stop() {
        if (started == null) return "calvorix: not running";
        started = null;
        try { pump.join(1_000); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        return null;
    }

    @Implementation
    protected static synchronized boolean isRunning() {
        return started != null;
    }

    /** What start recorded, or null when stopped; for tests and the start's runner. */
    public static synchronized Started started() {
        return started;
    }

    @Resetter
    public static synchronized void reset() {
        // Unlike stop, this clears the record without joining the pump.
        started = null;
    }
}
