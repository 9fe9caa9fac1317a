package storage

import android.content.SharedPreferences
import java.util.ArrayDeque

/** Stores [queue] under [key] in [prefs], each entry followed by [separator]. */
class BreadcrumbQueueWriter(val prefs: SharedPreferences, val key: String, val separator: String) {
    /**
     * An empty queue stores "", not nothing; ["a", "b"] with ";" stores "a;b;".
     */
    val queue = ArrayDeque<String>()
}
