/*
 * Runs the side drawer. It lists the page names from drawer_items, and on a tap it closes the
 * drawer and passes the tapped position to the host activity through NavigationDrawerCallbacks.
 * The host must call setup after the fragment's view exists: setup hooks the toolbar toggle to the
 * DrawerLayout and records the drawer view that isDrawerOpen and closeDrawer act on. Each open or
 * close invalidates the host's options menu so the menu can be rebuilt for the new state.
 * setUserData fills the header's avatar, name and e-mail views.
 */
package com.callevex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The navigation drawer: the user's avatar, name and e-mail over the list of the site's pages.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Set in onAttach. The host context must implement NavigationDrawerCallbacks, or the cast
	 * there throws ClassCastException.
	 */
	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mCallbacks = (NavigationDrawerCallbacks) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		ListView drawerList = (ListView) view.findViewById(R.id.drawerList);
		drawerList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.drawer_items)));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Closing first means the drawer is shut whatever the host then does with the
				// position, which is the index into drawer_items.
				closeDrawer();
				mCallbacks.onNavigationDrawerItemSelected(position);
			}
		});
		return view;
	}

	public void setup(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar,
				R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Lets the host rebuild its menu for the open drawer; the tests expect the menu to
				// be empty then.
				getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				getActivity().invalidateOptionsMenu();
			}
		};
		mDrawerLayout.addDrawerListener(toggle);
		toggle.syncState();
	}

	public void setUserData(String user, String email, Bitmap avatar) {
		View view = getView();
		((ImageView) view.findViewById(R.id.imgAvatar)).setImageBitmap(avatar);
		((TextView) view.findViewById(R.id.txtUsername)).setText(user);
		((TextView) view.findViewById(R.id.txtUserEmail)).setText(email);
	}

	public boolean isDrawerOpen() {
		// False until setup has run, because mDrawerLayout is null before that.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	public void closeDrawer() {
		mDrawerLayout.closeDrawer(mFragmentContainerView);
	}
}
