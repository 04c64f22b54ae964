/*
 * Gates Android error and verbose logging behind two private flags, both false here, so logError
 * and logVerbose drop every message until a flag is changed.
 */
package jp.Zenvidor.ExtraVolumeConfig

import android.util.Log

class DebugLog {
    companion object {
        private val VERBOSE = false
        private val ERROR = false
        fun isVerboseEnabled(): Boolean {
            return VERBOSE
        }

        fun isErrorEnabled(): Boolean {
            return ERROR
        }

        fun logError(tag: String, text: String) {
            if (isErrorEnabled()) Log.e(tag, text)
        }

        fun logVerbose(tag: String, text: String) {
            if (isVerboseEnabled()) Log.v(tag, text)
        }
    }
}
