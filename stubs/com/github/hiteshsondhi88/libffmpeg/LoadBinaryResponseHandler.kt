// Stand-in for the FFmpeg Android library's binary-load callbacks (the served library cannot run
// here, see FFmpeg.kt). Every callback does nothing until overridden.
package com.github.hiteshsondhi88.libffmpeg

open class LoadBinaryResponseHandler {
    open fun onStart() {}

    open fun onFailure() {}

    open fun onSuccess() {}

    open fun onFinish() {}
}
