/*
 * Runs application events on a component whose handlers are lambdas that record their names in
 * ran. It checks the this scope, how return values become booleans, which events are skipped for
 * scheduler requests, and how handler failures are wrapped or passed through. Each test writes
 * Application.cfc afresh and attaches the handlers before building the invoker.
 */
package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.filter.FusionContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppEventInvokerTest {
   @TempDir
   Path dir;

   /**
    * Names of the handlers that ran, in call order.
    */
   private final List<String> ran = new ArrayList<>();

   /**
    * The handler records its name, then throws the result if it is a Throwable and returns it
    * otherwise.
    */
   private UDFMethod event(String name, Object result) {
      return new UDFMethod(name, args -> {
         ran.add(name);
         if (result instanceof Throwable) {
            throw (Throwable) result;
         }
         return result;
      });
   }

   private AppEventInvoker app(UDFMethod... methods) throws Throwable {
      Path cfc = dir.resolve("Application.cfc");
      Files.writeString(cfc, "component {\n this.name = \"shop\";\n this.sessionmanagement = true;\n}\n");
      // The methods are attached to the component at this path before the invoker reads it.
      TemplateProxy.define(cfc.toString(), methods);
      return new AppEventInvoker(cfc.toString());
   }

   @AfterEach
   void reset() {
      FusionContext.setCurrent(null);
   }

   @Test
   void eventsRunOnTheApplicationComponent() throws Throwable {
      FusionContext fc = new FusionContext();
      AppEventInvoker app = app(event("onApplicationStart", null), event("onRequestStart", false), event("onRequest", "ignored"),
         event("onRequestEnd", null), event("onSessionStart", null), event("OnCfcRequest", 42), event("onError", "x"));
      // Lookups ignore case, so "NAME" finds this.name. loginstorage is not set in the component
      // but is expected to be "cookie".
      assertEquals("shop", app.getThisScope().get("NAME"));
      assertEquals(Boolean.TRUE, app.getThisScope().get("sessionmanagement"));
      assertEquals("cookie", app.getThisScope().get("loginstorage"));

      // A null result from the handler counts as true.
      assertTrue(app.onApplicationStart(new Object[0], fc));
      app.onSessionStart(new Object[0], fc);
      assertFalse(app.onRequestStart(new Object[] {"/index.cfm"}, fc));
      app.onRequest(new Object[] {"/index.cfm"}, fc);
      app.onRequestEnd(new Object[] {"/index.cfm"}, fc);
      assertEquals(42, app.OnCfcRequest(new Object[0], fc));
      // There is no onMissingTemplate handler, and the answer is false.
      assertFalse(app.onMissingTemplate(new Object[] {"/gone.cfm"}, fc), "no onMissingTemplate");
      // There is no onApplicationEnd handler, so nothing runs and nothing is recorded.
      app.onApplicationEnd(new Object[0]);
      assertEquals(List.of("onApplicationStart", "onSessionStart", "onRequestStart", "onRequest", "onRequestEnd", "OnCfcRequest"), ran);

      ran.clear();
      fc.setSchedulerEvent(true);
      // A scheduler event skips onRequestStart and answers true.
      assertTrue(app.onRequestStart(new Object[] {"/task.cfm"}, fc));
      RuntimeException failure = new IllegalStateException("task failed");
      // onError runs, but the original failure is still thrown to the caller.
      assertSame(failure, assertThrows(IllegalStateException.class, () -> app.onError(new Object[] {failure, "task"}, fc)));
      assertEquals(List.of("onError"), ran, "a scheduled event runs only onApplicationStart and onError");
   }

   @Test
   void handlerFailuresAndOddResults() throws Throwable {
      FusionContext fc = new FusionContext();
      IllegalArgumentException boom = new IllegalArgumentException("boom");
      AbortException abort = new AbortException();
      AppEventInvoker app = app(event("onRequestStart", "abc"), event("onSessionStart", boom), event("onAbort", abort),
         event("onApplicationEnd", boom));
      assertTrue(app.onRequestStart(new Object[0], fc), "a non-boolean result counts as true");
      // An exception thrown by a handler is wrapped with the event name, the original cause, and a
      // message that names the event.
      EventHandlerException e = assertThrows(EventHandlerException.class, () -> app.onSessionStart(new Object[0], fc));
      assertEquals("onSessionStart", e.eventName);
      assertSame(boom, e.getCause());
      assertTrue(e.getMessage().contains("onSessionStart"), e.getMessage());
      // AbortException passes through without being wrapped.
      assertSame(abort, assertThrows(AbortException.class, () -> app.onAbort(new Object[0], fc)));
      assertSame(boom, assertThrows(EventHandlerException.class, () -> app.onApplicationEnd(new Object[0])).getCause());
   }
}
