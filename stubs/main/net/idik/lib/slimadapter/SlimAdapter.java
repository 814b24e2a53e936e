// Stand-in: a small working replacement of SlimAdapter (net.idik:slimadapter), which no registry
// this project reaches serves; written from this project's callers, only the members they use.
package net.idik.lib.slimadapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.idik.lib.slimadapter.viewinjector.IViewInjector;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for net.idik SlimAdapter, written from this project's callers: a RecyclerView adapter
 * over a caller-owned list that picks each row's layout by the item's class. register pairs a
 * layout with a SlimInjector<T>; an item uses the first registration whose T it is an instance of.
 */
public class SlimAdapter extends RecyclerView.Adapter<SlimAdapter.SlimViewHolder> {
    private final List<Integer> layouts = new ArrayList<>();
    private final List<Class<?>> itemTypes = new ArrayList<>();
    private final List<SlimInjector<Object>> injectors = new ArrayList<>();
    private List<?> data;

    public static SlimAdapter create() {
        return new SlimAdapter();
    }

    @SuppressWarnings("unchecked")
    public <T> SlimAdapter register(int layoutRes, SlimInjector<T> injector) {
        layouts.add(layoutRes);
        itemTypes.add(itemTypeOf(injector));
        injectors.add((SlimInjector<Object>) injector);
        return this;
    }

    public SlimAdapter attachTo(RecyclerView... recyclerViews) {
        for (RecyclerView recyclerView : recyclerViews) {
            recyclerView.setAdapter(this);
        }
        return this;
    }

    /**
     * Shows data. The list is kept, not copied: after changing it the caller calls
     * notifyDataSetChanged.
     */
    public SlimAdapter updateData(List<?> data) {
        this.data = data;
        notifyDataSetChanged();
        return this;
    }

    /** T of the SlimInjector<T> the injector's class implements; Object when it cannot be read. */
    private static Class<?> itemTypeOf(SlimInjector<?> injector) {
        for (Type type : injector.getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType
                    && ((ParameterizedType) type).getRawType() == SlimInjector.class) {
                Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (argument instanceof Class) {
                    return (Class<?>) argument;
                }
                if (argument instanceof ParameterizedType) {
                    return (Class<?>) ((ParameterizedType) argument).getRawType();
                }
            }
        }
        return Object.class;
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    /** The index of the registration used for the item. */
    @Override
    public int getItemViewType(int position) {
        Object item = data.get(position);
        for (int i = 0; i < itemTypes.size(); i++) {
            // Takes the first registration whose type the item is an instance of, subclasses
            // included; the library's SlimAdapter looks up the item's exact class.
            if (itemTypes.get(i).isInstance(item)) {
                return i;
            }
        }
        throw new IllegalStateException("No layout registered for " + item.getClass().getName());
    }

    @Override
    public SlimViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layouts.get(viewType), parent, false);
        return new SlimViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SlimViewHolder holder, int position) {
        injectors.get(getItemViewType(position)).onInject(data.get(position), holder.injector);
    }

    /** A row and the injector over its views. */
    public static class SlimViewHolder extends RecyclerView.ViewHolder {
        final ViewInjector injector;

        SlimViewHolder(View itemView) {
            super(itemView);
            injector = new ViewInjector(itemView);
        }
    }

    /** Finds a row's views once and keeps them by id. */
    private static class ViewInjector implements IViewInjector {
        private final View root;
        private final SparseArray<View> views = new SparseArray<>();

        ViewInjector(View root) {
            this.root = root;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends View> T findViewById(int id) {
            View view = views.get(id);
            if (view == null) {
                view = root.findViewById(id);
                views.put(id, view);
            }
            return (T) view;
        }

        @Override
        public IViewInjector text(int id, CharSequence text) {
            TextView view = findViewById(id);
            view.setText(text);
            return this;
        }

        @Override
        public IViewInjector clicked(int id, View.OnClickListener listener) {
            findViewById(id).setOnClickListener(listener);
            return this;
        }
    }
}
