/*
 * Converts model objects to and from trees of maps, lists, strings, numbers and booleans by
 * reflection. encode writes each object's primary-constructor properties, with enums as names,
 * pairs as two-element lists and sealed subtypes tagged with @type. decode reverses this. Each
 * step is steered by the target KClass and, for generic containers, by the KType whose arguments
 * give the element, key and value types.
 */
package com.dralelia.mbse.core

import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.jvmErasure

/**
 * Reflection-based codec between model objects and plain maps, lists and primitives. Handles
 * data classes, enums and sealed hierarchies with no annotations — every constructor parameter
 * needs a property of the same name.
 */
object Codec {

    fun encode(value: Any?): Any? = when (value) {
        null -> null
        is String, is Boolean, is Number -> value
        is Enum<*> -> value.name
        is Pair<*, *> -> listOf(encode(value.first), encode(value.second))
        is Map<*, *> -> value.entries.associate {
            // Map keys always become strings: an enum key becomes its name and any other key goes
            // through toString, so a key of 1 is written as "1".
            val key = if (it.key is Enum<*>) (it.key as Enum<*>).name else it.key.toString()
            key to encode(it.value)
        }
        is Collection<*> -> value.map { encode(it) }
        else -> {
            val obj = linkedMapOf<String, Any?>()
            val kclass = value::class
            // A class with a sealed supertype gets a "@type" discriminator so the
            // decoder can restore the exact subtype.
            if (kclass.supertypes.any { (it.classifier as? KClass<*>)?.isSealed == true }) {
                obj["@type"] = kclass.simpleName
            }
            // Only properties that back a primary-constructor parameter are written, which is
            // exactly the set decode needs to call that constructor again.
            val params = kclass.primaryConstructor?.parameters?.map { it.name } ?: emptyList()
            kclass.memberProperties.forEach { prop ->
                if (prop.name in params) {
                    obj[prop.name] = encode(prop.getter.call(value))
                }
            }
            obj
        }
    }

    inline fun <reified T : Any> decode(value: Any?): T = decode(value, T::class) as T

    /**
     * type supplies generic arguments. When it is null, list elements and map values decode as Any
     * and pass through unchanged, and map keys decode as String.
     */
    fun decode(value: Any?, k: KClass<*>, type: KType? = null): Any? {
        if (value == null) return null
        return when {
            k == String::class -> value.toString()
            k == Int::class -> if (value is String) value.toInt() else (value as Number).toInt()
            k == Long::class -> if (value is String) value.toLong() else (value as Number).toLong()
            k == Double::class -> if (value is String) value.toDouble() else (value as Number).toDouble()
            k == Boolean::class -> if (value is String) value.toBooleanStrict() else value as Boolean
            // Picks the constant whose name equals the string. An unmatched name makes first throw
            // NoSuchElementException.
            k.isSubclassOf(Enum::class) ->
                k.java.enumConstants.first { (it as Enum<*>).name == value.toString() }
            k == List::class || k == Collection::class -> {
                val e = type?.arguments?.firstOrNull()?.type
                (value as List<*>).map { decode(it, e?.jvmErasure ?: Any::class, e) }
            }
            k == Set::class -> {
                val e = type?.arguments?.firstOrNull()?.type
                (value as List<*>).map { decode(it, e?.jvmErasure ?: Any::class, e) }.toSet()
            }
            k == Map::class -> {
                val kt = type?.arguments?.getOrNull(0)?.type
                val vt = type?.arguments?.getOrNull(1)?.type
                (value as Map<*, *>).entries.associate {
                    decode(it.key, kt?.jvmErasure ?: String::class, kt) to
                        decode(it.value, vt?.jvmErasure ?: Any::class, vt)
                }
            }
            k == Pair::class -> {
                val list = value as List<*>
                val f = type?.arguments?.getOrNull(0)?.type
                val s = type?.arguments?.getOrNull(1)?.type
                decode(list[0], f?.jvmErasure ?: Any::class, f) to
                    decode(list[1], s?.jvmErasure ?: Any::class, s)
            }
            k == Any::class -> value
            // The subclass is chosen by simple name from @type, so {"@type": "Circle"} selects the
            // sealed subclass named Circle, which is then decoded like any other class.
            k.isSealed -> {
                val name = (value as Map<*, *>)["@type"]?.toString()
                    ?: throw IllegalArgumentException("${k.simpleName}: missing @type")
                val sub = k.sealedSubclasses.firstOrNull { it.simpleName == name }
                    ?: throw IllegalArgumentException("${k.simpleName}: unknown @type $name")
                decode(value, sub)
            }
            else -> {
                val obj = value as Map<*, *>
                val ctor = k.primaryConstructor
                    ?: throw IllegalArgumentException("${k.simpleName}: no primary constructor")
                val args = ctor.parameters
                    .filter { obj.containsKey(it.name) || !it.isOptional }
                    .associateWith { p -> decode(obj[p.name], p.type.jvmErasure, p.type) }
                ctor.callBy(args)
            }
        }
    }
}
