/*
 * Lets one RecyclerView adapter serve any single item layout. The binding class is found by
 * reflection from the layout's resource name, each row gets a holder that wraps that binding, and
 * a subclass fills rows in convert. When data is empty and an empty view is set, the adapter
 * reports one row of a separate view type that shows that view.
 */
package com.evsatro.runfast.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 通用单布局适配器：条目的 ViewBinding 由布局 id 得出（item_login_device -> ItemLoginDeviceBinding），
 * 数据为空时显示 emptyView。子类在 convert 中填充条目。
 */
public class BaseCommonAdapter<T> extends RecyclerView.Adapter<BaseCommonViewHolder> {

    private static final int TYPE_EMPTY = -1;

    private final int layoutResId;
    /**
     * Stored as passed, not copied; after changing the list, the caller has to notify the adapter.
     */
    private final List<T> data;
    private View emptyView;

    public BaseCommonAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.data = data;
    }

    public View getEmptyView() {
        return emptyView;
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        notifyDataSetChanged();
    }

    public void convert(BaseCommonViewHolder holder, T item) {
    }

    @Override
    public int getItemCount() {
        // Example: no data with an empty view gives 1 row, no data without one gives 0, and 5
        // items give 5.
        if (data.isEmpty()) {
            return emptyView == null ? 0 : 1;
        }
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        return data.isEmpty() ? TYPE_EMPTY : 0;
    }

    @NonNull
    @Override
    public BaseCommonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_EMPTY) {
            // A view can have only one parent, so the empty view is detached from any earlier
            // container before RecyclerView adds it.
            if (emptyView.getParent() instanceof ViewGroup) {
                ((ViewGroup) emptyView.getParent()).removeView(emptyView);
            }
            View view = emptyView;
            // ViewBinding declares a single method, so this lambda acts as a binding whose root is
            // the empty view.
            return new BaseCommonViewHolder(() -> view);
        }
        return new BaseCommonViewHolder(inflateBinding(parent, layoutResId));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseCommonViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_EMPTY) {
            return;
        }
        convert(holder, data.get(position));
    }

    /** 按布局名找到生成的 databinding 类并调用其 inflate(LayoutInflater, ViewGroup, boolean) */
    static ViewBinding inflateBinding(ViewGroup parent, int layoutResId) {
        // Example: layout item_login_device splits into Item, Login and Device, giving
        // com.evsatro.runfast.databinding.ItemLoginDeviceBinding; empty parts from repeated
        // underscores are skipped.
        String name = parent.getResources().getResourceEntryName(layoutResId);
        StringBuilder className = new StringBuilder("com.evsatro.runfast.databinding.");
        for (String part : name.split("_")) {
            if (!part.isEmpty()) {
                className.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        className.append("Binding");
        try {
            Method inflate = Class.forName(className.toString())
                    .getMethod("inflate", LayoutInflater.class, ViewGroup.class, boolean.class);
            return (ViewBinding) inflate.invoke(null, LayoutInflater.from(parent.getContext()), parent, false);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            // Reached when no class matches the derived name or the class has no static
            // three-argument inflate.
            throw new IllegalStateException("No view binding " + className + " for layout " + name, e);
        }
    }
}
