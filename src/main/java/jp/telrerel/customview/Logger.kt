/*
 * Verbose logging helper whose output stays off while DEBUG is false.
 */
package jp.telrerel.customview

class Logger{
    companion object{
        private val DEBUG = false

        fun log(tag: String, text: String) {
            if (DEBUG) {
                android.util.Log.v(tag, text)
            }
        }
    }
}
