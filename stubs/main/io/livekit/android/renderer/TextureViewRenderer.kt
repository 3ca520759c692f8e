// Stand-in for the LiveKit Android SDK's io.livekit.android.renderer.TextureViewRenderer: a plain View
// (no video is decoded here) that shows the mirror flag by flipping itself horizontally.
package io.livekit.android.renderer

import android.content.Context
import android.view.View

class TextureViewRenderer(context: Context) : View(context) {
    fun setMirror(mirror: Boolean) {
        scaleX = if (mirror) -1f else 1f
    }

    /**
     * Empty in this stub, unlike the SDK, whose release frees the renderer's EGL resources.
     */
    fun release() {
    }
}
