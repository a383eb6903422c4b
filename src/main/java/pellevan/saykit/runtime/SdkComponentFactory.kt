/*
 * Builds a new SdkComponent from the lazily held SDK config on every call.
 */
package pellevan.saykit.runtime

internal object SdkComponentFactory : () -> SdkComponent {

    override fun invoke(): SdkComponent {
        val config = ServiceLocator.sdkConfigLazy.value
        return SdkComponent(config)
    }
}
