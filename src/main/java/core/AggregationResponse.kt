/*
 * Wraps an aggregation result so callers reach it through getResult.
 */
package core

class AggregationResponse(private val result: AggregationResult) {

    fun getResult(): AggregationResult = result
}
