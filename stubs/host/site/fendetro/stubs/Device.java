// Stands in for what Android itself does for the app: running its services, VPN consent, socket
// protection, the TUN (a Unix socket pair) and reading an APK. Robolectric shadows; StubHost.install() does the rest.
package site.fendetro.stubs;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowVpnService;

public final class Device {
    private Device() {}

    /**
     * Runs started services as Android does (Robolectric only records them): the first start creates
     * the service, each intent reaches onStartCommand on the main thread, stopService and
     * stopSelf(latest startId) destroy it.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Services extends ShadowContextImpl {
        private static final Map<String, Running> running = new LinkedHashMap<>();

        private static final class Running {
            final Service service;
            int lastStartId;
            Running(Service service) { this.service = service; }
        }

        // Robolectric's startForegroundService goes through startService, so both start the service once.
        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            ComponentName c = super.startService(service);
            start(service);
            return c;
        }

        @Implementation
        @Override
        protected boolean stopService(Intent service) {
            super.stopService(service);
            ComponentName c = resolve(service);
            boolean was = c != null && running.containsKey(c.getClassName());
            if (was) post(() -> stop(c.getClassName(), -1));
            return was;
        }

        @Resetter
        public static void reset() {
            ShadowContextImpl.reset();
            running.clear();
            StubHost.events.clear();
        }

        private static ComponentName resolve(Intent intent) {
            if (intent.getComponent() != null) return intent.getComponent();
            Context app = RuntimeEnvironment.getApplication();
            android.content.pm.ResolveInfo r = app.getPackageManager().resolveService(intent, 0);
            return r == null ? null : new ComponentName(r.serviceInfo.packageName, r.serviceInfo.name);
        }

        private static void start(Intent service) {
            ComponentName c = resolve(service);
            if (c == null) return;
            Intent intent = new Intent(service).setComponent(c);
            // Called as ActivityThread does, not through ServiceController, whose steps idle the looper.
            post(() -> {
                Running r = running.get(c.getClassName());
                if (r == null) {
                    try {
                        @SuppressWarnings("unchecked")
                        Class<? extends Service> type = (Class<? extends Service>) Class.forName(c.getClassName(), true, Device.class.getClassLoader());
                        r = new Running(Robolectric.buildService(type, intent).get());
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException("no service class " + c.getClassName(), e);
                    }
                    running.put(c.getClassName(), r);
                    StubHost.event("service " + c.getShortClassName() + " created");
                    r.service.onCreate();
                }
                r.lastStartId++;
                r.service.onStartCommand(intent, 0, r.lastStartId);
            });
        }

        /** Destroys the service if [startId] is its latest start (or -1: any). */
        static void stop(String className, int startId) {
            Running r = running.get(className);
            if (r == null || (startId >= 0 && startId != r.lastStartId)) return;
            // Bindings are not looked at: a service is destroyed here even while clients are bound
            // to it, where Android keeps a bound service alive until they unbind.
            running.remove(className);
            r.service.onDestroy();
            StubHost.event("service " + className.substring(className.lastIndexOf('.') + 1) + " destroyed");
        }

