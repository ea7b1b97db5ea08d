/*
 * Contract for anything that can show an advert and stop showing it.
 */
package ads.providers

interface AdProvider {
    fun stop()
    fun show()
}
