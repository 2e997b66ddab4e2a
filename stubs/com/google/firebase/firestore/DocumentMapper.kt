// Stand-in for Cloud Firestore's object mapping (see Firestore.kt in this folder): an object's
// instance fields become document fields (named by @PropertyName on the getter, else by the field),
// integers are stored as Long, and toObject fills a new instance's fields back from the map.
package com.google.firebase.firestore

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

internal object DocumentMapper {

    /**
     * Reads every non-static, non-transient declared field, private ones included. Firestore's own
     * mapper works from public getters and public fields instead.
     */
    private fun fields(type: Class<*>): List<Pair<String, Field>> =
        generateSequence(type) { it.superclass }.takeWhile { it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
            .map { field ->
                field.isAccessible = true
                val getter = type.methods.firstOrNull {
                    it.parameterCount == 0 && it.isAnnotationPresent(PropertyName::class.java) &&
                        it.name.removePrefix("get").removePrefix("is").equals(field.name.removePrefix("is"), ignoreCase = true)
                }
                (getter?.getAnnotation(PropertyName::class.java)?.value ?: field.name) to field
            }.toList()

    fun toValue(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is Double, is Long -> value
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        is Enum<*> -> value.name
        is Map<*, *> -> value.entries.associate { it.key.toString() to toValue(it.value) }
        is Iterable<*> -> value.map { toValue(it) }
        is com.google.firebase.Timestamp -> value
        else -> fields(value.javaClass).associate { (name, field) -> name to toValue(field.get(value)) }
    }

    fun fromValue(value: Any?, type: Type): Any? {
        if (value == null) return null
        val raw = rawClass(type)
        return when {
            raw == Any::class.java -> value
            raw == String::class.java -> value.toString()
            raw == Int::class.javaPrimitiveType || raw == Int::class.javaObjectType -> (value as Number).toInt()
            raw == Long::class.javaPrimitiveType || raw == Long::class.javaObjectType -> (value as Number).toLong()
            raw == Double::class.javaPrimitiveType || raw == Double::class.javaObjectType -> (value as Number).toDouble()
            raw == Boolean::class.javaPrimitiveType || raw == Boolean::class.javaObjectType -> value as Boolean
            raw.isEnum -> raw.enumConstants.first { (it as Enum<*>).name == value }
            List::class.java.isAssignableFrom(raw) || Collection::class.java.isAssignableFrom(raw) ->
                ArrayList((value as Iterable<*>).map { fromValue(it, typeArgument(type, 0)) })
            Map::class.java.isAssignableFrom(raw) ->
                (value as Map<*, *>).entries.associate { it.key.toString() to fromValue(it.value, typeArgument(type, 1)) }
            raw.isInstance(value) && value !is Map<*, *> -> value
            else -> {
                // Needs a no-argument constructor, even a private one. Map keys without a matching
                // field are skipped silently here.
                val instance = raw.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
                val map = value as Map<*, *>
                for ((name, field) in fields(raw)) {
                    if (map.containsKey(name)) field.set(instance, fromValue(map[name], field.genericType))
                }
                instance
            }
        }
    }

    private fun rawClass(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> type.rawType as Class<*>
        is WildcardType -> rawClass(type.upperBounds[0])
        else -> Any::class.java
    }

    private fun typeArgument(type: Type, index: Int): Type =
        (type as? ParameterizedType)?.actualTypeArguments?.let { it[minOf(index, it.size - 1)] } ?: Any::class.java
}
