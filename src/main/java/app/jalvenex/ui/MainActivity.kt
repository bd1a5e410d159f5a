/*
 * Hosts the Compose UI in a single activity. It obtains the activity-scoped MainViewModel, draws
 * edge to edge and hides the status bar before setting the content.
 */
package app.jalvenex.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.jalvenex.ui.theme.JalvenexTheme

class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate keeps one instance across configuration changes.
     */
    private val vm: MainViewModel by viewModels()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WindowCompat.getInsetsController(window, window.decorView).apply {
            hide(WindowInsetsCompat.Type.statusBars())
            // A swipe brings the hidden status bar back only for a short time.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        setContent { JalvenexTheme { JalvenexApp(vm) } }
    }
}
