package extractors

/** Which app value a version entry reads, by [kind]. */
class ValueExtractor(@JvmField val kind: Int)
