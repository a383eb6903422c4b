/*
 * Creates a new TimeDiffer from the lazily held SDK config on every call.
 */
package pellevan.saykit.runtime

import pellevan.shared.common.TimeDiffer

internal object TimeDifferProvider : () -> TimeDiffer {

    override fun invoke(): TimeDiffer {
        return TimeDiffer(ServiceLocator.sdkConfigLazy.value)
    }
}
