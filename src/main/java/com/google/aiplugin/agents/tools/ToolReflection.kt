/*
 * Reflection helpers for tools. One finds the class of a tool's argument type, and the other maps
 * Kotlin types onto the parameter types that a prompt function declaration uses.
 */
package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.Tool
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.allSupertypes
import kotlin.reflect.full.isSubclassOf

/** The class of this tool's `Args` type argument. */
val Tool<*>.argKlass: KClass<*>
  get() = this::class.allSupertypes.first { it.classifier == Tool::class }.arguments[0].type!!.classifier as KClass<*>

/** The parameter types a prompt function declaration knows. */
enum class PromptFunctionParamType { STRING, INTEGER, NUMBER, BOOLEAN, ARRAY, OBJECT }

/**
 * Types it doesn't list fall to OBJECT, including a type parameter whose classifier isn't a
 * KClass. For example, List<String> gives ARRAY, an enum gives STRING and Byte gives OBJECT, while
 * String? gives STRING because it has the same classifier as String.
 */
fun KType.toPromptFunctionParamType(): PromptFunctionParamType {
  val klass = classifier as? KClass<*> ?: return PromptFunctionParamType.OBJECT
  return when {
    // Enums become STRING, since the model passes their constant names as text.
    klass == String::class || klass.java.isEnum -> PromptFunctionParamType.STRING
    klass == Int::class || klass == Long::class || klass == Short::class -> PromptFunctionParamType.INTEGER
    klass == Double::class || klass == Float::class -> PromptFunctionParamType.NUMBER
    klass == Boolean::class -> PromptFunctionParamType.BOOLEAN
    klass.isSubclassOf(Collection::class) || klass.java.isArray -> PromptFunctionParamType.ARRAY
    else -> PromptFunctionParamType.OBJECT
  }
}
