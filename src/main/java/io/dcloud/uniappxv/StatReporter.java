/*
 * Builds a form-encoded usage report and posts it on a background thread. appendCommonParams
 * writes fixed keys plus the app version, app id, device model, SDK level, manufacturer, OS
 * release, package name and manifest channel. reportEvent adds the event type, timestamp, a
 * package|appId|union id field and the URL-encoded payload, then reportAsync starts a thread that
 * runs postReport. postReport sends the request with OkHttp and ignores any errors.
 */
package io.dcloud.uniappxv;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import kotlin.text.Charsets;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class StatReporter {
    public static void appendCommonParams(StringBuffer stringBuffer, Context context) throws
            PackageManager.NameNotFoundException, UnsupportedEncodingException {
        String str;
        stringBuffer.append("s=99");
        stringBuffer.append("&p=a");
        HostEngine hostEngine = HostEngine.INSTANCE;
        AppInstance curApp = hostEngine.getCurrentApp();
        AppPaths libraryLoader;
        // The version comes from the current app's libraryLoader when available, otherwise from
        // the host package's versionName, and is empty if that is null too.
        if (curApp == null || (libraryLoader = curApp.libraryLoader) == null || (str = libraryLoader.getVersionName()) == null) {
            str = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
            if (str == null) {
                str = "";
            }
        }
        stringBuffer.append("&v=" + str);
        AppInstance curApp2 = hostEngine.getCurrentApp();
        String appId;
        // Without a current app, the default app id from APKConfig is used, and the config is
        // initialized first if that id is still empty.
        if (curApp2 != null) {
            appId = curApp2.appId;
        } else {
            APKConfig apkConfig = APKConfig.INSTANCE;
            if (TextUtils.isEmpty(apkConfig.getDEFAULT_APPID())) {
                apkConfig.initApkConfig(context);
            }
            appId = apkConfig.getDEFAULT_APPID();
        }

        stringBuffer.append("&appid=" + appId);
        String model = null;
        try {
            // An encoding failure leaves model null, which is appended as the text "null".
            model = URLEncoder.encode(Build.MODEL, "utf-8");
        } catch (Exception e) {
        }
        stringBuffer.append("&md=" + model);
        stringBuffer.append("&os=" + android.os.Build.VERSION.SDK_INT);
        // Unlike the model, an encoding failure here propagates through the declared exception.
        stringBuffer.append("&vd=" + URLEncoder.encode(Build.MANUFACTURER, "utf-8"));
        stringBuffer.append("&osv=" + android.os.Build.VERSION.RELEASE);
        stringBuffer.append("&pn=" + context.getPackageName());
        String channel = "";
        try {
            // The channel comes from the DCLOUD_CHANNEL manifest meta-data. A missing bundle,
            // missing key or lookup error leaves it empty.
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (bundle != null) {
                String string = bundle.getString("DCLOUD_CHANNEL");
                if (string != null) channel = string;
            }
        } catch (Exception e2) {
        }

        stringBuffer.append("&channel=" + channel);
        stringBuffer.append("&uv=3");
    }

    public static void reportEvent(Application application, String str) {
        try {
            // A null argument throws here, and the catch below rethrows it unchanged.
            application.getClass();
            str.getClass();
            StringBuffer stringBuffer = new StringBuffer();
            appendCommonParams(stringBuffer, application);
            stringBuffer.append("&etype=0");
            stringBuffer.append("&psdk=0");
            stringBuffer.append("&t=" + System.currentTimeMillis());
            String packageName = application.getPackageName();
            String appId;
            AppInstance curApp = HostEngine.INSTANCE.getCurrentApp();
            if (curApp != null) {
                appId = curApp.appId;
            } else {
                APKConfig apkConfig = APKConfig.INSTANCE;
                if (TextUtils.isEmpty(apkConfig.getDEFAULT_APPID())) {
                    apkConfig.initApkConfig(application);
                }
                appId = apkConfig.getDEFAULT_APPID();
            }
            // The mc field joins the package name, the app id and the BuildConfig union id with
            // '|'.
            stringBuffer.append("&mc=" + packageName + "|" + appId + "|" + getUnionId(application));
            stringBuffer.append("&rad=" + URLEncoder.encode(str, "UTF-8"));
            String stringBuffer2 = stringBuffer.toString();
            stringBuffer2.getClass();
            reportAsync(stringBuffer2);
        } catch (Throwable throwable) {
            // sneakyThrow rethrows the original throwable, so checked exceptions from
            // appendCommonParams escape without being declared.
            throw sneakyThrow(throwable);
        }
    }

    public static void reportAsync(String str) {
        str.getClass();
        // Each report starts its own thread. A null file means no file cleanup.
        new Thread(() -> StatReporter.postReport(str, null)).start();
    }

    public static final void postReport(String str, File file) {
        // The request URL is produced at run time from this fixed Base64 string (NO_WRAP) by
        // XORing each byte with 8.
        byte[] decode = Base64.decode("YHx8eHsyJydreiZsa2RnfWwmZm18JmtmJ2tnZGRta3wna3ppe2A=", 2);
        decode.getClass();
        byte[] bytes = new String(decode, StandardCharsets.UTF_8).getBytes(Charsets.UTF_8);
        bytes.getClass();
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (bytes[i] ^ 8);
        }
        // The body is sent as given, so str must already be form-encoded.
        Request build = new Request.Builder().url(new String(bytes, Charsets.UTF_8)).post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), str)).build();
        try {
            // Connect timeout is 3 seconds. The call runs synchronously on the caller's thread.
            Response execute = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).build().newCall(build).execute();
            if (execute.isSuccessful() && file != null) {
                // On success, a given file is only marked for deletion when the JVM exits, not
                // deleted now.
                file.deleteOnExit();
            }
            execute.close();
        } catch (Throwable th) {
        }
    }

    public static String getUnionId(Context context) {
        try {
            // The union id is read from a static DCLOUDUnionId field in the app package's
            // BuildConfig. A missing class or field, a null value or a non-String value all return
            // "".
            Field field = Class.forName(context.getPackageName() + ".BuildConfig").getField("DCLOUDUnionId");

            Object obj = field.get(null);
            obj.getClass();
            return (String) obj;
        } catch (Exception e) {
            return "";
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
