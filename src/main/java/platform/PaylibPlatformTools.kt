package platform

/** The payment library's platform tools (the device and app it runs in). */
interface PaylibPlatformTools
