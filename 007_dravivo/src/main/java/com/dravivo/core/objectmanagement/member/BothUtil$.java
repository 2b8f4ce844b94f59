/*
 * Singleton helper that collects the instances of one object that are visible to a session. It
 * asks the session's object cache first and searches the context's action stack only when the
 * cache has nothing. Callers reach it through MODULE$, which the static initializer sets once.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.ExtendedContext;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import scala.Function1;
import scala.Predef$;
import scala.collection.JavaConversions$;
import scala.collection.Seq;
import scala.collection.TraversableLike;
import scala.collection.immutable.List$;
import scala.collection.mutable.Buffer;
import scala.collection.mutable.Buffer$;

public final class BothUtil$ {
  public static BothUtil$ MODULE$;

  static {
    new BothUtil$();
  }

  private BothUtil$() {
    MODULE$ = this;
  }

  public Seq<IDravivoObject> getBothObjectInstances(IContext ctx, IDravivoIdentifier id) {
    // A cache hit ends the search with a one-element list, so the action stack is not consulted in
    // that case.
    IDravivoObject activeObject = ctx.getSession().getComponent().mxObjectCache().fetch(ctx.getSession().getId(), id);
    if (activeObject != null) {
      return (Seq<IDravivoObject>)List$.MODULE$.apply((Seq)Predef$.MODULE$.wrapRefArray((Object[])new IDravivoObject[] {activeObject}));
    }
    // The cast requires any context that reaches this point to be an ExtendedContext; any other
    // context throws ClassCastException.
    return fetchFromMicroflowScopes((ExtendedContext)ctx, id);
  }
  
  private Buffer<IDravivoObject> fetchFromMicroflowScopes(final ExtendedContext ctx, final IDravivoIdentifier id) {
    // Walks the action stack as a Scala buffer: it filters the entries, maps them twice (the
    // second step uses id), then flattens the per-entry results into one buffer, which is empty
    // when no entry yields a match.
    return (Buffer<IDravivoObject>)((Buffer)((Buffer)((TraversableLike)JavaConversions$.MODULE$.asScalaBuffer(ctx.getActionStack()).filter((Function1)new BothUtil$$anonfun$4()))
                .map((Function1)new BothUtil$$anonfun$5(), Buffer$.MODULE$.canBuildFrom()))
                .map((Function1)new BothUtil$$anonfun$6(id), Buffer$.MODULE$.canBuildFrom()))
                .flatten((Function1)Predef$.MODULE$.conforms());
  }
}
