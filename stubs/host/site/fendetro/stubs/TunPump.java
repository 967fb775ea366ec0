// Host helper for the engine stand-ins (libbox's and calvorix's): what their network stacks do with the
// device's traffic on the TUN fd they are handed. Reads the IP packets and answers each IPv4 ping; the
// bytes count for the engine and, as the phone counts them, for the app's uid (Device.Traffic).
package site.fendetro.stubs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

/**
 * Every packet other than an IPv4 echo request is counted and then dropped, never routed on as a
 * real engine's network stack would do, so pings are the only traffic that gets an answer through
 * this pump.
 */
public final class TunPump {
    private TunPump() {}

    /**
     * Starts reading IP packets from [fd] (a datagram socket gives one a read, a stream is cut by the
     * IP header's length) while [running] holds: [up] gets each packet's length, [down] each reply's.
     * The fd stays the app's: polling keeps a stop from waiting on a read that never returns.
     */
    public static Thread start(String name, int fd, int mtu, BooleanSupplier running, LongConsumer up, LongConsumer down, Consumer<Exception> failed) {
        Thread t = new Thread(() -> {
            FileInputStream input = new FileInputStream(RawFd.of(fd));
            FileOutputStream output = new FileOutputStream(RawFd.of(fd));
            byte[] buf = new byte[Math.max(mtu, 1500) + 65535];
            int have = 0;
            try {
                while (running.getAsBoolean()) {
                    if (input.available() <= 0) { Thread.sleep(10); continue; }
                    int n = input.read(buf, have, buf.length - have);
                    if (n < 0) break;
                    have += n;
                    int off = 0;
                    while (have - off >= 20) {
                        int version = buf[off] >> 4 & 15;
                        int len = version == 4 ? (buf[off + 2] & 255) << 8 | buf[off + 3] & 255
                            : version == 6 ? 40 + ((buf[off + 4] & 255) << 8 | buf[off + 5] & 255) : -1;
                        if (len < 20) { off = have; break; }          // not IP: drop what is buffered
                        if (off + len > have) break;
                        up.accept(len);
                        Device.Traffic.sent(len);
                        byte[] reply = echoReply(buf, off, len);
                        if (reply != null) {
                            output.write(reply);
                            down.accept(reply.length);
                            Device.Traffic.received(reply.length);
                        }
                        off += len;
                    }
                    System.arraycopy(buf, off, buf, 0, have - off);
                    have -= off;
                }
            } catch (Exception e) {
                if (running.getAsBoolean()) failed.accept(e);
            }
        }, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static byte[] echoReply(byte[] b, int off, int len) {
        int ihl = (b[off] & 15) * 4;
        if (b[off] >> 4 != 4 || b[off + 9] != 1 || len < ihl + 8 || b[off + ihl] != 8) return null;
        byte[] r = Arrays.copyOfRange(b, off, off + len);
        for (int i = 0; i < 4; i++) { r[12 + i] = b[off + 16 + i]; r[16 + i] = b[off + 12 + i]; }
        r[8] = 64;
        r[ihl] = 0;
        checksum(r, 10, 0, ihl);
        checksum(r, ihl + 2, ihl, len);
        return r;
    }

    /** The internet checksum of b[from, to) into b[at], b[at + 1]. */
    static void checksum(byte[] b, int at, int from, int to) {
        b[at] = 0;
        b[at + 1] = 0;
        long sum = 0;
        for (int i = from; i < to; i += 2) sum += ((b[i] & 0xff) << 8) + (i + 1 < to ? b[i + 1] & 0xff : 0);
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        b[at] = (byte) (~sum >> 8);
        b[at + 1] = (byte) ~sum;
    }
}
