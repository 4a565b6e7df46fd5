package distribution

/** The edition of the program a build is: the free one, with ads and a limited forecast. */
enum class Edition {
    FREE,
}
