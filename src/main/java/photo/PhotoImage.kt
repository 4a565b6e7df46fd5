package photo

import image.EncodedImage

/** A photo handed over by the platform's image picker, encoded in the format that was asked for. */
class PhotoImage(bytes: ByteArray?, val format: Format) : EncodedImage(bytes) {
    enum class Format {
        JPEG
    }
}
