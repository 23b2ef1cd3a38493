// Stand-in for the host editor's application: its services and its message bus.
package com.intellij.util

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

class Topic<L> {
  internal val subscribers = CopyOnWriteArrayList<L>()
}

class MessageBus {
  fun connect(scope: CoroutineScope) = Connection(scope)

  fun <L> publish(topic: Topic<L>, event: (L) -> Unit) = topic.subscribers.forEach(event)

  class Connection(private val scope: CoroutineScope) {
    fun <L> subscribe(topic: Topic<L>, handler: L) {
      topic.subscribers += handler
      scope.coroutineContext.job.invokeOnCompletion { topic.subscribers -= handler }
    }
  }
}

class Application {
  val messageBus = MessageBus()
  private val services = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> registerService(serviceClass: Class<T>, instance: T) {
    services[serviceClass] = instance
  }

  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services.computeIfAbsent(serviceClass) { serviceClass.getDeclaredConstructor().newInstance() })
}

val application = Application()
