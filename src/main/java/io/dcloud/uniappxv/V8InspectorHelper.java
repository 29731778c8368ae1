/*
 * In debug builds only, stops the V8 inspector on a port through reflection, so the code still
 * runs when the inspector class is absent.
 */
package io.dcloud.uniappxv;

import java.lang.reflect.Method;

import io.dcloud.uniappxv.utils.UniLog;

public abstract class V8InspectorHelper {

	public static void stopInspector(int port) {
		if (APKConfig.INSTANCE.getDEBUG()) {
			try {
				// If the class cannot be loaded there is nothing to stop, so the method returns
				// quietly.
				Class.forName("io.dcloud.v8.inspector.V8InspectorManager");
			} catch (Throwable e) {
				return;
			}
			try {
				Method stopMethod = Class.forName("io.dcloud.v8.inspector.V8InspectorManager")
						.getMethod("stop", int.class);
				// Static method, so the receiver is null; any failure is logged, not rethrown.
				stopMethod.invoke(null, port);
			} catch (Throwable e) {
				UniLog.INSTANCE.e("V8Inspector", "Failed to stop V8 inspector", e);
			}
		}
	}

}
