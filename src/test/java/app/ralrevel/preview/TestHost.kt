package app.ralrevel.preview

import android.content.ContentProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import org.robolectric.Robolectric
import stub.keystore.AndroidKeyStoreProvider

/**
 * The host's part that a phone does before the app runs: its key store (a stand-in, stubs/keystore)
 * and the manifest's start-up providers (WorkManager's, Compose resources'), which Robolectric doesn't start.
 */
fun hostStart() {
    AndroidKeyStoreProvider.install()
    runCatching { WorkManager.initialize(ApplicationProvider.getApplicationContext(), Configuration.Builder().build()) }
    @Suppress("UNCHECKED_CAST")
    Robolectric.setupContentProvider(Class.forName("org.jetbrains.compose.resources.AndroidContextProvider") as Class<ContentProvider>)
}
