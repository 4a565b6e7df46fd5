package nativeapi

/** Image part of the native library; nothing of the program calls it directly yet. */
interface NativeImage
