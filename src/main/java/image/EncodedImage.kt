package image

/** An image kept in its encoded (file) form, e.g. the bytes of a JPEG or PNG file. */
open class EncodedImage(val bytes: ByteArray?)
