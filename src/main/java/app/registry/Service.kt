/*
 * Two-step lifecycle contract, init() then retire(), for registry-managed services.
 */
package app.registry

interface Service {
    fun init()
    fun retire()
}
