// Stand-in: a small working replacement of SlimAdapter (net.idik:slimadapter), which no registry
// this project reaches serves; written from this project's callers, only the members they use.
package net.idik.lib.slimadapter;

import net.idik.lib.slimadapter.viewinjector.IViewInjector;

/**
 * Stand-in for SlimAdapter's injector, written from this project's callers: fills one row for an
 * item of type T. SlimAdapter reads T from the implementing class, so callers write
 * {@code new SlimInjector<Foo>() {...}}.
 */
public interface SlimInjector<T> {
    void onInject(T data, IViewInjector injector);
}
