/*
 * Builds a new AdvertisingInfo from the lazily held SDK config on every call.
 */
package pellevan.saykit.runtime

internal object AdvertisingInfoFactory : () -> AdvertisingInfo {

    override fun invoke(): AdvertisingInfo {
        val config = ServiceLocator.sdkConfigLazy.value
        return AdvertisingInfo(config)
    }
}
