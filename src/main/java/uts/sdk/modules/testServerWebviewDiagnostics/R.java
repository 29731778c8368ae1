package uts.sdk.modules.testServerWebviewDiagnostics;

public final class R {
    private R() {
        /*no-op*/
    }
}
