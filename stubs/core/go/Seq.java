/*
 * Stand-in for the gomobile runtime class of the maker's core binding. It only remembers the
 * application context it is given; there is no Go runtime behind it.
 */
package go;

public final class Seq {
    private static volatile Object context;

    private Seq() {}

    public static void setContext(Object context) {
        Seq.context = context;
    }
}
