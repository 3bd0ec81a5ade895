// Stand-in for the FFmpeg Android library's command callbacks (the served library cannot run
// here, see FFmpeg.kt). Every callback does nothing until overridden.
package com.github.hiteshsondhi88.libffmpeg

open class ExecuteBinaryResponseHandler {
    open fun onStart() {}

    open fun onProgress(message: String?) {}

    open fun onFailure(message: String?) {}

    open fun onSuccess(message: String?) {}

    open fun onFinish() {}
}
