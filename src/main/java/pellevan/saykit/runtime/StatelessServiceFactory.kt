/*
 * Creates a new StatelessService each time it is invoked.
 */
package pellevan.saykit.runtime

private object StatelessServiceFactory : () -> StatelessService {
    override fun invoke(): StatelessService = StatelessService()
}
