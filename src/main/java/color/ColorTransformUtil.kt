package color

/** ColorTransformUtils, under the name some files use. */
typealias ColorTransformUtil = ColorTransformUtils
