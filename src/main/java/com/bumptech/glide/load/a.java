package com.bumptech.glide.load;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

/**
 * Helpers that ask each parser in list order and return the first answer that is not the "unknown"
 * value: -1 for orientation, UNKNOWN for type.
 */
public final class a {

    public interface g {
        int a(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    public interface h {
        ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    /**
     * Each parser gets a new stream on the rewound descriptor, so one parser's reads never shift
     * where the next parser starts.
     */
    @RequiresApi(21)
    public static int a(@NonNull final List<ImageHeaderParser> list, @NonNull final ParcelFileDescriptorRewinder rewinder, @NonNull final ArrayPool bufferPool) throws IOException {
        return d(list, new g() {
            @Override
            public int a(ImageHeaderParser imageHeaderParser) throws IOException {
                InputStream markableStream = null;
                int orientation;
                try {
                    markableStream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), bufferPool);
                    orientation = imageHeaderParser.getOrientation(markableStream, bufferPool);
                } catch (Throwable th) {
                    if (markableStream != null) {
                        try {
                            markableStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // Rewinds on failure too, so the descriptor is left at its start before the
                    // exception propagates.
                    rewinder.rewindAndGet();
                    throw th;
                }
                try {
                    markableStream.close();
                } catch (IOException ignored) {
                }
                // Rewinds after a successful parse as well, so the next parser or the caller
                // starts from the beginning.
                rewinder.rewindAndGet();
                return orientation;
            }
        });
    }

    /**
     * A null stream yields -1 without consulting any parser.
     */
    public static int b(@NonNull final List<ImageHeaderParser> list, @Nullable InputStream inputStream, @NonNull final ArrayPool bufferPool) throws IOException {
        if (inputStream == null) {
            return -1;
        }
        // Only streams without mark support are wrapped; a stream that already supports mark is
        // used as it is.
        final InputStream markableStream = !inputStream.markSupported() ? new RecyclableBufferedInputStream(inputStream, bufferPool) : inputStream;
        // 5 MB read-ahead limit so every parser can reset to the start
        markableStream.mark(5242880);
        // Every parser must see the stream from the marked start. Reading past the mark limit can
        // invalidate the mark, and reset then fails.
        return d(list, new g() {
            @Override
            public int a(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getOrientation(markableStream, bufferPool);
                } finally {
                    // Runs even when the parser throws. An IOException thrown by reset replaces
                    // the parser's exception.
                    markableStream.reset();
                }
            }
        });
    }

    public static int c(@NonNull List<ImageHeaderParser> list, @Nullable final ByteBuffer byteBuffer, @NonNull final ArrayPool bufferPool) throws IOException {
        if (byteBuffer == null) {
            return -1;
        }
        return d(list, new g() {
            @Override
            public int a(ImageHeaderParser imageHeaderParser) throws IOException {
                // Every parser receives the same buffer object, and nothing here restores its
                // position between parsers.
                return imageHeaderParser.getOrientation(byteBuffer, bufferPool);
            }
        });
    }

    /**
     * Returns -1 for an empty list or when every parser answers -1. An exception from one parser
     * stops the loop, so later parsers are never tried.
     */
    public static int d(@NonNull List<ImageHeaderParser> list, g intParserOperation) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            int result = intParserOperation.a(list.get(i));
            if (result != -1) {
                return result;
            }
        }
        return -1;
    }

    @NonNull
    @RequiresApi(21)
    public static ImageHeaderParser.ImageType e(@NonNull final List<ImageHeaderParser> list, @NonNull final ParcelFileDescriptorRewinder rewinder, @NonNull final ArrayPool bufferPool) throws IOException {
        return h(list, new h() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
                InputStream markableStream = null;
                ImageHeaderParser.ImageType type;
                try {
                    markableStream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), bufferPool);
                    type = imageHeaderParser.getType(markableStream);
                } catch (Throwable th) {
                    if (markableStream != null) {
                        try {
                            markableStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    rewinder.rewindAndGet();
                    throw th;
                }
                try {
                    markableStream.close();
                } catch (IOException ignored) {
                }
                rewinder.rewindAndGet();
                return type;
            }
        });
    }

    @NonNull
    public static ImageHeaderParser.ImageType f(@NonNull final List<ImageHeaderParser> list, @Nullable InputStream inputStream, @NonNull final ArrayPool bufferPool) throws IOException {
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        final InputStream markableStream = !inputStream.markSupported() ? new RecyclableBufferedInputStream(inputStream, bufferPool) : inputStream;
        // 5 MB read-ahead limit so every parser can reset to the start
        markableStream.mark(5242880);
        return h(list, new h() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getType(markableStream);
                } finally {
                    markableStream.reset();
                }
            }
        });
    }

    /**
     * A null buffer yields UNKNOWN without consulting any parser.
     */
    @NonNull
    public static ImageHeaderParser.ImageType g(@NonNull List<ImageHeaderParser> list, @Nullable final ByteBuffer byteBuffer) throws IOException {
        return byteBuffer == null ? ImageHeaderParser.ImageType.UNKNOWN : h(list, new h() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
                return imageHeaderParser.getType(byteBuffer);
            }
        });
    }

    /**
     * Works the same way as d: the first non-UNKNOWN type wins, and an empty list yields UNKNOWN.
     */
    @NonNull
    public static ImageHeaderParser.ImageType h(@NonNull List<ImageHeaderParser> list, h imageTypeParserOperation) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType type = imageTypeParserOperation.a(list.get(i));
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }
}
