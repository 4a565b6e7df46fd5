package app.install

/** A version code as the install identifiers record it, under the name their files give it. */
typealias CouponsListDto = Int
