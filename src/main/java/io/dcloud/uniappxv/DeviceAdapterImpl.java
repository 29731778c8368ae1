/*
 * Supplies device metrics to the uts runtime. Status bar height is delegated to DeviceInfo, and
 * notch detection picks one of the interface's manufacturer-specific default checks by
 * manufacturer name.
 */
package io.dcloud.uniappxv;

import android.app.Activity;
import android.content.Context;

import io.dcloud.uniappxv.utils.DeviceInfo;
import io.dcloud.uts.baselib.IUniDeviceAdapter;

public final class DeviceAdapterImpl implements IUniDeviceAdapter {
    @Override
    public final int getStatusHeight(Context context) {
        context.getClass();
        return DeviceInfo.INSTANCE.getStatusHeight(context);
    }

    @Override
    public final boolean hasNotchInScreen(Activity activity) {
        activity.getClass();
        if (IUniDeviceAdapter.super.isAppointPhone("Xiaomi")) {
            return IUniDeviceAdapter.super.hasNotchInXiaomi();
        }
        // Manufacturers are tested in fixed order and the first match decides. Two names share the
        // same check. For any other device, the answer is whether isAndroidP returns a non-null
        // value.
        return IUniDeviceAdapter.super.isAppointPhone("vivo") ? IUniDeviceAdapter.super.hasNotchInVivo(activity) : IUniDeviceAdapter.super.isAppointPhone("OPPO") ? IUniDeviceAdapter.super.hasNotchInOppo(activity) : (IUniDeviceAdapter.super.isAppointPhone("Huawei") || IUniDeviceAdapter.super.isAppointPhone("honor")) ? IUniDeviceAdapter.super.hasNotchInHuawei(activity) : IUniDeviceAdapter.super.isAndroidP(activity) != null;
    }
}
