package H4

/** The minified name the tree's scenes import the random helpers by. */
typealias RandomUtils = random.RandomUtil
