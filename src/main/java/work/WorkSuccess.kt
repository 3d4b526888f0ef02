/*
 * An empty class carrying no data; only its type and identity matter.
 */
package work

class WorkSuccess
