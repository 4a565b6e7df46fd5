/*
 * Helpers for flat float-array matrices: 2x3 affine transforms stored as rows [a, b, tx, c, d,
 * ty], and 4x4 matrices of 16 floats. rotate, scale and skew pre-multiply the 2x3 matrix, so they
 * also transform the translation, while translate adds to it directly. toMat4 writes a row-major
 * 4x4, which copyTransposed can turn into the column order that multiply uses.
 */
package rs.lib.mp.pixi

import kotlin.math.cos
import kotlin.math.sin

object MatrixUtils {

    /** A 2x3 affine identity matrix, [a, b, tx, c, d, ty]. */
    fun create(): FloatArray = FloatArray(6).also { setIdentity2x3(it) }

    fun setIdentity(m: FloatArray) = setIdentity2x3(m)

    fun identityMat3(): FloatArray {
        return floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
    }

    fun identityMat4(): FloatArray {
        return floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
    }

    fun setIdentity2x3(m: FloatArray) {
        m[0] = 1f
        m[1] = 0f
        m[2] = 0f
        m[3] = 0f
        m[4] = 1f
        m[5] = 0f
    }

    /**
     * Column-major product r = lhs * rhs: index j*4+i sums lhs[c*4+i] * rhs[j*4+c]. r may be rhs,
     * because each rhs column is read in full before the same r column is written. r must not be
     * lhs, because later columns read lhs again.
     */
    fun multiply(r: FloatArray, lhs: FloatArray, rhs: FloatArray) {
        val lhsOffset = 0
        val rhsOffset = 0
        val destOffset = 0
        var j = 0
        while (j < 4) {
            val index = j * 4
            var v0 = (rhs[rhsOffset + index] * lhs[lhsOffset])
            var v1 = (rhs[rhsOffset + index] * lhs[lhsOffset + 1])
            var v2 = (rhs[rhsOffset + index] * lhs[lhsOffset + 2])
            var v3 = (rhs[rhsOffset + index] * lhs[lhsOffset + 3])
            for (c in 1 until 4) {
                val col = rhs[rhsOffset + index + c]
                v0 += (lhs[lhsOffset + c * 4] * col)
                v1 += (lhs[lhsOffset + c * 4 + 1] * col)
                v2 += (lhs[lhsOffset + c * 4 + 2] * col)
                v3 += (lhs[lhsOffset + c * 4 + 3] * col)
            }
            r[destOffset + index] = v0
            r[destOffset + index + 1] = v1
            r[destOffset + index + 2] = v2
            r[destOffset + index + 3] = v3
            j++
        }
    }

    /**
     * Pre-multiplies by [[f22, -f11], [f11, f22]], with f11 acting as the sine and f22 as the
     * cosine. For example, f11 = 1 and f22 = 0 turn a into -c and c into a, and likewise b, d and
     * the translation.
     */
    fun rotate(m: FloatArray, f11: Float, f22: Float) {
        val t11 = m[0]
        val t12 = m[3]
        val t21 = m[1]
        val t22 = m[4]
        val t31 = m[2]
        val t32 = m[5]
        m[0] = (t11 * f22) - (t12 * f11)
        m[3] = (t11 * f11) + (t12 * f22)
        m[1] = (t21 * f22) - (t22 * f11)
        m[4] = (t21 * f11) + (t22 * f22)
        m[2] = (t31 * f22) - (t32 * f11)
        m[5] = (t31 * f11) + (t32 * f22)
    }

    /**
     * Scales the first row, tx included, by f11 and the second row, ty included, by f22.
     */
    fun scale(m: FloatArray, f11: Float, f22: Float) {
        m[0] = (m[0] * f11)
        m[3] = (m[3] * f22)
        m[1] = (m[1] * f11)
        m[4] = (m[4] * f22)
        m[2] = (m[2] * f11)
        m[5] = (m[5] * f22)
    }

    /**
     * The arguments come in column order: a, c, b, d, tx, ty.
     */
    fun set(m: FloatArray, f11: Float, f12: Float, f13: Float, f21: Float, f22: Float, f23: Float) {
        m[0] = f11
        m[3] = f12
        m[1] = f13
        m[4] = f21
        m[2] = f22
        m[5] = f23
    }

    /**
     * Pre-multiplies by [[cos skewY, -sin skewX], [sin skewY, cos skewX]]; when skewX equals skewY
     * this is a rotation by that angle.
     */
    fun skew(m: FloatArray, skewX: Float, skewY: Float) {
        val fSinX = sin(skewX.toDouble()).toFloat()
        val fCosX = cos(skewX.toDouble()).toFloat()
        val fSinY = sin(skewY.toDouble()).toFloat()
        val fCosY = cos(skewY.toDouble()).toFloat()
        val t11 = m[0]
        val t12 = m[3]
        val t21 = m[1]
        val t22 = m[4]
        val t31 = m[2]
        val t32 = m[5]
        set(
            m,
            (fCosY * t11) - (t12 * fSinX),
            (fSinY * t11) + (t12 * fCosX),
            (fCosY * t21) - (t22 * fSinX),
            (fSinY * t21) + (t22 * fCosX),
            (fCosY * t31) - (fSinX * t32),
            (t31 * fSinY) + (t32 * fCosX)
        )
    }

    /**
     * Rows a, b, 0, tx and c, d, 0, ty, followed by the identity's z and w rows.
     */
    fun toMat4(mat3: FloatArray, mat4: FloatArray) {
        mat4[15] = 1f
        mat4[14] = 0f
        mat4[13] = 0f
        mat4[12] = 0f
        mat4[11] = 0f
        mat4[10] = 1f
        mat4[9] = 0f
        mat4[8] = 0f
        mat4[7] = (mat3[5])
        mat4[6] = 0f
        mat4[5] = (mat3[4])
        mat4[4] = (mat3[3])
        mat4[3] = (mat3[2])
        mat4[2] = 0f
        mat4[1] = (mat3[1])
        mat4[0] = (mat3[0])
    }

    /**
     * The shift bypasses a, b, c and d, so it is in the parent's units.
     */
    fun translate(m: FloatArray, dx: Float, dy: Float) {
        m[2] = m[2] + dx
        m[5] = m[5] + dy
    }

    /**
     * mTrans[k*4+j] = m[j*4+k] at the given offsets; the two ranges must not overlap.
     */
    fun copyTransposed(mTrans: FloatArray, mTransOffset: Int, m: FloatArray, mOffset: Int) {
        for (j in 0 until 4) {
            mTrans[j + mTransOffset] = m[mOffset + 0 + (j * 4)]
            mTrans[j + 4 + mTransOffset] = m[mOffset + 1 + (j * 4)]
            mTrans[j + 8 + mTransOffset] = m[mOffset + 2 + (j * 4)]
            mTrans[j + 12 + mTransOffset] = m[mOffset + 3 + (j * 4)]
        }
    }
}
