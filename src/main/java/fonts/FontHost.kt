/*
 * Holds the engine bridge whose default font manager job 6 prefetches.
 */
package fonts

import io.flutter.embedding.engine.FlutterJNI

class FontHost(val fontManager: FlutterJNI)
