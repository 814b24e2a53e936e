// Stand-in: a small working replacement of SlimAdapter (net.idik:slimadapter), which no registry
// this project reaches serves; written from this project's callers, only the members they use.
package net.idik.lib.slimadapter.viewinjector;

import android.view.View;

/**
 * Stand-in for SlimAdapter's view injector, written from this project's callers: reaches the
 * views of one row by id. text and clicked return the injector so calls can be chained.
 */
public interface IViewInjector {
    <T extends View> T findViewById(int id);

    /** Sets the text of the TextView with this id. */
    IViewInjector text(int id, CharSequence text);

    IViewInjector clicked(int id, View.OnClickListener listener);
}
