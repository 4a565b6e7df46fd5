/*
 * Identifies the device's GPU from the OpenGL ES renderer string and builds a plain-text report of
 * app, render and GPU details. queryGpuSpec and describe both read strings through GLES20, so they
 * need a current GL context on the calling thread. Both pass the renderer string to lookupGpuSpec.
 * lookupGpuSpec picks a vendor branch by substring, reduces the name to a model key and fills a
 * GpuSpec from a hard-coded table, returning null when no branch or key matches. No state is kept
 * between calls.
 */
package app.gpu

import android.opengl.GLES20
import device.Device
import time.Clock

object GpuReport {

    /**
     * Mutable holder filled through apply by lookupGpuSpec, which sets all four fields; the
     * defaults ("", 0, 0f) are seen only on an instance built elsewhere and never filled.
     */
    class GpuSpec {
        var gpuName = ""
        var year = 0
        var pixelRate = 0f
        var gflops = 0f
    }

    /**
     * Returns null when the driver gives no renderer string, and also when lookupGpuSpec finds no
     * match, so a null result does not tell the two cases apart.
     */
    fun queryGpuSpec(): GpuSpec? {
        val renderer = GLES20.glGetString(GLES20.GL_RENDERER)
        return if (renderer != null) lookupGpuSpec(renderer) else null
    }

