/*
 * Tracks men standing in a strip of a street and the positions reserved for arrivals, and picks
 * new positions for them. Men and reservations are each kept in lists sorted by x at insertion
 * time. findVacantX merges both lists to find the widest free gap between x1 and x2. Each added
 * man gets a dispose listener that removes him automatically. Callers reserve a picked location
 * with reserveLocation and free it with releaseLocation.
 */
package yo.lib.gl.town.waitarea

import rs.lib.gl.actor.NamedActorLink
import rs.lib.mp.x.EventListener
import rs.lib.util.RandomUtil
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLife
import kotlin.math.max

/**
 * Area on a street where men wait.
 */
class WaitArea
(
        val streetLife: StreetLife,
        val street: Street,
        val x1: Float = 0f,

        val z1: Float = 0f,

        val x2: Float = 0f,

        val z2: Float = 0f
) {

	@JvmField
	var maxSaturation = 4.5f

    private val men: ArrayList<Man> = ArrayList()

    private val reservedLocations = ArrayList<WaitAreaLocation>()

    // Removes a man from this area when his onDisposed fires.
    private val onManDisposed = object: EventListener<NamedActorLink> {
       override fun onEvent(e: NamedActorLink?) {
           val man = checkNotNull(e).actor as Man
           remove(man)
       }
    }

	init {
		// When marks are enabled, a MarkPart spanning x1..x2 is drawn at the projected depth z1,
		// converted to vector units.
		if (WaitAreaKt.showMarks) {
			val m = streetLife.projector.scaleY(0f, z1)

			val mark = MarkPart("mark" + x1)
			mark.vectorX = x1 / streetLife.vectorScale
			mark.vectorY = m / streetLife.vectorScale
			mark.vectorWidth = (x2 - x1) / streetLife.vectorScale
			streetLife.add(mark)
		}
	}

    // Inserts after the last man with a smaller x, so equal x goes before existing ones; for
    // example, 20 into [10,20,30] lands at index 1.
    private fun addXSorted(man: Man) {
        var insertIndex = 0

        var i = 0
        for (check in men) {
            if (check.x < man.x) {
                insertIndex = i + 1
            }
            i++
        }

        men.add(insertIndex, man)
    }

    private fun detachMan(man: Man) {
        man.onDisposed.removeListener(onManDisposed)
    }

    /**
     * Picks a random x inside the widest gap between men and reserved locations.
     */
    private fun findVacantX(): Float {
        // Walks both x-sorted lists like a merge step, taking the smaller x each pass and
        // measuring the gap from the previous x, starting at x1.
        var maxGap = 0f
        var maxGapFrom = x1

        var checkX = x1

        var checkFrom = checkX

        var failSafe = 1000

        var manIterator = men.iterator()
        var locationIterator = reservedLocations.iterator()
        var man: Man? = null
        var location: WaitAreaLocation? = null

        while (man != null || location != null || manIterator.hasNext() || locationIterator.hasNext()) {
            // Throws IllegalStateException on the 1000th pass.
            if (--failSafe == 0) {
                check(false)
            }

            if (man == null && manIterator.hasNext()) {
                man = manIterator.next()
            }

            if (location == null && locationIterator.hasNext()) {
                location = locationIterator.next()
            }

            when {
                man != null && location != null -> {
                    if (man.x < location.x) {
                        checkX = man.x
                        man = null
                    } else {
                        checkX = location.x
                        location = null
                    }
                }

                man != null -> {
                    checkX = man.x
                    man = null
                }

                location != null -> {
                    checkX = location.x
                    location = null
                }

                else -> throw IllegalStateException("Required value was null.")
            }

            val gap = checkX - checkFrom
            // Strict comparison keeps the first of equal gaps.
            if (gap > maxGap) {
                maxGap = gap
                maxGapFrom = checkFrom
            }

            checkFrom = checkX
        }

        // Closes with the gap up to x2; with both lists empty, the only gap is x2 - x1.
        var checkTo = x2
        var gap = checkTo - checkFrom
        if (gap > maxGap) {
            maxGap = gap
            maxGapFrom = checkFrom
        }

        var manWidth = 13.65f * streetLife.projector.getScaleFactor(z1)
        // The result keeps manWidth clear of the gap start, and of its end when the gap is wide
        // enough. For example, x1=0, x2=100, a man at 30, a location at 60 and manWidth 5 give
        // gaps 30, 30 and 40, so the result is in [65, 95). A gap narrower than 2*manWidth gives
        // exactly maxGapFrom+manWidth.
        var s = maxGapFrom + manWidth + Math.random() * max(0f, (maxGap - 2 * manWidth))
        return s.toFloat()
    }

    fun add(man: Man) {
        addXSorted(man)
        man.onDisposed.addListener(onManDisposed)
    }

	fun dispose() {
        for (man in men) {
            detachMan(man)
        }
        men.clear()
		reservedLocations.clear()
	}

	fun disposeAllMen() {
        // Detaching first means any onDisposed dispatch from dispose cannot call remove on men
        // while it is being iterated.
        for (man in men) {
            detachMan(man)
            man.dispose()
        }
        men.clear()
	}

	fun randomizeEntranceLocation(): WaitAreaLocation {
		var location = WaitAreaLocation(this)
		// The picked x is not reserved here; until reserveLocation is called, later picks may land
		// near it.
		location.x = findVacantX()
		location.z = RandomUtil.randomFloatBetween(z1, z2)
		return location
	}

	fun randomizeSpawnLocation(): WaitAreaLocation {
		var location = WaitAreaLocation(this)
		location.x = findVacantX()
		location.z = RandomUtil.randomFloatBetween(z1, z2)
		return location
	}

    fun releaseLocation(location: WaitAreaLocation) {
        reservedLocations.remove(location)
    }

    fun remove(man: Man){
        detachMan(man)
        men.remove(man)
    }

    fun reserveLocation(newLocation: WaitAreaLocation) {
		var insertIndex = 0

		var i = 0
		// Same sorted insertion as addXSorted, which findVacantX relies on to merge in order.
		for (check in reservedLocations) {
			if (check.x < newLocation.x) {
				insertIndex = i + 1
			}
			i++
		}
		reservedLocations.add(insertIndex, newLocation)
	}
}