        static void post(Runnable task) {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    /**
     * VPN consent is already granted (unless a test asks for it with askConsent); protect() keeps a
     * socket outside the (absent) tunnel.
     */
    @Implements(VpnService.class)
    public static class Vpn extends ShadowVpnService {
        @RealObject private VpnService real;

        @Implementation
        protected static Intent prepare(Context context) { return consent; }

        private static Intent consent;

        /** prepare() answers [intent], the system's consent screen, until the next test. */
        public static void askConsent(Intent intent) { consent = intent; }

        @Resetter
        public static void resetConsent() { consent = null; }

        @Implementation
        protected boolean protect(int fd) { return true; }

        @Implementation
        protected boolean protect(DatagramSocket socket) { return true; }

        @Implementation
        @Override
        protected void stopSelf() {
            super.stopSelf();
            stopLater(-1);
        }

        @Implementation
        @Override
        protected void stopSelf(int startId) {
            super.stopSelf(startId);
            stopLater(startId);
        }

        @Implementation
        @Override
        protected boolean stopSelfResult(int startId) {
            super.stopSelfResult(startId);
            stopLater(startId);
            // Always true, even when startId is not the latest start and Services.stop then leaves
            // the service running; Android returns false in that case.
            return true;
        }

        private void stopLater(int startId) {
            String name = real.getClass().getName();
            Services.post(() -> Services.stop(name, startId));
        }
    }

    /** Checks what the app sets as Android does and establish()es a TUN: one end of a socket pair. */
    @Implements(VpnService.Builder.class)
    public static class VpnBuilder {
        @RealObject private VpnService.Builder real;
        private final List<String> config = new ArrayList<>();
        private static SocketChannel peer;
        /** While set, each TUN carries pings from the device (apps' traffic), as the start wants. */
        public static volatile boolean pingThroughTun;

        /** The device's end of the last TUN: packets the engine writes arrive here, and go to it. */
        public static synchronized SocketChannel peer() { return peer; }

        @Resetter
        public static synchronized void reset() {
            if (peer != null) try { peer.close(); } catch (IOException ignored) { }
            peer = null;
        }

        @Implementation
        protected VpnService.Builder setSession(String session) { config.add("session " + session); return real; }

        @Implementation
        protected VpnService.Builder setMtu(int mtu) {
            if (mtu <= 0) throw new IllegalArgumentException("Bad mtu");
            config.add("mtu " + mtu);
            return real;
        }

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) { config.add("address " + prefix(address, prefix)); return real; }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) { config.add("route " + prefix(address, prefix)); return real; }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            config.add("dns " + numeric(address).getHostAddress());
            return real;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String pkg) throws android.content.pm.PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pkg, 0);
            config.add("bypass " + pkg);
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() {
            // A TUN is made even while askConsent is set, whereas Android's establish returns null
            // when the app is not prepared for VPN.
            try {
                Path sock = Files.createTempDirectory("tun").resolve("s");
                SocketChannel app, device;
                // The pair is a stream socket, so a read may return part of a packet or several
                // packets at once; a read on Android's TUN descriptor returns exactly one packet.
                try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                    server.bind(UnixDomainSocketAddress.of(sock));
                    app = SocketChannel.open(UnixDomainSocketAddress.of(sock));
                    device = server.accept();
                } finally {
                    Files.deleteIfExists(sock);
                    Files.deleteIfExists(sock.getParent());
                }
                synchronized (VpnBuilder.class) { peer = device; }
                if (pingThroughTun) ping(device, config.stream().filter(c -> c.startsWith("address ") && !c.contains(":")).findFirst().orElse("address 10.0.0.2/32"));
                ParcelFileDescriptor pfd = Pfd.of(app);
                StubHost.event("tun fd " + pfd.getFd() + ": " + String.join(", ", config));
                return pfd;
            } catch (IOException e) {
                throw new IllegalStateException("establish: " + e, e);
            }
        }

        /**
         * The apps' traffic: ICMP echo requests of PING_BYTES from the TUN's address to 1.1.1.1, one each
         * PING_EVERY_MS (some tens of KB a second); the answers are read and dropped.
         */
        private static void ping(SocketChannel device, String address) {
            byte[] from = numeric(address.substring(8, address.indexOf('/'))).getAddress();
            Thread t = new Thread(() -> {
                ByteBuffer in = ByteBuffer.allocate(65536);
                try {
                    device.configureBlocking(false);
                    for (short seq = 1; device.isOpen(); seq++) {
                        ByteBuffer p = ByteBuffer.allocate(PING_BYTES);
                        p.put(new byte[] {0x45, 0, (byte) (PING_BYTES >> 8), (byte) PING_BYTES, 0, 0, 0, 0, 64, 1, 0, 0}).put(from).put(new byte[] {1, 1, 1, 1});
                        p.put(new byte[] {8, 0, 0, 0, 0x0f, 0x0e}).putShort(seq);
                        byte[] b = p.array();
                        TunPump.checksum(b, 10, 0, 20);
                        TunPump.checksum(b, 22, 20, PING_BYTES);
                        device.write(ByteBuffer.wrap(b));
                        Thread.sleep(PING_EVERY_MS);
                        while (device.read(in.clear()) > 0) { }
                    }
                } catch (IOException | InterruptedException e) {
                    // The app closed the TUN.
                }
            }, "tun-device");
            t.setDaemon(true);
            t.start();
        }

        private static final int PING_BYTES = 1400;
        private static final long PING_EVERY_MS = 50;

        private static String prefix(String address, int prefix) {
            InetAddress a = numeric(address);
            if (prefix < 0 || prefix > a.getAddress().length * 8) throw new IllegalArgumentException("Bad prefix length " + prefix);
            return a.getHostAddress() + "/" + prefix;
        }

        private static InetAddress numeric(String address) {
            if (address == null || !address.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) throw new IllegalArgumentException("Bad address " + address);
            try { return InetAddress.getByName(address); } catch (IOException e) { throw new IllegalArgumentException("Bad address " + address); }
        }
    }

    /**
     * The app's own per-uid counters, which Robolectric leaves unsupported: the bytes that really
     * passed for it, on the TUN (TunPump) and through the Xray stand-in's relay.
     */
    @Implements(TrafficStats.class)
    public static class Traffic extends ShadowTrafficStats {
        private static final AtomicLong sent = new AtomicLong();
        private static final AtomicLong received = new AtomicLong();

        public static void sent(long bytes) { sent.addAndGet(bytes); }

        public static void received(long bytes) { received.addAndGet(bytes); }

        @Implementation
        protected static long getUidTxBytes(int uid) { return uid == Process.myUid() ? sent.get() : TrafficStats.UNSUPPORTED; }

        @Implementation
        protected static long getUidRxBytes(int uid) { return uid == Process.myUid() ? received.get() : TrafficStats.UNSUPPORTED; }

        @Resetter
        public static void resetCounters() {
            // This resetter takes the place of Robolectric's own for TrafficStats.
            ShadowTrafficStats.restoreDefaults();
            sent.set(0);
            received.set(0);
        }
    }

    /**
     * Descriptors: getFd() reads the number without --add-opens, and a TUN descriptor is a socket
     * (its dup shares the socket: the JVM cannot duplicate one; detachFd hands the number over).
     */
    @Implements(ParcelFileDescriptor.class)
    public static class Pfd extends ShadowParcelFileDescriptor {
        private SocketChannel socket;
        private boolean closed;

        static ParcelFileDescriptor of(SocketChannel socket) {
            ParcelFileDescriptor pfd = new ParcelFileDescriptor(new FileDescriptor());
            ((Pfd) Shadow.extract(pfd)).socket = socket;
            return pfd;
        }

        @Implementation
        @Override
        protected int getFd() {
            if (closed) throw new IllegalStateException("Already closed");
            return socket != null ? RawFd.of(socket) : RawFd.of(super.getFileDescriptor());
        }

        @Implementation
        @Override
        protected FileDescriptor getFileDescriptor() {
            return socket != null ? RawFd.of(getFd()) : super.getFileDescriptor();
        }

        @Implementation
        @Override
        protected ParcelFileDescriptor dup() throws IOException {
            // The copy has the same descriptor number and shares the socket, so closing either one
            // closes the socket for both; Android's dup gives a new descriptor that stays open on
            // its own.
            return socket != null ? of(socket) : super.dup();
        }

        @Implementation
        protected int detachFd() {
            int fd = getFd();
            closed = true;
            return fd;
        }

        @Implementation
        @Override
        protected void close() throws IOException {
            if (closed) return;
            closed = true;
            if (socket != null) socket.close();
            super.close();
        }
    }

    /**
     * Reads an APK as the package manager does for getPackageArchiveInfo (Robolectric cannot): the
     * binary manifest's package and version, and the v1 (JAR) signers; a bad signature gives null.
     */
    @Implements(value = android.app.ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class Packages extends org.robolectric.shadows.ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            Set<java.security.cert.Certificate> signers = null;
            byte[] manifest = null;
            try (JarFile jar = new JarFile(new File(path), true)) {
                for (Enumeration<JarEntry> it = jar.entries(); it.hasMoreElements(); ) {
                    JarEntry e = it.nextElement();
                    if (e.isDirectory()) continue;
                    byte[] bytes;
                    try (InputStream in = jar.getInputStream(e)) { bytes = in.readAllBytes(); }   // reading checks the digest
                    if (e.getName().equals("AndroidManifest.xml")) manifest = bytes;
                    if (e.getName().startsWith("META-INF/")) continue;
                    java.security.cert.Certificate[] c = e.getCertificates();
                    Set<java.security.cert.Certificate> these = c == null ? Set.of() : new HashSet<>(Arrays.asList(c));
                    if (signers != null && !signers.equals(these)) return null;   // not all signed alike
                    signers = these;
                }
                if (manifest == null) return null;
                Map<String, Object> m = manifestAttributes(manifest);
                PackageInfo pi = new PackageInfo();
                pi.packageName = (String) m.get("package");
                // A manifest without versionName gives the text "null" here, where Android leaves
                // versionName null.
                pi.versionName = String.valueOf(m.get("versionName"));
                // versionCodeMajor is not read, so the long version code is only versionCode. A
                // manifest without versionCode makes parseLong throw, and the catch below then
                // returns null, where Android returns the package with version code 0.
                pi.setLongVersionCode(Long.parseLong(String.valueOf(m.get("versionCode"))));
                pi.applicationInfo = new ApplicationInfo();
                pi.applicationInfo.packageName = pi.packageName;
                pi.applicationInfo.sourceDir = path;
                if ((flags & (PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES)) != 0 && signers != null && !signers.isEmpty()) {
                    List<Signature> sigs = new ArrayList<>();
                    for (java.security.cert.Certificate c : signers) sigs.add(new Signature(c.getEncoded()));
                    pi.signatures = sigs.toArray(new Signature[0]);
                    pi.signingInfo = new SigningInfo();
                    ((ShadowSigningInfo) Shadow.extract(pi.signingInfo)).setSignatures(pi.signatures);
                }
                return pi.packageName == null ? null : pi;
            } catch (IOException | RuntimeException | java.security.GeneralSecurityException e) {
                return null;
            }
        }

        /** The first element's (manifest's) attributes of a binary XML file, by name. */
        static Map<String, Object> manifestAttributes(byte[] b) {
            ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            List<String> strings = new ArrayList<>();
            for (int pos = 8; pos + 8 <= b.length; pos += bb.getInt(pos + 4)) {
                int type = bb.getShort(pos) & 0xffff;
                if (type == 0x0001) strings = stringPool(bb, pos);
                if (type != 0x0102) continue;
                int ext = pos + (bb.getShort(pos + 2) & 0xffff);
                int start = bb.getShort(ext + 8) & 0xffff, size = bb.getShort(ext + 10) & 0xffff, count = bb.getShort(ext + 12) & 0xffff;
                Map<String, Object> attrs = new HashMap<>();
                for (int i = 0; i < count; i++) {
                    int a = ext + start + i * size;
                    int raw = bb.getInt(a + 8), dataType = b[a + 15] & 0xff, data = bb.getInt(a + 16);
                    attrs.put(strings.get(bb.getInt(a + 4)), raw >= 0 ? strings.get(raw) : dataType == 0x03 ? strings.get(data) : (Object) data);
                }
                return attrs;
            }
            throw new IllegalArgumentException("no element in the manifest");
        }

        private static List<String> stringPool(ByteBuffer bb, int pos) {
            int count = bb.getInt(pos + 8);
            boolean utf8 = (bb.getInt(pos + 16) & 0x100) != 0;
            int data = pos + bb.getInt(pos + 20), offsets = pos + (bb.getShort(pos + 2) & 0xffff);
            List<String> out = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                int p = data + bb.getInt(offsets + 4 * i), n;
                if (utf8) {
                    p += (bb.get(p) & 0x80) != 0 ? 2 : 1;
                    n = bb.get(p) & 0xff;
                    if ((n & 0x80) != 0) { n = (n & 0x7f) << 8 | bb.get(p + 1) & 0xff; p += 2; } else p += 1;
                } else {
                    n = bb.getShort(p) & 0xffff;
                    if ((n & 0x8000) != 0) { n = (n & 0x7fff) << 16 | bb.getShort(p + 2) & 0xffff; p += 4; } else p += 2;
                    n *= 2;
                }
                byte[] chars = new byte[n];
                bb.get(p, chars);
                out.add(new String(chars, utf8 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16LE));
            }
            return out;
        }
    }
}
