/*
 * Network adapter that supplies an empty default user agent and joins a list of cookie strings
 * into a single Cookie header value.
 */
package io.dcloud.uniappxv;

import io.dcloud.uts.baselib.IUniNetworkAdapter;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class UniNetworkAdapterImpl implements IUniNetworkAdapter {
	public final String getDefaultUA() {
		return "";
	}

	public final String buildCookieHeader(List<String> list) {
		list.getClass();
		// A single entry is returned unchanged; otherwise entries are joined with a semicolon and
		// a space, e.g. a=1 and b=2 give 'a=1; b=2', and an empty list gives an empty string.
		if (list.size() == 1) {
			return list.get(0);
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (String str : list) {
			int next = i + 1;
			if (i < 0) {
				CollectionsKt.throwIndexOverflow();
			}
			sb.append(str);
			if (i < list.size() - 1) {
				sb.append("; ");
			}
			i = next;
		}
		String sb2 = sb.toString();
		sb2.getClass();
		return sb2;
	}
}
