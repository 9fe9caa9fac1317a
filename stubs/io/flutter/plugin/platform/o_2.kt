// Stand-in for a Flutter platform controller: keeps each value it is handed.
package io.flutter.plugin.platform

class o_2 {
    val values = ArrayList<Boolean>()

    fun i(value: Boolean) {
        values += value
    }
}
