/*
 * Abstract ContentProvider base that keeps a per-thread Boolean in a ThreadLocal.
 */
package net.VeldaRix.quranmp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> cache = new ThreadLocal<>();
}
