/*
 * Mutable settings holder whose style starts from fixed defaults, with selectedIndex starting at
 * -1 and visible starting true.
 */
package io.dcloud.uniappxv;

import java.util.ArrayList;

public final class RefreshConfig {
    public String text;
    public final ArrayList entries = new ArrayList();
    public RefreshStyle style = new RefreshStyle("#7A7E83", "#3CC51F", "#FFFFFF", null, "no-repeat", "#000000", 50.0f, 10.0f, 24.0f, 3.0f, "#FF0000", null, null);
    public int selectedIndex = -1;
    public boolean visible = true;
}
