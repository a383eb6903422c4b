/*
 * Creates an SdkModule from the shared SDK config on each call.
 */
package pellevan.saykit.runtime

private object SdkModuleFactory : () -> SdkModule {
    override fun invoke(): SdkModule = SdkModule(ServiceLocator.sdkConfig)
}
