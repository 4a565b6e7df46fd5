package streetlife

/** A man's stay on a street under the package name the street's seating imports. */
typealias NapTask = street.NapTask
