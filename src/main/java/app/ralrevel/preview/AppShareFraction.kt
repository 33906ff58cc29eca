package app.ralrevel.preview

/**
 * With the first app at 200 nanos and this one at 50, yields 0.25; an empty list throws.
 */
private class AppShareFraction(
    private val app: DeviceAppUsage,
    private val apps: List<DeviceAppUsage>,
) : () -> Float {
    // Usage relative to the first app in the list, which must not divide by zero
    override fun invoke(): Float =
        (app.nanos.toDouble() / apps.first().nanos.coerceAtLeast(1L)).toFloat()
}