    // Reduces the renderer string to a model key and looks it up in the vendor's table.
    // Each entry holds (year, GP/s, GFLOPS).
    fun lookupGpuSpec(name: String): GpuSpec? {
        // Vendor branches are tried in order and the first marker found wins; a name matching no
        // branch falls through to the final return null.
        if (name.contains("Mali-") || name.contains("Immortalis-")) {
            // replaceBefore leaves the string unchanged when its marker is absent, which lets one
            // chain serve both Mali- and Immortalis- names. For "Mali-T860 MP" the steps give
            // "Mali-T860 MP", then "T860 MP", then "T860". removeSuffix drops only an exact
            // trailing " MP", and the result must equal a table key exactly.
            val maleKey = name.replaceBefore("Mali-", "").replaceBefore("Immortalis-", "").removePrefix("Mali-").removePrefix("Immortalis-").replaceAfter(')', "").removeSuffix(" MP")
            // Keys are the model part without the vendor prefix. Each row mixes an Int with
            // Floats, so the list element type is a common supertype and the reads below need
            // casts.
            val s_Mali = mapOf(
                "55"   to listOf(2005, 0.100f,  5.0f),   // Mali-55
                "110"  to listOf(2005, 0.100f,  5.0f),   // Mali-110
                "200"  to listOf(2007, 0.200f,  5.0f),   // Mali-200
                "300"  to listOf(2010, 0.500f,  5.0f),   // Mali-300
                "400"  to listOf(2008, 0.500f,  5.4f),   // Mali-400
                "450"  to listOf(2012, 2.600f, 11.9f),   // Mali-450
                "470"  to listOf(2015, 0.650f, 20.8f),   // Mali-470
                "T604" to listOf(2010, 0.533f, 17.0f),   // Mali-T604
                "T658" to listOf(2011, 0.533f, 17.0f),   // Mali-T658
                "T622" to listOf(2013, 0.533f,  8.5f),   // Mali-T622
                "T624" to listOf(2012, 0.533f, 19.2f),   // Mali-T624
                "T628" to listOf(2012, 0.533f, 23.7f),   // Mali-T628
                "T678" to listOf(2012, 0.533f, 23.7f),   // Mali-T678
                "T720" to listOf(2013, 5.200f, 11.9f),   // Mali-T720
                "T760" to listOf(2013, 10.400f, 26.2f),  // Mali-T760
                "T820" to listOf(2015, 2.600f, 10.2f),   // Mali-T820
                "T830" to listOf(2015, 2.600f, 32.3f),   // Mali-T830
                "T860" to listOf(2015, 10.400f, 23.8f),  // Mali-T860
                "T880" to listOf(2016, 13.600f, 34.0f),  // Mali-T880
                "G31"  to listOf(2018, 1.300f, 10.4f),   // Mali-G31
                "G51"  to listOf(2016, 3.900f, 10.4f),   // Mali-G51
                "G71"  to listOf(2016, 27.200f, 28.9f),  // Mali-G71
                "G52"  to listOf(2018, 6.800f, 40.8f),   // Mali-G52
                "G72"  to listOf(2017, 27.200f, 37.72f), // Mali-G72
                "G76"  to listOf(2018, 27.200f, 57.6f),  // Mali-G76
                "G57"  to listOf(2019, 92.000f, 121.6f), // Mali-G57
                "G77"  to listOf(2019, 92.000f, 108.76f), // Mali-G77
                "G68"  to listOf(2020, 92.000f, 97.15f),  // Mali-G68
                "G78"  to listOf(2020, 92.000f, 97.15f),  // Mali-G78
                "G310" to listOf(2021, 92.000f, 97.15f),  // Mali-G310
                "G510" to listOf(2021, 92.000f, 97.15f),  // Mali-G510
                "G610" to listOf(2021, 92.000f, 97.15f),  // Mali-G610
                "G710" to listOf(2021, 92.000f, 164.8f),  // Mali-G710
                "G615" to listOf(2022, 92.000f, 164.8f),  // Mali-G615
                "G715" to listOf(2022, 92.000f, 164.8f)   // Mali-G715
            )
            // A missing key returns null from lookupGpuSpec at once; no other vendor table is
            // tried.
            val disc = s_Mali[maleKey] ?: return null
            // gpuName keeps the full renderer string, not the reduced key.
            return GpuSpec().apply {
                gpuName = name
                // Indices 0, 1 and 2 follow the row layout; a row holding a different type at one
                // of these positions would throw ClassCastException here.
                year = disc[0] as Int
                pixelRate = disc[1] as Float
                gflops = disc[2] as Float
            }
        } else if (name.contains("Adreno ")) {
            // For "Adreno (TM) 505L" the chain gives "(TM) 505L", then "505L", then "505". For
            // "Adreno 640" the "(TM) " removal and the "L" removal do nothing, leaving "640".
            val adrKey = name.replaceBefore("Adreno ", "").removePrefix("Adreno ").removePrefix("(TM) ").replaceAfter(')', "").removeSuffix("L")
            val s_Adreno = mapOf(
                "100"  to listOf(2006, 0.133f, 1.2f),   // Adreno 100
                "110"  to listOf(2006, 0.133f, 1.2f),   // Adreno 110
                "120"  to listOf(2006, 0.133f, 1.2f),   // Adreno 120
                "130"  to listOf(2006, 0.133f, 1.2f),   // Adreno 130
                "200"  to listOf(2009, 0.245f, 3.92f),  // Adreno 200
                "203"  to listOf(2012, 0.294f, 9.4f),   // Adreno 203
                "205"  to listOf(2011, 0.266f, 8.51f),  // Adreno 205
                "220"  to listOf(2011, 0.532f, 17.0f),  // Adreno 220
                "225"  to listOf(2012, 0.800f, 25.6f),  // Adreno 225
                "304"  to listOf(2014, 0.800f, 19.2f),  // Adreno 304
                "305"  to listOf(2012, 0.800f, 21.6f),  // Adreno 305
                "306"  to listOf(2013, 0.800f, 19.2f),  // Adreno 306
                "308"  to listOf(2016, 1.000f, 24.0f),  // Adreno 308
                "320"  to listOf(2012, 2.700f, 86.4f),  // Adreno 320
                "330"  to listOf(2013, 4.624f, 147.9f), // Adreno 330
                "405"  to listOf(2015, 4.600f, 52.8f),  // Adreno 405
                "418"  to listOf(2014, 4.600f, 153.6f), // Adreno 418
                "420"  to listOf(2013, 4.800f, 153.6f), // Adreno 420
                "430"  to listOf(2014, 6.600f, 332.8f), // Adreno 430
                "504"  to listOf(2018, 6.700f, 43.2f),  // Adreno 504
                "505"  to listOf(2015, 6.700f, 43.2f),  // Adreno 505
                "506"  to listOf(2017, 6.700f, 124.8f), // Adreno 506
                "508"  to listOf(2017, 6.700f, 166.4f), // Adreno 508
                "509"  to listOf(2017, 6.700f, 184.3f), // Adreno 509
                "510"  to listOf(2015, 6.700f, 153.6f), // Adreno 510
                "512"  to listOf(2017, 6.700f, 217.6f), // Adreno 512
                "530"  to listOf(2016, 8.100f, 334.3f), // Adreno 530
                "540"  to listOf(2016, 8.100f, 567.5f), // Adreno 540
                "605"  to listOf(2020, 8.100f, 273.0f), // Adreno 605
                "608"  to listOf(2019, 8.100f, 273.0f), // Adreno 608
                "610"  to listOf(2019, 8.100f, 273.0f), // Adreno 610
                "612"  to listOf(2019, 8.100f, 216.3f), // Adreno 612
                "615"  to listOf(2019, 8.100f, 358.4f), // Adreno 615
                "616"  to listOf(2019, 8.100f, 384.0f), // Adreno 616
                "618"  to listOf(2019, 8.100f, 422.4f), // Adreno 618
                "619"  to listOf(2019, 8.100f, 536.0f), // Adreno 619
                "620"  to listOf(2019, 8.100f, 576.0f), // Adreno 620
                "630"  to listOf(2019, 8.100f, 727.0f), // Adreno 630
                "640"  to listOf(2019, 9.400f, 1036.8f),// Adreno 640
                "642"  to listOf(2019, 9.400f, 906.6f), // Adreno 642
                "643"  to listOf(2019, 9.400f, 906.6f), // Adreno 643
                "650"  to listOf(2019, 14.000f, 1202.1f),// Adreno 650
                "660"  to listOf(2019, 14.000f, 1853.4f),// Adreno 660
                "675"  to listOf(2019, 14.000f, 1585.9f),// Adreno 675
                "680"  to listOf(2019, 14.000f, 1843.2f),// Adreno 680
                "685"  to listOf(2019, 14.000f, 1812.4f), // Adreno 685
                "690"  to listOf(2019, 14.000f, 2088.9f), // Adreno 690
                "702"  to listOf(2021, 22.000f, 2764.8f), // Adreno 702
                "730"  to listOf(2022, 22.000f, 2764.8f)  // Adreno 730
            )
            // Same miss handling and field filling as the Mali branch, using the Adreno table.
            val disc = s_Adreno[adrKey] ?: return null
            return GpuSpec().apply {
                gpuName = name
                year = disc[0] as Int
                pixelRate = disc[1] as Float
                gflops = disc[2] as Float
            }
        } else if (name.contains("PowerVR")) {
            // Unlike the other branches, removePrefix strips "PowerVR" only when it starts the
            // string. "PowerVR Rogue GE8320" becomes "Rogue GE8320" after the first trim and
            // "GE8320" after the second; the toString calls return the same text.
            val vrKey = name.removePrefix("PowerVR").trim().toString().removePrefix("Rogue").trim().toString()
            val s_PowerVR = mapOf(
                "SGX520" to listOf(2005, 0.100f, 0.8f), // PowerVR SGX520
                "SGX530" to listOf(2005, 0.200f, 1.6f), // PowerVR SGX530
                "SGX531" to listOf(2006, 0.200f, 1.6f), // PowerVR SGX531
                "SGX535" to listOf(2007, 0.400f, 1.6f), // PowerVR SGX535
                "SGX540" to listOf(2007, 0.400f, 3.2f), // PowerVR SGX540
                "SGX545" to listOf(2010, 0.400f, 3.2f), // PowerVR SGX545
                "GE8100" to listOf(2017, 0.650f, 10.4f),// PowerVR GE8100
                "GE8200" to listOf(2016, 1.300f, 10.4f),// PowerVR GE8200
                "GE8300" to listOf(2016, 2.600f, 20.8f),// PowerVR GE8300
                "GE8310" to listOf(2016, 2.600f, 20.8f),// PowerVR GE8310
                "GE8430" to listOf(2017, 5.200f, 83.2f),// PowerVR GE8430
                "GE8320" to listOf(2017, 2.600f, 41.6f),// PowerVR GE8320
                "GE8325" to listOf(2017, 2.600f, 41.6f),// PowerVR GE8325
                "GE8340" to listOf(2017, 2.600f, 83.2f),// PowerVR GE8340
                "GE9000" to listOf(2017, 0.650f, 10.4f),// PowerVR GE9000
                "GE9100" to listOf(2017, 1.300f, 10.4f),// PowerVR GE9100
                "GE9115" to listOf(2018, 1.300f, 20.8f),// PowerVR GE9115
                "GE9210" to listOf(2017, 2.600f, 20.8f),// PowerVR GE9210
                "GE9215" to listOf(2018, 2.600f, 20.8f),// PowerVR GE9215
                "GE9420" to listOf(2017, 2.600f, 20.8f),// PowerVR GE9420
                "GM9220" to listOf(2017, 2.600f, 41.6f),// PowerVR GM9220
                "GM9240" to listOf(2017, 2.600f, 83.2f) // PowerVR GM9240
            )
            // A key outside the PowerVR table returns null here.
            val disc = s_PowerVR[vrKey] ?: return null
            return GpuSpec().apply {
                gpuName = name
                year = disc[0] as Int
                pixelRate = disc[1] as Float
                gflops = disc[2] as Float
            }
        } else if (name.contains("NVIDIA Tegra")) {
            // replaceAfter("(") keeps the text up to and including the first "(". "NVIDIA Tegra 3"
            // becomes "Tegra 3", then " 3", then "3" after trim.
            val tegKey = name.replaceBefore("Tegra", "").removePrefix("Tegra").replaceAfter("(", "").trim().toString()
            val s_Tegra = mapOf(
                "2"      to listOf(2010, 1.600f, 4.8f), // NVIDIA Tegra 2
                "3"      to listOf(2011, 4.160f, 4.8f), // NVIDIA Tegra 3
                "4"      to listOf(2013, 2.688f, 97.0f),// NVIDIA Tegra 4
                "K1"     to listOf(2014, 3.800f, 365.0f),// NVIDIA Tegra K1
                "X1"     to listOf(2015, 16.000f, 512.0f),// NVIDIA Tegra X1
                "X2"     to listOf(2016, 23.400f, 750.0f), // NVIDIA Tegra X2
                "Xavier" to listOf(2018, 22.000f, 845.0f), // NVIDIA Tegra Xavier
                "Orin"   to listOf(2022, 128.000f, 5320.0f) // NVIDIA Tegra Orin
            )
            // Same miss handling and field filling as the other branches, using the Tegra table.
            val disc = s_Tegra[tegKey] ?: return null
            return GpuSpec().apply {
                gpuName = name
                year = disc[0] as Int
                pixelRate = disc[1] as Float
                gflops = disc[2] as Float
            }
        }
        // Reached only when the renderer name contains none of the vendor markers.
        return null
    }

