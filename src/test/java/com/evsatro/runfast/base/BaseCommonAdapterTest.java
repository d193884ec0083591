/*
 * Checks BaseCommonAdapter's two view paths through an anonymous subclass over the pop_common_tips
 * layout. The first is a data row whose holder exposes that layout's generated binding. The second
 * is the empty view used when there are no items. The test clears the same list it handed to the
 * adapter, then sets an empty view and expects one item whose holder wraps that view.
 */
package com.evsatro.runfast.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evsatro.runfast.R;
import com.evsatro.runfast.databinding.PopCommonTipsBinding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseCommonAdapterTest {

    /** Each row gets the binding generated for the adapter's layout; an empty list shows the empty view. */
    @Test
    public void bindsTheLayoutsBindingOrTheEmptyView() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> data = new ArrayList<>(Arrays.asList("新订单", "已送达"));
        // convert casts the holder's binding to PopCommonTipsBinding, which holds only because the
        // adapter was built with R.layout.pop_common_tips.
        BaseCommonAdapter<String> adapter = new BaseCommonAdapter<String>(R.layout.pop_common_tips, data) {
            @Override
            public void convert(BaseCommonViewHolder holder, String item) {
                ((PopCommonTipsBinding) holder.getBinding()).tvTitle.setText(item);
            }
        };
        FrameLayout parent = new FrameLayout(context);
        // As a RecyclerView would, the holder is created for position 1's view type and then bound
        // at that position. The FrameLayout acts as the parent during inflation.
        BaseCommonViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(1));
        adapter.onBindViewHolder(holder, 1);
        assertEquals("已送达", ((PopCommonTipsBinding) holder.getBinding()).tvTitle.getText().toString());

        // Clearing the list the adapter was given, then setting an empty view, leaves a count of
        // one: the empty view itself.
        data.clear();
        TextView empty = new TextView(context);
        adapter.setEmptyView(empty);
        assertEquals(1, adapter.getItemCount());
        // With no data, position 0's view type yields a holder whose itemView is the very TextView
        // passed to setEmptyView.
        assertSame(empty, adapter.onCreateViewHolder(parent, adapter.getItemViewType(0)).itemView);
    }
}
