// Host helper for the engine stand-ins: what a Go engine does with a bare descriptor number (read and
// write the TUN fd it is handed, learn a socket's fd to protect it), done on the JVM.
package site.fendetro.stubs;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

public final class RawFd {
    private RawFd() {}

    // java.io and sun.nio.ch are not opened to us, so the int fields are reached through Unsafe
    // (which needs no --add-opens) rather than setAccessible.
    private static final sun.misc.Unsafe U;
    private static final long FD;
    static {
        try {
            Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            U = (sun.misc.Unsafe) f.get(null);
            FD = U.objectFieldOffset(FileDescriptor.class.getDeclaredField("fd"));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A FileDescriptor for descriptor number [fd]; streams on it never close it unless closed. */
    public static FileDescriptor of(int fd) {
        FileDescriptor d = new FileDescriptor();
        U.putInt(d, FD, fd);
        return d;
    }

    /** The descriptor number that [d] holds. */
    public static int of(FileDescriptor d) {
        return U.getInt(d, FD);
    }

    /** The descriptor number of an open socket channel, or -1 where the JDK hides it. */
    public static int of(SocketChannel channel) {
        try {
            Field f = Class.forName("sun.nio.ch.SocketChannelImpl").getDeclaredField("fdVal");
            return U.getInt(channel, U.objectFieldOffset(f));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -1;
        }
    }

    /** Whether [fd] is open in this process (true where /proc cannot tell). */
    public static boolean isOpen(long fd) {
        if (fd < 0) return false;
        Path dir = Path.of("/proc/self/fd");
        // Where /proc/self/fd is not a directory, as off Linux, any non-negative number counts as
        // open, so the check proves nothing there.
        return !Files.isDirectory(dir) || Files.exists(dir.resolve(Long.toString(fd)), LinkOption.NOFOLLOW_LINKS);
    }
}
