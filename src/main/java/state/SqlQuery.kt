package state

/** A SQL statement to query with, and its flags. */
class SqlQuery(val sql: String, val flags: Int)
