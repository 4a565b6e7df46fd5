package text

/** The string helpers, under the name the analytics report takes them by. */
typealias StringUtil = strings.StringUtils
