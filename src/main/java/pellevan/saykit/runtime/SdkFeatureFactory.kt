/*
 * Creates an SdkFeature from the shared SDK config on each call.
 */
package pellevan.saykit.runtime

private object SdkFeatureFactory : () -> SdkFeature {
    override fun invoke(): SdkFeature = SdkFeature(ServiceLocator.sdkConfig)
}
