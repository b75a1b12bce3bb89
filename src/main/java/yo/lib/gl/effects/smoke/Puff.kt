package yo.lib.gl.effects.smoke

import app.gl.TextureSprite

/**
 * One puff of a smoke: it leaves the emitter, rises, drifts with the wind and grows while its
 * alpha climbs to the smoke's top alpha, then thins out and fades away.
 */
class Puff(private val sprite: TextureSprite, private val smoke: Smoke) {
    @JvmField
    var finished = false
    private var startMs = 0L
    private var lastMs = 0L
    private var startScale = 1f
    private var vx = 0f

    fun start(timeMs: Long) {
        finished = false
        startMs = timeMs
        lastMs = timeMs
        startScale = smoke.startScaleRange.randomValue()
        // The emitter sits at the smoke's origin, spread by its radius; it is found in the puff
        // container's coordinates when the puffs live elsewhere.
        val p = smoke.tempPoint
        p.x = (Math.random().toFloat() * 2 - 1) * smoke.spreadRadius
        p.y = 0f
        val container = smoke.resolvePuffContainer()
        if (container !== smoke) {
            smoke.localToGlobal(p, p)
            container.globalToLocal(p, p)
        }
        sprite.x = p.x
        sprite.y = p.y
        sprite.rotation = if (smoke.rotationEnabled) (Math.random() * Math.PI * 2).toFloat() else 0f
        vx = smoke.emitterDx
        sprite.isVisible = true
        onSmokeChange(timeMs)
    }

    fun motionTick(timeMs: Long) {
        if (finished) return
        val dt = (timeMs - lastMs) / 1000f
        lastMs = timeMs
        // Colder air lifts the smoke faster.
        val rise = RISE_SPEED + (20f - smoke.temperature.coerceIn(-30f, 30f)) * 0.5f
        sprite.x += (vx + smoke.windDx * smoke.ticksPerSecond) * dt
        sprite.y -= (rise - smoke.emitterDy) * dt
        // The emitter push dies out.
        vx *= 0.9f
        if (smoke.rotationEnabled) sprite.rotation += 0.2f * dt
        onSmokeChange(timeMs)
    }

    /**
     * Sets scale and alpha for the puff's age at timeMs, under the smoke's current settings.
     */
    fun onSmokeChange(timeMs: Long) {
        if (finished) return
        val age = (timeMs - startMs).toFloat()
        val s = startScale + smoke.scaleSpeed * age / 1000f
        sprite.scaleX = s
        sprite.scaleY = s
        val top = smoke.topAlpha
        val start = smoke.startAlpha
        val risePhase = smoke.topAlphaPhaseMs.toFloat()
        val thinPhase = if (smoke.alphaSpeed > 0) (top - start).coerceAtLeast(0f) / smoke.alphaSpeed * 1000f else 0f
        val fadePhase = smoke.fadeAlphaPhaseMs.toFloat()
        val alpha = when {
            age < risePhase -> start + (top - start) * age / risePhase
            age < risePhase + thinPhase -> top - smoke.alphaSpeed * (age - risePhase) / 1000f
            age < risePhase + thinPhase + fadePhase -> start * (1 - (age - risePhase - thinPhase) / fadePhase)
            else -> 0f
        }
        if (age >= risePhase + thinPhase + fadePhase) {
            finish()
            return
        }
        sprite.alpha = alpha.coerceIn(0f, 1f)
    }

    fun finish() {
        finished = true
        sprite.isVisible = false
    }

    fun dispose() {
        sprite.parent?.removeChild(sprite)
        sprite.dispose()
    }

    companion object {
        /**
         * Rise speed, pixels a second, at 20 degrees.
         */
        private const val RISE_SPEED = 20f
    }
}
