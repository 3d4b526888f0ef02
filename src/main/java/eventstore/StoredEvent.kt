/*
 * Models stored events and builds copies of them with changed metadata.
 */
package eventstore

import transport.EventContext

/** An event as kept in the `events` table under [id]. */
class StoredEvent(val id: Long, val context: EventContext, val event: Event)

data class Event(val payload: String, val metadata: Map<String, String> = emptyMap()) {

    /**
     * Copies the metadata into a new map, so builder edits leave this event unchanged.
     */
    fun toBuilder(): EventBuilder = EventBuilder(payload, HashMap(metadata))
}

/** [addMetadata] adds a metadata pair, [build] builds the event. */
class EventBuilder(private val payload: String, private val metadata: HashMap<String, String>) {

    /**
     * A name already present has its value replaced.
     */
    fun addMetadata(name: String, value: String): EventBuilder = apply { metadata[name] = value }

    fun build(): Event = Event(payload, metadata)
}

class EventMetadata(val name: String, val value: String)
