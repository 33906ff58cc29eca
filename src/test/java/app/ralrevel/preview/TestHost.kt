package app.ralrevel.preview

import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import stub.keystore.AndroidKeyStoreProvider

/**
 * The host's part that a phone does before the app runs: its key store (a stand-in, stubs/keystore)
 * and WorkManager's start-up provider, which Robolectric doesn't start.
 */
fun hostStart() {
    AndroidKeyStoreProvider.install()
    runCatching { WorkManager.initialize(ApplicationProvider.getApplicationContext(), Configuration.Builder().build()) }
}
