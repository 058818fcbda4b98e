/*
 * Dispatches published events to the handlers subscribed for that event's exact class. Each
 * handler runs on the executor given when it subscribed, or on zzc by default. Until zza() is
 * called, publish only appends to the zzb queue. zza() then sets zzb to null and republishes the
 * backlog, and from then on publish dispatches at once. The subscription map and the queue change
 * only under this object's lock, while dispatch walks a ConcurrentHashMap entry set outside it.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class zzh implements Publisher, Subscriber {

   private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> zza = new HashMap<>();
   private Queue<Event<?>> zzb = new ArrayDeque<>();
   private final Executor zzc;

   zzh(Executor zzc) {
      this.zzc = zzc;
   }

   /**
    * Matches the exact event type only, so a subscriber to a supertype receives nothing; the empty
    * set covers types with no subscribers.
    */
   private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> zza(Event<?> event) {
      ConcurrentHashMap<EventHandler<Object>, Executor> handlers = zza.get(event.getType());
      if (handlers == null) {
         return Collections.emptySet();
      }
      return handlers.entrySet();
   }

   // Hands the event to the subscriber's handler.
   static void access$3700(Map.Entry entry, Event event) {
      ((EventHandler) entry.getKey()).handle(event);
   }

   @Override
   public void publish(Event<?> event) {
      Preconditions.checkNotNull(event);
      // Because the check and the append happen under the lock, each event either joins the
      // backlog that zza() drains or goes straight to dispatch.
      synchronized (this) {
         if (zzb != null) {
            zzb.add(event);
            return;
         }
      }
      for (Map.Entry<EventHandler<Object>, Executor> entry : zza(event)) {
         entry.getValue().execute(zzi.zza(entry, event));
      }
   }

   @Override
   public <T> void subscribe(Class<T> c, EventHandler<? super T> handler) {
      subscribe(c, zzc, handler);
   }

   @Override
   public synchronized <T> void subscribe(Class<T> c, Executor executor, EventHandler<? super T> handler) {
      Preconditions.checkNotNull(c);
      Preconditions.checkNotNull(handler);
      Preconditions.checkNotNull(executor);
      if (!zza.containsKey(c)) {
         zza.put(c, new ConcurrentHashMap<>());
      }
      // There is one entry per handler, so subscribing the same handler again only replaces its
      // executor.
      zza.get(c).put((EventHandler<Object>) handler, executor);
   }

   @Override
   public synchronized <T> void unsubscribe(Class<T> c, EventHandler<? super T> handler) {
      Preconditions.checkNotNull(c);
      Preconditions.checkNotNull(handler);
      if (!zza.containsKey(c)) {
         return;
      }
      ConcurrentHashMap<EventHandler<Object>, Executor> handlers = zza.get(c);
      handlers.remove(handler);
      // Dropping empty maps keeps zza(event) on its empty-set path for that type.
      if (handlers.isEmpty()) {
         zza.remove(c);
      }
   }

   // Stops queueing and publishes the events queued so far.
   final void zza() {
      Queue<Event<?>> pending;
      synchronized (this) {
         // A second call finds zzb null and does nothing.
         if (this.zzb != null) {
            pending = this.zzb;
            this.zzb = null;
         } else {
            pending = null;
         }
      }
      if (pending != null) {
         for (Event<?> event : pending) {
            publish(event);
         }
      }
   }
}
