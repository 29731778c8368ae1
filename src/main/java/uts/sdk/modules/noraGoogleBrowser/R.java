package uts.sdk.modules.noraGoogleBrowser;

public final class R {
  private R() {
    /*no-op*/
  }
}
