/*
 * Groups two mutable raw lists, entries and pending, both starting empty.
 */
package io.dcloud.uniappxv;

import java.util.ArrayList;

public final class EntryBuckets {
    public final ArrayList entries = new ArrayList();
    public final ArrayList pending = new ArrayList();
}
