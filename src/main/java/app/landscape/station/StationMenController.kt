package app.landscape.station

import yo.lib.gl.town.street.MenController

/**
 * The station's walkers; a tap on the barber's rooster or scissors plays their sound.
 */
class StationMenController(street: StationStreet) : MenController(street) {
    fun playCock() {
        playSound("cock_crow-01")
    }

    fun playScissors() {
        playSound("scissors-01")
    }

    private fun playSound(name: String) {
        val pool = myHost.yostage.soundPool ?: return
        val sound = pool.load("yolib/$name")
        sound.volume = 0.5f
        sound.play()
    }
}
