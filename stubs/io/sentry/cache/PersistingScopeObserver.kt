// Stand-in for the crash-reporting SDK's scope cache under `<cacheDirPath>/.scope-cache/`.
package io.sentry.cache

import io.sentry.SentryOptions
import io.sentry.cache.tape.f_2
import java.io.File

class PersistingScopeObserver(val a: SentryOptions) {
    val b = LazyValue { f_2(File(a.cacheDirPath, ".scope-cache/breadcrumbs.json")) }

    /** The cached file [fileName] read through the serializer; null when it is absent or empty. */
    fun <T> read(options: SentryOptions, fileName: String, clazz: Class<T>): T? {
        val file = File(options.cacheDirPath, ".scope-cache/$fileName")
        return if (file.length() > 0) file.reader().use { options.serializer.deserialize(it, clazz) } else null
    }
}

class LazyValue<T>(init: () -> T) {
    private val value by lazy(init)

    fun a() = value
}
