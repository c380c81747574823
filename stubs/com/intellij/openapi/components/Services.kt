// Stand-in for the IDE's service container: services and extensions declared in META-INF/plugin.xml,
// created reflectively on first use, and @Service classes.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import org.w3c.dom.Element
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Service(vararg val value: Level = [Level.APP]) {
  enum class Level { APP, PROJECT }
}

/** The contents of every META-INF/plugin.xml on the class path. */
object PluginDescriptor {
  val elements: List<Element> by lazy {
    val loader = PluginDescriptor::class.java.classLoader
    loader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
      val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
      val nodes = root.getElementsByTagName("*")
      (0 until nodes.length).map { nodes.item(it) as Element }
    }
  }

  /** The `implementation` classes of the extensions with [tag], e.g. `toolsProvider`. */
  fun extensions(tag: String): List<String> = elements.filter { it.tagName == tag }.map { it.getAttribute("implementation") }

  fun implementationOf(tag: String, serviceClass: Class<*>): String? = elements.firstOrNull {
    it.tagName == tag && (it.getAttribute("serviceInterface") == serviceClass.name || it.getAttribute("serviceImplementation") == serviceClass.name)
  }?.getAttribute("serviceImplementation")

  /** Creates [className] through its constructor taking [arg], or its no-argument one; private constructors too. */
  fun instantiate(className: String, arg: Any?): Any {
    val constructors = Class.forName(className).declaredConstructors
    val constructor = constructors.firstOrNull { arg != null && it.parameterCount == 1 && it.parameterTypes[0].isInstance(arg) }
                      ?: constructors.first { it.parameterCount == 0 }
    constructor.isAccessible = true
    return if (constructor.parameterCount == 1) constructor.newInstance(arg) else constructor.newInstance()
  }
}

/** The services of the application ([owner] null) or of a project. */
class ServiceContainer(private val owner: Project?) {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> get(serviceClass: Class<T>): T {
    @Suppress("UNCHECKED_CAST")
    // A service may ask for others while it is created, so creation holds a reentrant lock rather than a map entry.
    return (services[serviceClass] ?: synchronized(this) {
      services[serviceClass] ?: run {
        val tag = if (owner == null) "applicationService" else "projectService"
        // Any class is created here, whether or not it is declared. The IDE's container gives null
        // for a class that is neither registered in plugin.xml nor annotated with @Service.
        val instance = PluginDescriptor.instantiate(PluginDescriptor.implementationOf(tag, serviceClass) ?: serviceClass.name, owner)
        if (instance is Disposable) Disposer.register(owner ?: ApplicationServices, instance)
        services[serviceClass] = instance
        instance
      }
    }) as T
  }

  fun dispose() {
    services.values.filterIsInstance<Disposable>().forEach { Disposer.dispose(it) }
    services.clear()
  }
}

/** The application's own services. */
object ApplicationServices : Disposable {
  val container = ServiceContainer(null)

  override fun dispose() = container.dispose()
}

inline fun <reified T : Any> service(): T = ApplicationServices.container.get(T::class.java)

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)
