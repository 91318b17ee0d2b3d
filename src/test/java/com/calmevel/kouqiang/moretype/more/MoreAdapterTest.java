package com.calmevel.kouqiang.moretype.more;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.network.response.model.Division;
import com.calmevel.kouqiang.network.response.model.Footer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MoreAdapterTest extends AppTest {

    /** A row that shows its name and the item. */
    private static class Label implements MoreViewType<Object, RecyclerView.ViewHolder> {
        final String name;
        final int type;

        Label(String name, int type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public int getViewType() {
            return type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, Object model) {
            ((TextView) holder.itemView).setText(name + " " + model);
        }
    }

    private interface Tag {
    }

    private static RecyclerView show(MoreAdapter adapter) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(adapter);
        activity.setContentView(rv);
        Host.idle();
        return rv;
    }

    @Test
    public void rowsTakeTheViewTypeOfTheirClassOrPolyLink() {
        MoreAdapter adapter = new MoreAdapter();
        adapter.register(String.class, new Label("text", 1));
        adapter.register(Integer.class, new Label("number", 2));
        adapter.register(Tag.class, new Label("tag", 3));
        adapter.setPolyLink(item -> item instanceof String && ((String) item).startsWith("#") ? Tag.class : item.getClass());
        adapter.setData(Arrays.asList("a", 7, "#b"));
        RecyclerView rv = show(adapter);
        assertEquals(Arrays.asList("text a", "number 7", "tag #b"), Host.texts(rv));

        adapter.register(Integer.class, new Label("count", 4));
        adapter.notifyDataSetChanged();
        Host.idle();
        assertEquals(Arrays.asList("text a", "count 7", "tag #b"), Host.texts(rv));
    }

    @Test
    public void globalRowsComeInWithUseGlobalViewTypeAndTheAssertNamesWhatIsMissing() {
        MoreAdapter adapter = new MoreAdapter();
        adapter.register(String.class, new Label("text", 1));
        List<Object> data = Arrays.asList("a", new Division(2, R.color.focus), new Footer());
        try {
            MoreTypeAsserts.assertAllRegistered(adapter, data);
            fail("Division has no view type yet");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(Division.class.getName()));
        }

        adapter.useGlobalViewType();
        MoreTypeAsserts.assertAllRegistered(adapter, data);
        adapter.setData(data);
        RecyclerView rv = show(adapter);
        assertEquals(3, rv.getChildCount());
        assertEquals(R.layout.item_view_footer, rv.getChildViewHolder(rv.getChildAt(2)).getItemViewType());
    }

    @Test
    public void loadMoreFiresOnceAtTheEndAndRemoveFooterDropsEveryFooter() {
        final List<String> calls = new ArrayList<>();
        final boolean[] hasMore = {false};
        OnLoadMoreListener listener = new OnLoadMoreListener() {
            @Override
            public boolean isHasMore() {
                return hasMore[0];
            }

            @Override
            public void showFooter(View v) {
                calls.add("footer");
            }

            @Override
            public void onLoadMore(View v) {
                calls.add("load");
            }
        };
        List<Object> data = new ArrayList<>();
        for (int i = 0; i < 40; i++) data.add("row " + i);
        MoreAdapter adapter = new MoreAdapter();
        adapter.register(String.class, new Label("text", 1));
        adapter.setData(data);
        RecyclerView rv = show(adapter);
        rv.addOnScrollListener(listener);

        rv.scrollToPosition(39);
        Host.idle();
        assertEquals("nothing more to load", Collections.emptyList(), calls);

        hasMore[0] = true;
        rv.scrollToPosition(0);
        Host.idle();
        assertEquals("not at the end yet", Collections.emptyList(), calls);
        rv.scrollToPosition(39);
        Host.idle();
        rv.scrollToPosition(0);
        Host.idle();
        rv.scrollToPosition(39);
        Host.idle();
        assertEquals(Arrays.asList("footer", "load"), calls);

        List<Object> page = new ArrayList<>(Arrays.asList(new Footer(), "a", new Footer(), new Footer()));
        listener.removeFooter(page);
        assertEquals(Collections.singletonList("a"), page);
    }
}
