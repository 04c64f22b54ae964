// Stand-in for d.a.b.b.h.g_2, an obfuscated exception of a library that no registry serves:
// EQMethods only catches it, so a plain RuntimeException is enough.
package d.a.b.b.h;

public class g_2 extends RuntimeException {
}
