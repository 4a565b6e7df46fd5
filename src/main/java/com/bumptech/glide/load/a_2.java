/*
 * Asks an ordered list of ImageHeaderParser objects for an image's orientation or type and takes
 * the first answer that is not the no-answer value. Each public entry point wraps one data source
 * (a rewindable file descriptor, an InputStream or a ByteBuffer) in a small callback. The callback
 * reads the source with one parser and then returns the source to its start, so each parser sees
 * the same bytes from the beginning. The private loops d and h walk the list in order and stop at
 * the first usable result. They return -1 or UNKNOWN when no parser gives an answer or the list is
 * empty.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.util.ByteBufferUtil;

public abstract class a_2 {

    /**
     * Orientation from a file descriptor. Because a plain descriptor cannot be re-read, the
     * rewinder moves it back to the start before and after each parser.
     */
    public static int a(List list, final ParcelFileDescriptorRewinder rewinder, final ArrayPool options) throws IOException {
        return d(list, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                RecyclableBufferedInputStream bufferedStream = null;
                int orientationInternal;
                try {
                    // Each parser gets its own buffered stream over the descriptor, which
                    // rewindAndGet has just moved back to the start.
                    bufferedStream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), options);
                    orientationInternal = parser.getOrientation(bufferedStream, options);
                } catch (Throwable th) {
                    // If opening the stream failed, bufferedStream is still null, so there is
                    // nothing to release. The descriptor is rewound anyway and the original error
                    // is rethrown.
                    if (bufferedStream != null) {
                        bufferedStream.release();
                    }
                    rewinder.rewindAndGet();
                    throw th;
                }
                // On success the same cleanup runs: release the buffered stream, then rewind so
                // the next parser, or the caller, starts at offset zero.
                bufferedStream.release();
                rewinder.rewindAndGet();
                return orientationInternal;
            }
        });
    }

    /**
     * Orientation from a stream. All parsers share one mark on the stream instead of reopening it.
     */
    public static int b(List list, InputStream is, final ArrayPool options) throws IOException {
        // A null stream yields -1 without consulting any parser.
        if (is == null) {
            return -1;
        }
        InputStream bufferedStream = is;
        // Mark and reset are what let several parsers read the same header, so a stream without
        // mark support is wrapped in one that has it.
        if (!is.markSupported()) {
            bufferedStream = new RecyclableBufferedInputStream(is, options);
        }
        // The read limit is 5 MiB (5 * 1024 * 1024 = 5242880 bytes). Under the InputStream
        // contract, a parser that reads past it may leave reset unable to return to this mark.
        bufferedStream.mark(5242880);
        final InputStream markedStream = bufferedStream;
        return d(list, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(markedStream, options);
                } finally {
                    // Reset runs in finally so that even after an exception or a -1 answer, the
                    // next parser reads from the mark and not from where this one stopped.
                    markedStream.reset();
                }
            }
        });
    }

    /**
     * Orientation from a buffer. There is no mark step, because rewinding returns the buffer to
     * position zero.
     */
    public static int c(List list, ByteBuffer buffer, final ArrayPool options) throws IOException {
        if (buffer == null) {
            return -1;
        }
        final ByteBuffer byteBuffer = buffer;
        return d(list, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(byteBuffer, options);
                } finally {
                    // Rewind after each parser, whether it succeeded or not, so the next one reads
                    // from position zero.
                    ByteBufferUtil.rewind(byteBuffer);
                }
            }
        });
    }

    /**
     * Tries parsers in list order and casts each element, so the raw list must hold only parsers.
     * For example, with [p1, p2, p3] where p1 answers -1 and p2 answers 6, the result is 6 and p3
     * never runs.
     */
    private static int d(List list, g_2 orientationParser) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            int orientation = orientationParser.a((ImageHeaderParser) list.get(i));
            if (orientation != -1) {
                return orientation;
            }
        }
        // Reached when the list is empty or every parser answered -1.
        return -1;
    }

    /**
     * Type counterpart of a: the same open, read, release and rewind cycle runs for each parser,
     * but it keeps the first type that is not UNKNOWN.
     */
    public static ImageHeaderParser.ImageType e(List list, final ParcelFileDescriptorRewinder rewinder, final ArrayPool options) throws IOException {
        return h(list, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                RecyclableBufferedInputStream bufferedStream = null;
                ImageHeaderParser.ImageType imageType;
                try {
                    bufferedStream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), options);
                    imageType = parser.getType(bufferedStream);
                } catch (Throwable th) {
                    if (bufferedStream != null) {
                        bufferedStream.release();
                    }
                    rewinder.rewindAndGet();
                    throw th;
                }
                bufferedStream.release();
                rewinder.rewindAndGet();
                return imageType;
            }
        });
    }

    /**
     * Type counterpart of b. A null stream gives UNKNOWN, and the stream is marked once with the
     * same 5 MiB limit and reset after each parser.
     */
    public static ImageHeaderParser.ImageType f(List list, InputStream is, final ArrayPool options) throws IOException {
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        InputStream bufferedStream = is;
        if (!is.markSupported()) {
            bufferedStream = new RecyclableBufferedInputStream(is, options);
        }
        bufferedStream.mark(5242880);
        final InputStream markedStream = bufferedStream;
        return h(list, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(markedStream);
                } finally {
                    markedStream.reset();
                }
            }
        });
    }

    /**
     * Type counterpart of c. getType on a buffer takes no array pool, so this method has no pool
     * parameter.
     */
    public static ImageHeaderParser.ImageType g(List list, ByteBuffer buffer) throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        final ByteBuffer byteBuffer = buffer;
        return h(list, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(byteBuffer);
                } finally {
                    ByteBufferUtil.rewind(byteBuffer);
                }
            }
        });
    }

    /**
     * Mirrors d, with UNKNOWN in place of -1 as the no-answer value. An empty list, or UNKNOWN
     * from every parser, gives UNKNOWN.
     */
    private static ImageHeaderParser.ImageType h(List list, h_2 imageTypeParser) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType type = imageTypeParser.a((ImageHeaderParser) list.get(i));
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Reads the image type, using one parser, from the source captured by the calling entry point.
     */
    private interface h_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException;
    }

    /**
     * Returns the orientation that one parser reads, where -1 means that parser gave no answer.
     */
    private interface g_2 {
        int a(ImageHeaderParser parser) throws IOException;
    }
}
