/*
 * Typed version of BaseCommonViewHolder: the binding's root becomes the item view and getBinding
 * returns it as VB, so no cast is needed.
 */
package com.evsatro.runfast.base;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

/**
 * 持有条目 ViewBinding 的 ViewHolder
 */
public class BaseViewHolder<VB extends ViewBinding> extends RecyclerView.ViewHolder {

    private final VB binding;

    public BaseViewHolder(VB binding) {
        super(binding.getRoot());
        this.binding = binding;
    }

    public VB getBinding() {
        return binding;
    }
}
