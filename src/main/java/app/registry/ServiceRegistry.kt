package app.registry

import org.dradavia.myappstimelite.app.MyAppsTimeApplication

/**
 * Creates services lazily by reflection; each must declare a constructor taking the application
 * class.
 */
class ServiceRegistry(private val app: MyAppsTimeApplication) {
    private val services = HashMap<Class<*>, Service>()

    // Creates and initializes the service on first request, then returns the cached instance
    operator fun <T : Service> get(klass: Class<T>): T {
        if (!services.containsKey(klass)) {
            val constructor = klass.getDeclaredConstructor(MyAppsTimeApplication::class.java)
            val service = constructor.newInstance(app)
            // The service is cached only after init() returns, so a throwing init leaves nothing
            // cached and the next get retries.
            service.init()
            services[klass] = service
        }
        return klass.cast(services[klass])!!
    }

    /**
     * Calls init() again on every service created so far.
     */
    fun init() {
        for ((_, value) in services) {
            value.init()
        }
    }

    /**
     * Calls retire() without clearing the map, so a later get returns the same instance.
     */
    fun retireAll() {
        for ((_, value) in services) {
            value.retire()
        }
    }
}
