/*
 * Wraps one untyped emoji source; the tests put a FontHost there.
 */
package embedding

class FlutterEmojiHolder(val emojiSource: Any?)
