/*
 * Stores any binding and hands its root to RecyclerView as the item view; for the empty-view row,
 * the binding's root is the empty view itself.
 */
package com.evsatro.runfast.base;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

/**
 * BaseCommonAdapter 的 ViewHolder，binding 为按布局生成的 ViewBinding（使用方自行强转）
 */
public class BaseCommonViewHolder extends RecyclerView.ViewHolder {

    private final ViewBinding binding;

    public BaseCommonViewHolder(ViewBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }

    public ViewBinding getBinding() {
        return binding;
    }
}