    /**
     * Builds the report section by section. The header, time, GPU, version and shading-language
     * lines are always appended. The feature lines, texture size and GPU info appear only when
     * both the version and extension strings are non-null.
     */
    fun describe(): String {
        // The renderer is read once here and reused for the GPU line and the table lookup.
        val renderer = GLES20.glGetString(GLES20.GL_RENDERER)
        val s = StringBuilder("============= App =============\n")
        s.append("Version: ${Device.versionName()}\n")
        s.append("System time: ${Clock.format(Clock.now())}\n")
        s.append("========= Render info =========\n")
        // A null vendor or renderer prints as the text "null" through the string template.
        s.append("GPU: ${GLES20.glGetString(GLES20.GL_VENDOR)} $renderer\n")
        s.append("${GLES20.glGetString(GLES20.GL_VERSION)}\n")
        s.append("${GLES20.glGetString(GLES20.GL_SHADING_LANGUAGE_VERSION)}\n")

        // GL_VERSION is read again here, separate from the line printed above, so that it can be
        // null-checked.
        val version = GLES20.glGetString(GLES20.GL_VERSION)
        if (version != null) {
            // Any version string without "OpenGL ES 3." counts as ES 2. The ES 2 branch and the ES
            // 3 branch report different sets of extensions.
            val major = if (version.contains("OpenGL ES 3.")) 3 else 2
            val exts = GLES20.glGetString(GLES20.GL_EXTENSIONS)
            // Without an extension string, the feature lines, the texture size and the GPU info
            // section are all skipped.
            if (exts != null) {
                if (major == 2) {
                    // Each check is a substring test on the extension list, so a longer extension
                    // name that contains the text also counts as yes. The infix or does not
                    // short-circuit, so both tests run.
                    s.append("3D textures: ${if (exts.contains("texture3D") or exts.contains("texture_3D")) "yes" else "no"}\n")
                    s.append("F16 attribs: ${if (exts.contains("OES_vertex_half_float")) "yes" else "no"}\n")
                    s.append("F16 support: ${if (exts.contains("OES_texture_half_float")) "yes" else "no"}\n")
                    s.append("F32 textures: ${if (exts.contains("OES_texture_float")) "yes" else "no"}\n")
                    s.append("Instancing: ${if (exts.contains("EXT_draw_instanced")) "yes" else "no"}\n")
                    s.append("VAO: ${if (exts.contains("OES_vertex_array_object")) "yes" else "no"}\n")
                } else {
                    // Only three features are checked for ES 3, since items such as 3D textures
                    // and instancing appear only in the ES 2 list.
                    s.append("F16 attribs: ${if (exts.contains("OES_vertex_half_float")) "yes" else "no"}\n")
                    s.append("Render to float: ${if (exts.contains("color_buffer_float")) "yes" else "no"}\n")
                    s.append("Render to half float: ${if (exts.contains("color_buffer_half_float")) "yes" else "no"}\n")
                }
                // glGetIntegerv writes the single value into mt at offset 0.
                val mt = IntArray(1)
                GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, mt, 0)
                s.append("Max texture size: ${mt[0]}\n")

                // The GPU info section is added only when the renderer maps to a table entry; a
                // lookup miss adds nothing.
                if (renderer != null) {
                    lookupGpuSpec(renderer)?.let { g ->
                        s.append("========= GPU info =========\n")
                        s.append("Year: ${g.year}\n")
                        s.append("GP/s: ${g.pixelRate}\n")
                        s.append("GFLOPS: ${g.gflops}\n")
                    }
                }
            }
        }
        return s.toString()
    }
}
