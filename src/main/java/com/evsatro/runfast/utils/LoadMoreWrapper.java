/*
 * Wraps another adapter and appends one footer row that shows loading progress or an end message.
 * Positions below the wrapped adapter's count go straight to that adapter, and the position equal
 * to the count is the footer. The wrapper never observes the wrapped adapter, so callers refresh
 * through setLoadState, which stores the state and reloads the whole list.
 */
package com.evsatro.runfast.utils;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 给列表适配器加上“加载更多”底栏；数据变化和加载状态都经由本适配器通知
 */
public class LoadMoreWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are the footer states that onBindViewHolder reads; any value other than the first
     * three hides the footer.
     */
    public final int LOADING = 1;
    public final int LOADING_COMPLETE = 2;
    public final int LOADING_END = 3;
    public final int GONE = 4;

    /**
     * Integer.MAX_VALUE is used as the footer view type to keep it apart from the wrapped
     * adapter's own types.
     */
    private static final int TYPE_FOOTER = Integer.MAX_VALUE;

    @SuppressWarnings("rawtypes")
    private final RecyclerView.Adapter adapter;
    private int loadState = LOADING_COMPLETE;

    @SuppressWarnings("rawtypes")
    public LoadMoreWrapper(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    /** 设置底栏状态并刷新列表（新加入的条目也由此显示） */
    public void setLoadState(int loadState) {
        this.loadState = loadState;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return position == adapter.getItemCount() ? TYPE_FOOTER : adapter.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // Always one more than the wrapped list: with 5 items, positions 0–4 come from the adapter
        // and position 5 is the footer, and the footer is still there when the list is empty.
        return adapter.getItemCount() + 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType != TYPE_FOOTER) {
            return adapter.onCreateViewHolder(parent, viewType);
        }
        LinearLayout footer = new LinearLayout(parent.getContext());
        footer.setGravity(Gravity.CENTER);
        // 12dp converted to pixels, used for the vertical padding and the gap before the text, and
        // doubled for the 24dp progress bar size.
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        footer.setPadding(0, padding, 0, padding);
        footer.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ProgressBar progressBar = new ProgressBar(parent.getContext());
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(padding * 2, padding * 2));
        footer.addView(progressBar);
        TextView text = new TextView(parent.getContext());
        text.setPadding(padding, 0, 0, 0);
        footer.addView(text);
        return new FooterViewHolder(footer, progressBar, text);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Footer holders are recognised by class, so the wrapped adapter receives only its own
        // holders and positions.
        if (!(holder instanceof FooterViewHolder)) {
            adapter.onBindViewHolder(holder, position);
            return;
        }
        FooterViewHolder footer = (FooterViewHolder) holder;
        footer.itemView.setVisibility(View.VISIBLE);
        if (loadState == LOADING) {
            footer.progressBar.setVisibility(View.VISIBLE);
            footer.text.setText("正在加载...");
        } else if (loadState == LOADING_COMPLETE) {
            footer.progressBar.setVisibility(View.GONE);
            footer.text.setText("上拉加载更多");
        } else if (loadState == LOADING_END) {
            footer.progressBar.setVisibility(View.GONE);
            footer.text.setText("没有更多了");
        } else {
            // GONE hides the view, but the footer still occupies the last position.
            footer.itemView.setVisibility(View.GONE);
        }
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar progressBar;
        final TextView text;

        FooterViewHolder(View itemView, ProgressBar progressBar, TextView text) {
            super(itemView);
            this.progressBar = progressBar;
            this.text = text;
        }
    }
}
