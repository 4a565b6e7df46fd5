package platform

/** The store this build of the program is distributed through. */
enum class Store {
    PLAY_STORE,
    HUAWEI,
    RUSTORE,
    APPBAZAR,
    BETA,
    FIREBASE,
}
