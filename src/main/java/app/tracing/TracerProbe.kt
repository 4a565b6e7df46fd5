/*
 * Reports, through reflection, whether tracer classes can be loaded. isTracerPresent is true only
 * when Class.forName finds the class. isCrashReporterPresent assembles a class name at run time;
 * it returns true when loading throws and false when the loaded class has that same name.
 */
package app.tracing

import random.RandomSource

object TracerProbe {
    fun isTracerPresent(): Boolean {
        return try {
            Class.forName("ru.ok.tracer.Tracer")
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun isCrashReporterPresent(): Boolean {
        return try {
            val nameBuilder = StringBuilder()
            nameBuilder.append("ru.ok.tracer.lite.crash.report")
            // always evaluates to 46, the '.' separator
            nameBuilder.append((RandomSource.instance.nextInt() * "0".toInt() + 46).toChar())
            nameBuilder.append("SeemsUnused")
            val fullName = Class.forName(nameBuilder.toString()).name
            !(fullName == nameBuilder.toString())
        } catch (_: Throwable) {
            true
        }
    }
}
