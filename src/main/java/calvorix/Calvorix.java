package calvorix;

import go.Seq;

public abstract class Calvorix {
    static {
        // Initialize the Go runtime, then cgo, before any native call.
        Seq.touch();
        _init();
    }

    private Calvorix() {} // uninstantiable

    /**
     * Empty on purpose: calling it loads the class and runs the static initializer once.
     */
    public static void touch() {}

    private static native void _init();

    public static native String start(long tunFd, String serverIP, long mtu);
    public static native String stop();
    public static native boolean isRunning();
}
