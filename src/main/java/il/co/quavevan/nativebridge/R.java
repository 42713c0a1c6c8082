package il.co.quavevan.nativebridge;

public final class R {
    private R() {}
}
