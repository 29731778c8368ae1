package uts.sdk.modules.uniWebView;

public final class R {
    private R() {
        /*no-op*/
    }
    public static final class string {

        public static int uniappx_webview_certificate_continue = 2131624116;
        public static int uniappx_webview_choose_an_action = 2131624117;
        public static int uniappx_webview_no_camera_permission = 2131624118;
        public static int uniappx_webview_no_location_permission = 2131624119;
        public static int uniappx_webview_safety_warning = 2131624120;

        private string() {
            /*no-op*/
        }

    }

}
