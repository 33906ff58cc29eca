/*
 * Checks under Robolectric, with a plain Application, that packaged assets and compiled resources
 * load: a WireContract is built from the bytes of the wire schema and the metrics registry, and a
 * drawable, a font and a string are looked up by their generated ids.
 */
package app.ralrevel.preview

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun metricRegistryAndWireSchemaLoadFromAssets() {
        val contract = WireContract(
            context.assets.open("wire.schema.json").readBytes(),
            context.assets.open("metrics.json").readBytes(),
        )
        // The triple is compared whole, so a change to the type, the 1 or the flag recorded for
        // WEIGHT fails the test.
        assertEquals(Triple("f64", 1, true), contract.metrics.getValue("WEIGHT"))
    }

    @Test
    fun appResourcesKeepTheirIds() {
        assertNotNull(context.getDrawable(R.drawable.food_apple))
        assertNotNull(context.resources.getFont(R.font.onest))
        assertEquals("Save", context.getString(R.string.save))
    }
}
