/*
 * Returns ResourceCleaner(0) when java.lang.ref.Cleaner loads, otherwise ResourceCleaner(1).
 */
package ws.connection

object CleanerFactory : () -> ResourceCleaner {
    override fun invoke(): ResourceCleaner = try {
        Class.forName("java.lang.ref.Cleaner")
        ResourceCleaner(0)
    } catch (e: ClassNotFoundException) {
        ResourceCleaner(1)
    }
}
