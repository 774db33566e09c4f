/*
 * Builds a plain RecyclerView in code and fills a MenuAdapter once, when the view is created, from
 * AppState's config response; later changes to that response do not reach a view already built.
 */
package com.talrivel.music.abb.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.music.abb.AppState;
import com.talrivel.music.abb.adapters.MenuAdapter;
import com.talrivel.music.abb.events.Broadcaster;
import com.talrivel.music.abb.extractor.model.config.MenuConfig;

/**
 * The Lists screen: the config's nav items. A tap sends the item's title and key as a titled
 * message, which opens that list.
 */
public class ListsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        MenuAdapter adapter = new MenuAdapter(requireActivity());
        // With no response yet the list is simply empty.
        if (AppState.getInstance().response != null) {
            for (MenuConfig.NavItem item : AppState.getInstance().response.menu.navItems) {
                adapter.add(item);
            }
        }
        // The index is unused; the message reaches the sink later, on the main thread, because
        // showTitledMessage only posts it.
        adapter.setOnItemClick((item, index) -> Broadcaster.showTitledMessage(item.title, item.key));
        list.setAdapter(adapter);
        return list;
    }
}
