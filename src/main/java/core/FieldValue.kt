/*
 * Wraps one aggregation field's value, exposed as a Java field.
 */
package core

class FieldValue(@JvmField val value: Any?)
