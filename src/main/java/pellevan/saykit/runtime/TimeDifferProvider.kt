package pellevan.saykit.runtime

import pellevan.shared.common.TimeDiffer

internal object TimeDifferProvider : () -> Any {

    /**
     * Returned as Any, so callers must cast the result to TimeDiffer.
     */
    override fun invoke(): Any {
        return TimeDiffer(ServiceLocator.sdkConfigLazy.value)
    }
}
