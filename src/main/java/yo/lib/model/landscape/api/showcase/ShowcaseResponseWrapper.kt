/*
 * Holds a showcase response as raw JSON text together with its server showcase model.
 */
package yo.lib.model.landscape.api.showcase

import yo.lib.model.landscape.api.showcase.model.ServerShowcaseModel

data class ShowcaseResponseWrapper(
        val json: String,
        val serverShowcase: ServerShowcaseModel
)
