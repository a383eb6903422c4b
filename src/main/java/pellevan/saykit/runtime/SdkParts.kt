/*
 * Holder classes that each keep an SdkConfig, plus one that holds no state.
 */
package pellevan.saykit.runtime

internal class SdkModule(val config: SdkConfig)

internal class SdkFeature(val config: SdkConfig)

internal class SdkComponent(val config: SdkConfig)

internal class StatelessService
