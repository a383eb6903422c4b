/*
 * Builds an AdFormatHandler from the shared SDK config on each invocation.
 */
package pellevan.saykit.runtime

internal object AdFormatHandlerFactory : () -> AdFormatHandler {
    override fun invoke(): AdFormatHandler = AdFormatHandler(ServiceLocator.sdkConfig)
}
