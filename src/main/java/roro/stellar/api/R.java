package roro.stellar.api;

public final class R {
    private R() {
    }
}
