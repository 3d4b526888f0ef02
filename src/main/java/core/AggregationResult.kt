/*
 * Holds aggregation values keyed by field name, returned as given.
 */
package core

class AggregationResult(private val fields: Map<String, FieldValue>) {

    fun getFieldsMap(): Map<String, FieldValue> = fields
}
