/*
 * Names of flags checked through MeasurementHost.Config.isEnabled.
 */
package measurement

object FeatureFlags {
    const val USE_ELAPSED_REALTIME: String = "use_elapsed_realtime"
}
