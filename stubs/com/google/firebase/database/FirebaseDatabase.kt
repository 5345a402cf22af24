// In-memory stand-in for com.google.firebase.database (not served by the registry): one tree of
// values per process. A value listener fires at once with the current value at its path and again
// after each change at, below or above that path.
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    internal val values = sortedMapOf<String, Any>()
    internal val listeners = ArrayList<Pair<String, ValueEventListener>>()
    val reference = DatabaseReference(this, "")

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: String) {

    fun child(pathString: String) = DatabaseReference(database, if (path.isEmpty()) pathString else "$path/$pathString")

    /**
     * This stub runs listeners synchronously on the calling thread and returns nothing, unlike the
     * Firebase client, whose setValue returns a Task and delivers events later on the main thread.
     */
    fun setValue(value: Any?) {
        synchronized(database) {
            database.values.keys.removeAll { it == path || it.startsWith("$path/") || path.isEmpty() }
            if (value != null) database.values[path] = value
        }
        database.listeners.filter { (at, _) -> at.isEmpty() || path.isEmpty() || at == path ||
            at.startsWith("$path/") || path.startsWith("$at/") }.forEach { (at, listener) -> fire(at, listener) }
    }

    fun removeValue() = setValue(null)

    /**
     * The first callback comes before this returns, unlike the Firebase client, which delivers it
     * later.
     */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listeners.add(path to listener)
        fire(path, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        database.listeners.removeAll { it.second === listener }
    }

    private fun fire(at: String, listener: ValueEventListener) {
        val snapshot = synchronized(database) {
            // Leaves below "at" become nested maps keyed by the remaining path segments.
            var value: Any? = database.values[at]
            if (value == null) {
                val tree = LinkedHashMap<String, Any>()
                for ((key, leaf) in database.values) {
                    if (at.isNotEmpty() && !key.startsWith("$at/")) continue
                    val segments = (if (at.isEmpty()) key else key.substring(at.length + 1)).split('/')
                    var node = tree
                    for (segment in segments.dropLast(1)) {
                        @Suppress("UNCHECKED_CAST")
                        node = node.getOrPut(segment) { LinkedHashMap<String, Any>() } as LinkedHashMap<String, Any>
                    }
                    node[segments.last()] = leaf
                }
                if (tree.isNotEmpty()) value = tree
            }
            DataSnapshot(at.substringAfterLast('/').ifEmpty { null }, value)
        }
        listener.onDataChange(snapshot)
    }
}

class DataSnapshot(val key: String?, val value: Any?) {
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { DataSnapshot(it.key as String, it.value) } ?: emptyList()
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError(val message: String)

