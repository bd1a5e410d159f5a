package app.jalvenex.ui

import androidx.compose.runtime.DisposableEffectResult

import app.jalvenex.engine.NodeRenderer

// Releases the renderer when the effect leaves the composition.

class RendererDisposable(private val engine: NodeRenderer) : DisposableEffectResult {
    override fun dispose() = engine.release()
}
