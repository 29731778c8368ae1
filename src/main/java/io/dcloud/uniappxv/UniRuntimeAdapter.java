/*
 * Unit conversions for the uts runtime. devicePX2px goes through ValueHelper.value2dip. rpx2px
 * first calls ValueHelper.rpx2px with 750 as its second argument, then converts the result with
 * value2px.
 */
package io.dcloud.uniappxv;

import io.dcloud.uniappxv.utils.ValueHelper;
import io.dcloud.uts.utslib.IRuntimeAdapter;

public final class UniRuntimeAdapter implements IRuntimeAdapter {
    @Override
    public final Number devicePX2px(Number number) {
        return ValueHelper.INSTANCE.value2dip(number);
    }

    @Override
    public final Number rpx2px(Number number) {
        ValueHelper valueHelper = ValueHelper.INSTANCE;
        return valueHelper.value2px(Float.valueOf(valueHelper.rpx2px(number, 750.0f)));
    }
}
