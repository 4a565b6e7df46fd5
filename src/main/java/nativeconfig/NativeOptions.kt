package nativeconfig

/** The host's options of the native pay methods module (nothing in the tree implements it). */
interface NativeOptions
