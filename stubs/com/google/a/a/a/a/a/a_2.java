// Stand-in for outside code that the app calls under a shrunk name and no registry serves:
// it prints a caught exception's stack trace.
package com.google.a.a.a.a.a;

public final class a_2 {
    public static void a(Throwable throwable) {
        throwable.printStackTrace();
    }
}
