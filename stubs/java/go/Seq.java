// Stand-in for go.Seq, the runtime class of gomobile (golang.org/x/mobile/bind/java) that
// the generated calvorix.Calvorix binding touches before its first native call. The real one
// loads the Go library and starts the Go runtime; no registry serves it, so this one starts
// nothing and only lets Calvorix.java compile and load.
package go;

/**
 * Declares none of the real Seq's native methods, so nothing here reaches Go.
 */
public abstract class Seq {
    private Seq() {}

    /** Empty on purpose: there is no Go runtime behind this build. */
    public static void touch() {}
}
